/*
 * Hosts the student portal in a WebView inside a native shell and adds phone features around it: a
 * gradient header, an app PIN and biometric lock, session sync and restore through DeviceSync,
 * notice lock state pushed into the page, downloads, a camera and file chooser, fullscreen video,
 * and screen sharing during exams. Shared flags decide which actions may run at a given moment:
 * unlocked, gateVisible, updateForeground, signingOut and permissionPending. onCreate builds the
 * views and clients and then either loads the login page or shows the PIN gate. onPageStarted
 * clears per-page exam state, and onPageFinished rebinds the session. A 700 ms tick polls the exam
 * page and asks the user for screen-capture permission or starts the capture service with it.
 */
package in.bravaro.exam;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity owns the whole UI tree, and every callback runs on the main thread unless it is
 * handed to DeviceSync.worker; results from that worker are posted back through the ui handler.
 */
public class MainActivity extends Activity {
    private static final int MAROON = 0xFF80032F;
    private LinearLayout root, offline;
    private WebView web;
    private View custom, appVersion, nativeHeader;
    private AppUpdater updater;
    private WebChromeClient.CustomViewCallback fullCallback;
    private ValueCallback<Uri[]> fileCallback;
    private Uri cameraUri;
    private File cameraFile;
    private Vault vault;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * unlocked is false while the app lock applies, and gateVisible is true while the PIN dialog
     * exists. checking stops scanExam from overlapping itself, shareDenied stops further capture
     * prompts, and permissionPending is true while the system screen-capture dialog is open.
     */
    private boolean unlocked = true, checking, shareDenied, permissionPending, gateVisible;
    /**
     * consumedAttempt is the exam attempt already prompted for or started, so each attempt is
     * asked about once. consentExam is the exam id the held capture grant belongs to.
     */
    private int consumedAttempt, consentExam;
    /**
     * stoppedAt is an elapsedRealtime stamp taken in onStop and cleared in onResume, so 0 means
     * the activity has not been stopped since its last resume. backAt is the wall-clock time of
     * the last Back press, used for the double-press exit.
     */
    private long stoppedAt, backAt;
    /**
     * last is the most recent URL that passed PortalPolicy.trusted. pendingPath is a
     * portal-relative path to open once the lock clears. bootScript stays empty if the asset
     * cannot be read.
     */
    private String last = "https://portal.example/student-login.php", pendingPath = "", bootScript = "";
    /**
     * paymentExternal marks a fee checkout opened outside the app, so the fees page is reloaded
     * when the user returns. chatOpening blocks a second chat resume while one is in flight.
     */
    private boolean skipResume, updateForeground, signingOut, paymentExternal, chatOpening;
    private TextView subtitle;
    /**
     * captureGrant holds the result Intent of the screen-capture permission; it is used once by
     * startCapture and then cleared.
     */
    private Intent captureGrant;
    /**
     * activeSnapshot is the last exam page state read by scanExam, so a grant that arrives later
     * can start capture with its attempt, csrf and timer values.
     */
    private JSONObject activeSnapshot;
    private LocationGate locationGate;
    private boolean syncing;
    private int ticks;
    private AlertDialog pinDialog;
    private Runnable biometricAfter;
    private CancellationSignal biometricCancellation;
    /**
     * Gives each biometric prompt a generation number, so callbacks from an older or cancelled
     * prompt are ignored.
     */
    private final BiometricAttempt biometricAttempt = new BiometricAttempt();
    @SuppressLint("SetJavaScriptEnabled") public void onCreate(Bundle b) {
        super.onCreate(b); vault = new Vault(this);
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE); setContentView(root);
        getWindow().setStatusBarColor(MAROON);
        // On API 30 and above the root is padded by the system bar insets, except while a
        // fullscreen custom view is shown, when the padding is zero so the video fills the screen.
        // On older versions the padding is left unchanged.
        root.setOnApplyWindowInsetsListener((view, inset) -> { if (android.os.Build.VERSION.SDK_INT>=30) { Insets bars=inset.getInsets(WindowInsets.Type.systemBars()); if (custom!=null) view.setPadding(0,0,0,0); else view.setPadding(bars.left,bars.top,bars.right,bars.bottom);} return inset; });
        LinearLayout header = new LinearLayout(this); nativeHeader = header; header.setVisibility(View.GONE); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8),dp(4),dp(8),dp(4));
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xFF911446,0xFF50112E}); header.setBackground(g); header.setElevation(dp(3));
        root.addView(header,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56))); icon(header,"ic_menu","Portal menu / Back",v->headerNav());
        ImageView mark=new ImageView(this); mark.setImageResource(R.drawable.viit_logo); mark.setScaleType(ImageView.ScaleType.FIT_CENTER); header.addView(mark,new LinearLayout.LayoutParams(dp(36),dp(40)));
        LinearLayout text=new LinearLayout(this); text.setPadding(dp(9),0,0,0); text.setOrientation(LinearLayout.VERTICAL); TextView title=new TextView(this); title.setText("NORTHFIELD COLLEGE"); title.setTextColor(Color.WHITE); title.setTextSize(12); title.setTypeface(null,Typeface.BOLD); text.addView(title);
        subtitle=new TextView(this); subtitle.setText("INFORMATION TECHNOLOGY"); subtitle.setTextColor(0xFFFFD9EA); subtitle.setTextSize(10); text.addView(subtitle); header.addView(text,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        icon(header,"ic_bell","Notifications",v->showNotices()); icon(header,"ic_more","App options",this::menu);
        // The supplier passed to LocationGate allows a location prompt only while the activity is
        // in the foreground, unlocked and not covered by the PIN gate.
        web = new WebView(this); locationGate=new LocationGate(this,web,()->updateForeground&&unlocked&&!gateVisible); web.getSettings().setGeolocationEnabled(true); web.setBackgroundColor(Color.WHITE); root.addView(web,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // File and content URL access are off and mixed content is refused. The user agent is
        // suffixed with the version code so the server can tell app traffic from browser traffic.
        WebSettings s = web.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setTextZoom(100); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setCacheMode(WebSettings.LOAD_DEFAULT); s.setUserAgentString(s.getUserAgentString()+" VIITStudentAndroid/"+BuildConfig.VERSION_CODE);
        // Third-party cookies are refused for this WebView. The portal's own cookies are kept,
        // because later sync, downloads and capture copy them out.
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web,false);
        // A message is acted on only from the main frame, with both the page URL and the sender
        // origin passing PortalPolicy.trusted. app-info and the notice messages are handled even
        // while locked; "notice-read:" is 12 characters, so "notice-read:[5]" yields "[5]". If the
        // app is locked, the notice state is locked again after marking. Only the remaining
        // commands require updateAllowed, and they are posted to the UI thread.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) WebViewCompat.addWebMessageListener(web,"VIITPortalApp",Collections.singleton("https://portal.example"),(view,e,o,main,reply)->{ if (!main||!PortalPolicy.trusted(view.getUrl())||!PortalPolicy.trusted(o.toString())) return; if ("app-info".equals(e.getData())) { reply.postMessage("{\"event\":\"app-info\",\"app\":\"student\",\"version_code\":"+BuildConfig.VERSION_CODE+"}"); return; } String data=e.getData(); if (data==null) return; if ("notice-lock-saved".equals(data)) { ReadNotices.saved(this); return; } if (data.startsWith("notice-read:")) { ReadNotices.markJson(this,data.substring(12)); if (!unlocked||gateVisible) ReadNotices.lock(this); return; } if ("notice-read-all".equals(data)) { ReadNotices.markNotices(this); if (!unlocked||gateVisible) ReadNotices.lock(this); return; } if (!updateAllowed()) return; if ("check-update".equals(e.getData())) ui.post(()->checkRelease(true)); if ("app-options".equals(e.getData())) ui.post(this::appOptions); if ("unlock-settings".equals(e.getData())) ui.post(this::unlockSettings); });
        // When document-start injection is supported, the script runs before page scripts.
        // onPageFinished also evaluates it again whenever it loaded, so a read failure leaves
        // bootScript empty and both injection paths are skipped.
        try { bootScript=readAsset("portal-v238.js"); if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) WebViewCompat.addDocumentStartJavaScript(web,bootScript,Collections.singleton("https://portal.example")); } catch (Exception ignored) {}
        DocumentPrint printer=new DocumentPrint();
        // The print request is honoured only from a main-frame trusted page. The supplier lets the
        // printer check again, when it acts, that the app is still foreground, unlocked and not
        // signing out.
        if (WebViewFeature.isFeatureSupported("WEB_MESSAGE_LISTENER")) WebViewCompat.addWebMessageListener(web,"VIITDocumentPrint",Collections.singleton("https://portal.example"),(view,e,o,main,reply)->{ if (main&&PortalPolicy.trusted(view.getUrl())&&PortalPolicy.trusted(o.toString())&&"print-document".equals(e.getData())) printer.open(this,web,()->updateForeground&&unlocked&&!gateVisible&&!signingOut); });
        AssetCache cache=new AssetCache(this);
        // Every subresource goes through AssetCache first. Trusted URLs stay in the WebView,
        // except a main-frame GET to the chat page while a token exists, which goes through
        // openChat, and a main-frame logout.php, which shows the sign-out confirmation. Untrusted
        // main-frame URLs go to external; untrusted subframe loads are blocked silently by
        // returning true. Leaving the fees page for a fee checkout sets paymentExternal.
        web.setWebViewClient(new WebViewClient(){@Override public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request){return cache.intercept(request);}@Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest r){String u=r.getUrl().toString(); if(PortalPolicy.trusted(u)){ if(r.isForMainFrame()&&"GET".equals(r.getMethod())&&u.contains("/mobile-v238/chat.php")&&!vault.token().isEmpty()){ openChat(u); return true; } if(r.isForMainFrame()&&"/logout.php".equals(r.getUrl().getPath())&&!signingOut){signOut();return true;} return false;} if(r.isForMainFrame()){ if(PortalPolicy.feeCheckout(u)&&"/student/fees.php".equals(Uri.parse(last).getPath())) paymentExternal=true; external(u); } return true;}
            // Each navigation stops screen sharing and clears the attempt and snapshot state. The
            // capture grant survives only when the new page is the same exam: with consentExam 7,
            // take-exam.php?exam_id=7 keeps it, while the dashboard (exam 0) or exam 8 clears it.
            // The header shows only on pages PortalPolicy.portalHeader accepts, and a trusted URL
            // becomes last and the saved last_path.
            @Override public void onPageStarted(WebView v,String u,Bitmap icon){ if(locationGate!=null)locationGate.cancel();nativeHeader.setVisibility(PortalPolicy.portalHeader(u)?View.VISIBLE:View.GONE);int exam=examId(u);if(appVersion!=null){appVersion.setVisibility(View.GONE);if(exam>0)updater.close();}if(ScreenService.running)stopService(new Intent(MainActivity.this,ScreenService.class));if(captureGrant==null||exam<=0||exam!=consentExam){captureGrant=null;shareDenied=false;consentExam=0;}consumedAttempt=0;activeSnapshot=null;checking=false;if(PortalPolicy.trusted(u)){last=u;vault.put("last_path",safeSavedPath(u));}offlineVisible(false);subtitle.setText(exam>0?"Online Examination":(u.contains("/chat.php")?"Northfield Chat":"Student Portal")); }
            // Cookies are flushed first, so a session survives process death. During sign-out the
            // page is not bound: reaching an auth page ends sign-out and clears history, and
            // /login.php is redirected to the student login. Otherwise the boot script runs again,
            // then the session is bound, notices are scheduled and the lock state is published.
            @Override public void onPageFinished(WebView v,String u){CookieManager.getInstance().flush();if(!PortalPolicy.trusted(u))return;if(signingOut){if(PortalPolicy.authPage(u)){web.clearHistory();signingOut=false;root.setVisibility(View.VISIBLE);}else if("/login.php".equals(Uri.parse(u).getPath()))load("https://portal.example/student-login.php");return;}if(!bootScript.isEmpty())web.evaluateJavascript(bootScript,null);bindSession();NoticeJob.schedule(MainActivity.this);publishNoticeState(!unlocked||gateVisible);}
            @Override public void onReceivedError(WebView v,WebResourceRequest r,WebResourceError e){if(r.isForMainFrame())offlineVisible(true);}
            // HTTP 419 on an auth page shows a dialog offering a reload. The reload adds a fresh
            // value from the current time, so each reload URL differs. A main-frame 5xx shows the
            // offline view instead.
            @Override public void onReceivedHttpError(WebView v,WebResourceRequest r,WebResourceResponse resp){if(r.isForMainFrame()&&resp.getStatusCode()==419&&PortalPolicy.authPage(r.getUrl().toString()))ui.post(()->new AlertDialog.Builder(MainActivity.this).setTitle("Login form expired").setMessage("Refresh the login form and enter the new CAPTCHA. Your student records have not changed.").setPositiveButton("Reload login",(d,w)->load("https://portal.example/student-login.php?fresh="+System.currentTimeMillis())).setNegativeButton("Close",null).show());else if(r.isForMainFrame()&&resp.getStatusCode()>=500)offlineVisible(true);}
            // SSL errors are never proceeded past; the load is cancelled and the offline view is
            // shown.
            @Override public void onReceivedSslError(WebView v,android.webkit.SslErrorHandler h,android.net.http.SslError e){h.cancel();offlineVisible(true);}});
        web.setWebChromeClient(new WebChromeClient() {
            // All page requests for camera, microphone or similar resources are denied.
            // Geolocation goes only through LocationGate.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) { locationGate.request(origin,callback); }
            @Override public void onGeolocationPermissionsHidePrompt() { if(locationGate!=null)locationGate.cancel(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                if (!PortalPolicy.trusted(view.getUrl())) return false;
                // WebView expects every chooser callback to be answered. A still-pending one
                // therefore receives null before the new callback replaces it, otherwise the older
                // input would stay stuck.
                if (fileCallback != null) fileCallback.onReceiveValue(null); fileCallback = callback; skipResume = true; try {
                    // A camera capture is chosen only when the page enables capture and at least
                    // one accepted type starts with image/. Otherwise the system chooser from the
                    // params is used. Both use request code 91.
                    cameraUri = null; cameraFile = null; boolean image = params.isCaptureEnabled() && Arrays.asList(params.getAcceptTypes()).stream().anyMatch(t -> t.startsWith("image/"));
                    // Camera photos go to a private cache folder; files older than a day are removed first.
                    if (image) { File dir = new File(getCacheDir(), "chat-camera"); if (!dir.exists() && !dir.mkdirs()) throw new IOException("Camera folder unavailable"); for (File stale : dir.listFiles() == null ? new File[0] : dir.listFiles()) if (stale.lastModified() < System.currentTimeMillis() - 86_400_000L) stale.delete(); cameraFile = File.createTempFile("photo-", ".jpg", dir); cameraUri = FileProvider.getUriForFile(MainActivity.this, getPackageName() + ".files", cameraFile); Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); camera.setClipData(ClipData.newRawUri("Exam chat photo", cameraUri)); startActivityForResult(camera, 91); }
                    else startActivityForResult(params.createIntent(), 91); return true;
                } catch (Exception e) { if (cameraFile != null) cameraFile.delete(); cameraFile=null;cameraUri=null;if(fileCallback!=null)fileCallback.onReceiveValue(null);fileCallback=null;toast("Camera/file picker could not open. Try Photos or Document."); return true; }
            }
            // A second custom view is refused at once. The current orientation and system UI flags
            // are saved so hideFull can restore them, and the WebView and header are hidden while
            // the video view is added in their place.
            @Override public void onShowCustomView(View v,CustomViewCallback c){ if(custom!=null){c.onCustomViewHidden();return;} custom=v; videoPreviousOrientation=getRequestedOrientation(); videoPreviousSystemUi=getWindow().getDecorView().getSystemUiVisibility(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); root.setPadding(0,0,0,0); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); appVersion.setVisibility(View.GONE); updater.close(); fullCallback=c; web.setVisibility(View.GONE); nativeHeader.setVisibility(View.GONE); root.addView(v,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); }
            @Override public void onHideCustomView(){hideFull();}});
        // Non-portal downloads are handed to external. Portal downloads copy the WebView cookie
        // onto the DownloadManager request so it can fetch authenticated files, and are saved
        // under the public Downloads folder using the name guessed from the URL and disposition.
        web.setDownloadListener((u,agent,disposition,mime,length)->{ if(!PortalPolicy.trusted(u)){external(u);return;} try{DownloadManager.Request r=new DownloadManager.Request(Uri.parse(u)); String cookie=CookieManager.getInstance().getCookie(u); if(cookie!=null)r.addRequestHeader("Cookie",cookie); r.setMimeType(mime); String name=URLUtil.guessFileName(u,disposition,mime); r.setTitle(name); r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,name); getSystemService(DownloadManager.class).enqueue(r); toast("Download started"); }catch(Exception e){toast("Download could not start");} });
        // Retry from the offline view goes to the login page when no token is stored; otherwise it
        // restores the session.
        offline = PortalUi.offline(this,R.drawable.viit_logo,()->{if(vault.token().isEmpty())load("https://portal.example/student-login.php");else restoreSession();});
        Button notices=new Button(this);notices.setText("Open notifications");notices.setAllCaps(false);notices.setTextColor(MAROON);notices.setBackgroundColor(Color.TRANSPARENT);notices.setOnClickListener(v->showNotices());offline.addView(notices); root.addView(offline, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1)); offline.setVisibility(View.GONE);
        // The updater gets updateAllowed as a supplier, so it can check again before offering an
        // update; its version button starts hidden.
        updater = new AppUpdater(this,"Student",BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME,this::updateAllowed); (appVersion = updater.versionButton()).setVisibility(View.GONE);
        // A push target from the launching intent is filtered by pushPath; anything not allowed
        // there becomes empty.
        pendingPath=pushPath(getIntent().getStringExtra("vision_path")); NoticeJob.channels(this);NoticeJob.schedule(this);applyScreenshotPolicy();
        // Only with neither a PIN nor a token does the login page load directly. A token without a
        // PIN opens the gate in create mode, and an existing PIN opens it in unlock mode. Either
        // way the session is restored or the login loads once the gate clears.
        ui.post(tick); if (!vault.hasPin()&&vault.token().isEmpty()) load("https://portal.example/student-login.php"); else { unlocked=false; pinGate(!vault.hasPin(),()->{if(vault.token().isEmpty())load("https://portal.example/student-login.php");else restoreSession();}); }
        // On API 33 and above, notification permission is requested with code 21 if it is missing.
        if (android.os.Build.VERSION.SDK_INT>=33&&checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){skipResume=true;requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},21);}
        // Public config is fetched on the worker thread and network errors are ignored. The
        // screenshot policy is reapplied on the UI thread, because the fetched policy may change
        // it.
        DeviceSync.worker.execute(()->{try{JSONObject c=Net.mobile("public_config",new JSONObject(),"","",false);DeviceSync.policy(this,c);VisionApp.configure(this,c.optJSONObject("firebase"));ui.post(this::applyScreenshotPolicy);}catch(Exception ignored){}});
    }
    /**
     * Runs only on a page that passes PortalPolicy.trusted. It tells the page the foreground flag
     * and lock state, and asks it to flush when ReadNotices reports work pending.
     */
    private void publishNoticeState(boolean locked){if(web!=null&&PortalPolicy.trusted(web.getUrl())){web.evaluateJavascript("window.viit296Foreground="+updateForeground+";if(window.viit296SetLocked)window.viit296SetLocked("+locked+");",null);if(ReadNotices.pending(this))web.evaluateJavascript("if(window.viit296FlushLock)window.viit296FlushLock();",null);}}
    // Runs every 700 ms; every 30th run also refreshes notices, policy and update state.
    private final Runnable tick=new Runnable(){@Override public void run(){applyScreenshotPolicy();if(++ticks%30==0){NoticeJob.check(MainActivity.this);refreshPolicy();checkRelease(false);}if(unlocked&&!gateVisible&&!permissionPending)scanExam(false);ui.postDelayed(this,700);}};
    /**
     * Truncates toward zero, for example 8 dp at density 2.75 gives 22 px.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    /**
     * Copies the asset in 4 KB chunks and decodes the whole buffer as UTF-8 at the end, so
     * multibyte characters split across chunks stay intact.
     */
    private String readAsset(String f) throws Exception { try(java.io.InputStream in=getAssets().open(f); java.io.ByteArrayOutputStream out=new java.io.ByteArrayOutputStream()) { byte[]b=new byte[4096];int r;while((r=in.read(b))!=-1)out.write(b,0,r);return out.toString("UTF-8"
); } }
    /**
     * The drawable is looked up by resource name at run time. Each button is 35 by 40 dp with a
     * white tint and the given content description for accessibility.
     */
    private void icon(LinearLayout bar,String n,String t,View.OnClickListener c){ImageButton b=new ImageButton(this);b.setImageResource(getResources().getIdentifier(n,"drawable",getPackageName()));b.setColorFilter(Color.WHITE);b.setBackgroundColor(Color.TRANSPARENT);b.setContentDescription(t);b.setPadding(dp(9),dp(9),dp(9),dp(9));b.setOnClickListener(c);bar.addView(b,new LinearLayout.LayoutParams(dp(35),dp(40)));}
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    /**
     * offlineVisible(true) during sign-out ends the sign-out and shows the root, so a failed
     * logout page does not leave a blank screen. examId returns 0 for untrusted URLs, other paths,
     * and a missing or non-numeric exam_id, for example take-exam.php?exam_id=12 gives 12 and no
     * exam_id gives 0.
     */
    private void load(String u){offlineVisible(false);web.loadUrl(u);} private void offlineVisible(boolean v){if(v&&signingOut){signingOut=false;root.setVisibility(View.VISIBLE);web.clearHistory();}if(offline!=null)offline.setVisibility(v?View.VISIBLE:View.GONE);web.setVisibility(v?View.GONE:View.VISIBLE);} private int examId(String u){try{Uri p=Uri.parse(u);return PortalPolicy.trusted(u)&&"/student/take-exam.php".equals(p.getPath())?Integer.parseInt(p.getQueryParameter("exam_id")):0;}catch(Exception ignored){return 0;}}
    private String safeSavedPath(String url){if(!PortalPolicy.trusted(url))return "student/dashboard.php";Uri u=Uri.parse(url);String p=u.getPath();return p!=null&&(p.startsWith("/student/")||p.startsWith("/competitive/")||p.startsWith("/mobile-v238/"))?p.substring(1)+(u.getEncodedQuery()!=null?"?"+u.getEncodedQuery():""):"student/dashboard.php";}
    /**
     * Push paths are allowed only as exactly the chat page, optionally with a numeric room, or as
     * notifications, optionally with a numeric notice. Any other value, or null, becomes "".
     */
    private String pushPath(String v){return v==null||(!v.matches("mobile-v238/chat\\.php(?:\\?room=[0-9]+)?")&&!v.matches("student/notifications\\.php(?:\\?notice=[0-9]+)?"))?"":v;}
    /**
     * Chat paths go through openChat when unlocked with a token. While locked, the path is stored
     * through pushPath again, so only push-allowed paths wait for unlock. openChat resumes the
     * DeviceSync session before loading; on failure it records the message and keeps the current
     * page.
     */
    private void openPath(String value){if(value.startsWith("mobile-v238/chat.php")&&unlocked&&!vault.token().isEmpty()){openChat("https://portal.example/"+value);return;}if(!unlocked){pendingPath=pushPath(value);return;}load("https://portal.example/"+value);} private void openChat(String url){if(chatOpening||!unlocked)return;chatOpening=true;DeviceSync.resume(this,(data,error)->{chatOpening=false;if(error!=null){vault.put("session_sync_error",error.getMessage()==null?"Chat session could not be restored":error.getMessage());toast(error instanceof SecurityException?"This login is no longer valid. Please sign in again.":"Could not connect. Your existing login was kept; retry after checking internet.");return;}applyScreenshotPolicy();load(url);});}
    /**
     * Only https, mailto and tel links are opened outside the app; other schemes are ignored. A
     * missing handler or bad URI is swallowed.
     */
    private void external(String u){try{Uri x=Uri.parse(u); if(Arrays.asList("https","mailto","tel").contains(x.getScheme()))startActivity(new Intent(Intent.ACTION_VIEW,x)); }catch(Exception ignored){}}
    /**
     * The syncing flag prevents parallel bootstraps, and a result that arrives after sign-out
     * starts is dropped. On success the stored error is cleared. If no PIN exists yet, a
     * create-PIN gate is forced before leaving the login page for the dashboard.
     */
    private void bindSession(){if(syncing||gateVisible||signingOut)return;syncing=true;DeviceSync.bootstrap(this,CookieManager.getInstance().getCookie("https://portal.example"),(data,error)->{syncing=false;if(signingOut)return;if(error!=null){vault.put("session_sync_error",error.getMessage()==null?"Session synchronization failed":error.getMessage());return;}vault.put("session_sync_error","");applyScreenshotPolicy();if(!vault.hasPin()){unlocked=false;pinGate(true,()->{if(last.contains("student-login.php"))load("https://portal.example/student/dashboard.php");});}else if(last.contains("student-login.php"))load("https://portal.example/student/dashboard.php");NoticeJob.check(this);checkRelease(false);});}
    /**
     * A SecurityException means the server rejected the login, so the account is cleared and the
     * login loads; other errors show the offline view. The path is taken from pendingPath first,
     * then the saved last_path, then the server's path, and the result must still pass
     * PortalPolicy.trusted or the dashboard is used.
     */
    private void restoreSession(){if(!unlocked||signingOut)return;DeviceSync.resume(this,(data,error)->{if(error!=null){if(error instanceof SecurityException){vault.clearAccount();load("https://portal.example/student-login.php");toast("Login revoked or account changed. Please sign in again.");}else offlineVisible(true);return;}applyScreenshotPolicy();CookieManager.getInstance().flush();String path=!pendingPath.isEmpty()?pendingPath:vault.get("last_path");pendingPath="";if(path.isEmpty())path=data.optString("path","student/dashboard.php");load("https://portal.example/"+(PortalPolicy.trusted("https://portal.example/"+path)?path:"student/dashboard.php"));});}
    /**
     * The root is made INVISIBLE, not GONE, so the layout stays intact while the portal is
     * covered. Create mode shows a confirm field and Sign out; unlock mode offers biometrics,
     * auto-starting them when enabled. PIN work runs on the worker thread, and its UI callback is
     * dropped if this dialog has been replaced, the gate has closed or the activity has left the
     * foreground. On success the after action runs, and checkRelease follows it.
     */
    private void pinGate(boolean create, Runnable after){if(gateVisible)return;ReadNotices.lock(this);publishNoticeState(true); if(updater!=null)updater.close(); gateVisible=true; root.setVisibility(View.INVISIBLE); applyScreenshotPolicy(); biometricAfter=after; EditText pin=new EditText(this),confirm=new EditText(this);pin.setHint(create?"New 6-digit PIN":"6-digit PIN");confirm.setHint("Confirm PIN");for(EditText e:new EditText[]{pin,confirm}){e.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});}LinearLayout box=PortalUi.pinForm(this,pin,confirm,create,"Northfield Student",R.drawable.viit_logo);AlertDialog.Builder b=new AlertDialog.Builder(this).setView(PortalUi.scrolled(this,box)).setPositiveButton(create?"Save PIN":"Unlock",null).setCancelable(false);if(create)b.setNegativeButton("Sign out",null);else if(biometricAvailable())b.setNeutralButton("Fingerprint / Face",null);pinDialog=b.create();AlertDialog dialog=pinDialog;dialog.show();PortalUi.styleDialog(this,dialog);if(!create&&biometricAvailable())dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->startBiometric());if(!create&&"1".equals(vault.get("biometric_enabled")))ui.post(this::startBiometric);if(create)dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v->signOut());applyScreenshotPolicy();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String p=pin.getText().toString();if(!PinPolicy.valid(p)||(create&&!p.equals(confirm.getText().toString()))){pin.setError(create?"Enter matching 6-digit PINs":"Enter 6 digits");return;}dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);DeviceSync.worker.execute(()->{try{boolean ok;if(create){vault.pin(p);ok=true;}else ok=vault.verify(p);ui.post(()->{if(!updateForeground||pinDialog!=dialog||!gateVisible||isFinishing()||isDestroyed())return;dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);if(!ok){pin.setError("Incorrect PIN or wait before retrying");return;}biometricAttempt.cancel();biometricAfter=null;gateVisible=false;unlocked=true;publishNoticeState(false);root.setVisibility(View.VISIBLE);vault.put("login_revoked","");dialog.dismiss();pinDialog=null;applyScreenshotPolicy();after.run();checkRelease(false);});}catch(Exception e){ui.post(()->{dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);pin.setError("PIN could not be verified");});}});});}
    /**
     * API 30 and above require a strong biometric; older versions use the plain canAuthenticate
     * check. Any exception counts as unavailable.
     */
    private boolean biometricAvailable(){android.hardware.biometrics.BiometricManager m=getSystemService(android.hardware.biometrics.BiometricManager.class);try{return m!=null&&(android.os.Build.VERSION.SDK_INT>=30?m.canAuthenticate(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG):m.canAuthenticate())==android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;}catch(Exception ignored){return false;}}
    /**
     * The PIN dialog is hidden while the system prompt shows, and biometricFallback brings it
     * back. The negative button and any error fall back to the PIN. A success is accepted only for
     * the current generation while still gated; it then records biometric_enabled and unlocks
     * exactly as the PIN path does.
     */
    private void startBiometric(){if(!updateForeground||unlocked||!gateVisible||pinDialog==null||!vault.hasPin()||biometricAttempt.isRunning()||!biometricAvailable())return;final int generation=biometricAttempt.begin();pinDialog.hide();biometricCancellation=new CancellationSignal();android.hardware.biometrics.BiometricPrompt.Builder builder=new android.hardware.biometrics.BiometricPrompt.Builder(this).setTitle("Unlock Northfield Student").setSubtitle("Use fingerprint or supported face authentication").setConfirmationRequired(true).setNegativeButton("Use app PIN",getMainExecutor(),(dialog,which)->biometricFallback(generation));if(android.os.Build.VERSION.SDK_INT>=30)builder.setAllowedAuthenticators(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);try{builder.build().authenticate(biometricCancellation,getMainExecutor(),new android.hardware.biometrics.BiometricPrompt.AuthenticationCallback(){@Override public void onAuthenticationSucceeded(android.hardware.biometrics.BiometricPrompt.AuthenticationResult result){if(!biometricAttempt.accepts(generation,updateForeground,gateVisible&&!unlocked)||pinDialog==null||isFinishing()||isDestroyed())return;vault.put("biometric_enabled","1");biometricAttempt.cancel();biometricCancellation=null;Runnable after=biometricAfter;biometricAfter=null;gateVisible=false;unlocked=true;publishNoticeState(false);pinDialog.dismiss();pinDialog=null;root.setVisibility(View.VISIBLE);applyScreenshotPolicy();if(after!=null)after.run();checkRelease(false);}@Override public void onAuthenticationError(int code,CharSequence message){biometricFallback(generation);}@Override public void onAuthenticationFailed(){}});}catch(Exception e){biometricFallback(generation);}}
    /**
     * finish returns false for an older generation, so a stale error cannot reopen the dialog over
     * a newer prompt.
     */
    private void biometricFallback(int generation){if(!biometricAttempt.finish(generation))return;biometricCancellation=null;if(updateForeground&&gateVisible&&pinDialog!=null&&!isFinishing()&&!isDestroyed())pinDialog.show();}
    private void cancelBiometric(){biometricAttempt.cancel();if(biometricCancellation!=null){biometricCancellation.cancel();biometricCancellation=null;}}
    /**
     * Lock now and Change PIN both need an existing PIN and both pass through an unlock gate
     * first. Change PIN then opens a create gate, so the old PIN is proven before a new one is
     * set. Without a PIN, those two items do nothing.
     */
    private void appOptions(){if(!updateAllowed())return;new AlertDialog.Builder(this).setTitle("App options").setItems(new String[]{"App lock settings","Lock app now","Change PIN","Check app update","Notification settings"},(d,w)->{if(w==0)unlockSettings();else{Runnable run=()->{};if(w==1&&vault.hasPin())unlocked=false;else if(w==2&&vault.hasPin()){run=()->{unlocked=false;pinGate(true,()->{});};}else if(w==3){checkRelease(true);return;}else if(w==4){startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,getPackageName()));return;}else return;pinGate(false,run);}}).setNegativeButton("Close",null).show();}
    /**
     * Any lock_minutes value other than "20" is shown and treated as 10 minutes, and the setting
     * only ever stores "10" or "20".
     */
    private void unlockSettings(){if(!updateAllowed())return;new AlertDialog.Builder(this).setTitle("App lock settings").setItems(new String[]{"Fingerprint / supported face","Background timeout: "+("20".equals(vault.get("lock_minutes"))?"20":"10")+" minutes"},(d,w)->{if(w==0)if(!biometricAvailable())toast("Enroll supported biometric in Android Settings. PIN remains available.");else new AlertDialog.Builder(this).setTitle("Biometric unlock").setMultiChoiceItems(new String[]{"Prefer fingerprint / supported face"},new boolean[]{"1".equals(vault.get("biometric_enabled"))},(dd,idx,ok)->vault.put("biometric_enabled",ok?"1":"0")).setPositiveButton("Done",null).show();else new AlertDialog.Builder(this).setTitle("Lock after background time").setSingleChoiceItems(new String[]{"10 minutes","20 minutes"},"20".equals(vault.get("lock_minutes"))?1:0,(dd,idx)->{vault.put("lock_minutes",idx==1?"20":"10");dd.dismiss();}).setNegativeButton("Cancel",null).show();}).setPositiveButton("Done",null).show();}
    /**
     * After confirmation, the UI is hidden and screen sharing stopped before DeviceSync.revoke
     * runs. Its callback resets the lock state, notifications and read notices whatever the
     * result, then loads logout.php. onPageFinished completes the sign-out when an auth page is
     * reached.
     */
    private void signOut(){new AlertDialog.Builder(this).setTitle("Sign out?").setMessage("Unsynced exam answers stay in this app's storage. Finish your active exam before changing accounts.").setPositiveButton("Sign out",(d,w)->{signingOut=true;root.setVisibility(View.INVISIBLE);stopService(new Intent(this,ScreenService.class));DeviceSync.revoke(this,(value,error)->{unlocked=true;gateVisible=false;pendingPath="";getSystemService(NotificationManager.class).cancelAll();ReadNotices.reset(this);if(pinDialog!=null){pinDialog.dismiss();pinDialog=null;}applyScreenshotPolicy();load("https://portal.example/logout.php");});}).setNegativeButton("Keep login",null).show();}
    /**
     * Clicks are matched on the item title, so each case label must equal its added string
     * exactly. Resume exam sharing appears only on an exam page; it clears shareDenied and
     * consumedAttempt so scanExam prompts again.
     */
    private void menu(View v){PopupMenu m=new PopupMenu(this,v);m.getMenu().add("Portal menu");m.getMenu().add("App session status");m.getMenu().add("Lock app");m.getMenu().add("Change PIN");m.getMenu().add("App unlock options");m.getMenu().add("Check app update");m.getMenu().add("Notification settings");if(examId(last)>0)m.getMenu().add("Resume exam sharing");m.getMenu().add("Sign out");m.setOnMenuItemClickListener(item->{switch(item.getTitle().toString()){case"Portal menu":headerNav();break;case"App session status":new AlertDialog.Builder(this).setTitle("App session status").setMessage((vault.token().isEmpty()?"Persistent login is not linked yet. ":"Persistent login linked. ")+vault.get("session_sync_error")+"\n"+vault.get("push_status")).setPositiveButton("Retry sync",(d,w)->bindSession()).setNegativeButton("Close",null).show();break;case"Notification settings":skipResume=true;startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE,getPackageName()));break;case"App unlock options":unlockSettings();break;case"Lock app":if(vault.hasPin()){unlocked=false;pinGate(false,()->{});}else toast("Sign in first to set an app PIN");break;case"Change PIN":if(vault.hasPin())pinGate(false,()->{unlocked=false;pinGate(true,()->{});});break;case"Check app update":checkRelease(true);break;case"Resume exam sharing":shareDenied=false;consumedAttempt=0;scanExam(true);break;case"Sign out":signOut();break;}return true;});m.show();}
    /**
     * Screenshots are blocked only when the allow_screenshots setting is "0", and never while
     * ScreenService runs, because a secure window would be captured blank. The PIN dialog has its
     * own window and gets the same flag.
     */
    private void applyScreenshotPolicy(){boolean allow=ScreenService.running||!"0".equals(vault.get("allow_screenshots"));Window window=getWindow();if(allow)window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);else window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);if(pinDialog!=null&&pinDialog.getWindow()!=null){Window w=pinDialog.getWindow();if(allow)w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);else w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);}}
    /**
     * evaluateJavascript returns the boolean result as the JSON text "true". Any other result
     * falls back to the dashboard menu from chat, or to normal back navigation elsewhere.
     */
    private void headerNav(){if(!unlocked)return;if(last.contains("/student-login.php"))return;web.evaluateJavascript("(()=>{const b=document.querySelector('.student-menu-toggle');if(b){b.click();return true;}return false;})()",r->{if(!"true".equals(r)){if(last.contains("/chat.php"))openPath("student/dashboard.php?vision_menu=1");else goBack();}});}
    private void showNotices(){if(unlocked&&!gateVisible)openPath("student/notifications.php");}
    /**
     * Same fetch as at startup, run every 30 ticks so a changed screenshot policy takes effect
     * without a restart.
     */
    private void refreshPolicy(){DeviceSync.worker.execute(()->{try{JSONObject c=Net.mobile("public_config",new JSONObject(),"","",false);DeviceSync.policy(this,c);VisionApp.configure(this,c.optJSONObject("firebase"));ui.post(this::applyScreenshotPolicy);}catch(Exception ignored){}});}
    // Reads the exam page state to ask for, start or resume screen sharing.
    private void scanExam(boolean manual){if(checking||permissionPending)return;String page=web.getUrl();if(!PortalPolicy.trusted(page)||examId(last)<1)return;checking=true;
        // JSON.stringify produces a string, and evaluateJavascript returns that string
        // JSON-quoted, so wrapping it in an array and calling getString(0) unquotes it. On the
        // rules page, ticking the agreement with no grant blocks the start link and asks for
        // capture; unticking it drops the grant. On a running page, capture needs an attempt of at
        // least 1, a csrf token and a positive timer. A held grant starts capture; otherwise each
        // attempt is asked about once.
        web.evaluateJavascript("(()=>{const a=document.getElementById('agreeRules'),f=document.getElementById('examForm'),t=document.getElementById('examTimer');return JSON.stringify({agree:!!a?.checked,preview:!!a,attempt:Number(f?.elements['attempt_id']?.value||0),csrf:f?.elements['_csrf_token']?.value||'',timer:t?.textContent||''});})()",value->{checking=false;try{JSONObject s=new JSONObject(new JSONArray("["+value+"]").getString(0));if(!unlocked)return;activeSnapshot=s;int exam=examId(last); if(s.optBoolean("preview")){ if(!s.optBoolean("agree")){captureGrant=null;shareDenied=false;consentExam=0;return;} if(shareDenied)return; if(captureGrant==null&&!permissionPending){ consentExam=exam; gateStart(false); askCapture(); } return; } if(shareDenied)return; int attempt=s.optInt("attempt"); if(attempt<1||s.optString("csrf").isEmpty()||PortalPolicy.timer(s.optString("timer"))<=0)return; if(captureGrant!=null&&!ScreenService.running)startCapture(s); else if(!ScreenService.running&&attempt!=consumedAttempt){ consumedAttempt=attempt; new AlertDialog.Builder(this).setTitle("Resume exam monitoring").setMessage("Your exam is running. Android needs permission to share your entire screen with the exam Admin.").setPositiveButton("Continue",(d,w)->{consentExam=exam;askCapture();}).setNegativeButton("Not now",(d,w)->shareDenied=true).show(); }}catch(Exception ignored){}});}
    /**
     * The start link is blocked from clicks and dimmed until a grant exists; enabled restores its
     * clicks and full opacity.
     */
    private void gateStart(boolean enabled){web.evaluateJavascript("(()=>{const b=document.getElementById('startExamLink');if(b){b.dataset.v238Ready='"+(enabled?"1":"0")+"';b.style.pointerEvents='"+(enabled?"auto":"none")+"';b.style.opacity='"+(enabled?"1":".6")+"';}})()",null);}
    /**
     * On API 34 and above, the capture intent is configured for the default display. If the dialog
     * cannot open, shareDenied is set and the start link is disabled, so polling stops prompting
     * until the menu retry.
     */
    private void askCapture(){if(permissionPending||gateVisible)return;permissionPending=true;skipResume=true;try{MediaProjectionManager m=getSystemService(MediaProjectionManager.class);startActivityForResult(android.os.Build.VERSION.SDK_INT>=34?m.createScreenCaptureIntent(android.media.projection.MediaProjectionConfig.createConfigForDefaultDisplay()):m.createScreenCaptureIntent(),90);}catch(Exception ignored){permissionPending=false;shareDenied=true;gateStart(false);toast("Screen permission could not open. Use the app menu to retry.");}}
    /**
     * The grant is taken and cleared before the cookie check, so it is spent even if the service
     * cannot start. The service receives the attempt, csrf, cookie and remaining seconds, and
     * exam_consent is stored only after a successful start call.
     */
    private void startCapture(JSONObject snapshot){Intent data=captureGrant;captureGrant=null;consumedAttempt=snapshot.optInt("attempt");String cookie=CookieManager.getInstance().getCookie("https://portal.example");if(cookie==null||data==null)return;Intent i=new Intent(this,ScreenService.class).putExtra("capture",data).putExtra("attempt",consumedAttempt).putExtra("csrf",snapshot.optString("csrf")).putExtra("cookie",cookie).putExtra("seconds",PortalPolicy.timer(snapshot.optString("timer")));try{startForegroundService(i);vault.put("exam_consent",String.valueOf(consentExam));}catch(Exception ignored){toast("Screen sharing could not start. Retry from app menu.");}}
    /**
     * Code 91 answers the file chooser. A camera capture returns its file only when the result is
     * OK; otherwise the temporary file is deleted and null is returned. Code 90 is the capture
     * permission: a grant enables the start link and starts capture at once if the last snapshot
     * had an attempt; a refusal sets shareDenied.
     */
    protected void onActivityResult(int request,int result,Intent data){super.onActivityResult(request,result,data);if(request==91){if(fileCallback!=null){fileCallback.onReceiveValue(cameraUri!=null?(result==RESULT_OK?new Uri[]{cameraUri}:null):WebChromeClient.FileChooserParams.parseResult(result,data));} if(result!=RESULT_OK&&cameraFile!=null)cameraFile.delete(); cameraUri=null;cameraFile=null;fileCallback=null; return;} if(request!=90)return;permissionPending=false;if(result==RESULT_OK&&data!=null){captureGrant=data;gateStart(true);if(activeSnapshot!=null&&activeSnapshot.optInt("attempt")>0)startCapture(activeSnapshot);}else{shareDenied=true;gateStart(false);toast("Sharing permission was not granted. Use the app menu to retry.");}}
    /**
     * The push target opens immediately only when unlocked and resumed since the last stop.
     * Otherwise it waits in pendingPath for afterForeground or restoreSession.
     */
    protected void onNewIntent(Intent intent){super.onNewIntent(intent);setIntent(intent);pendingPath=pushPath(intent.getStringExtra("vision_path"));if(unlocked&&stoppedAt==0&&!pendingPath.isEmpty()){String path=pendingPath;pendingPath="";openPath(path);}}
    /**
     * elapsedRealtime keeps counting during deep sleep, so the background time measured at resume
     * includes it.
     */
    protected void onStop(){cancelBiometric();stoppedAt=SystemClock.elapsedRealtime();super.onStop();}
    /**
     * The tick is removed before it is reposted, so it never runs twice. A PIN dialog hidden for
     * the biometric prompt is shown again unless a prompt is still running. AppLockTiming decides
     * from the stop time and a 10 or 20 minute limit; stoppedAt is then cleared, so a resume
     * without a new stop does not lock again.
     */
    protected void onResume(){super.onResume();if(web!=null)web.onResume();updateForeground=true;if(web!=null)web.evaluateJavascript("window.viit296Foreground=true;window.dispatchEvent(new Event('viit:notice-visibility'));",null);ui.removeCallbacks(tick);ui.postDelayed(tick,700);if(vault==null)return;if(gateVisible&&pinDialog!=null&&!biometricAttempt.isRunning()){pinDialog.show();pinDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);}boolean locked=AppLockTiming.shouldLock(stoppedAt,SystemClock.elapsedRealtime(),"20".equals(vault.get("lock_minutes"))?20:10);stoppedAt=0;skipResume=false;NoticeJob.check(this);if(locked&&vault.hasPin()&&!gateVisible){unlocked=false;pinGate(false,this::afterForeground);}else if(unlocked&&!gateVisible)afterForeground();}
    /**
     * A return from an external fee checkout reloads the fees page when a token exists, and any
     * waiting push path opens after that.
     */
    private void afterForeground(){publishNoticeState(!unlocked||gateVisible);if(paymentExternal){paymentExternal=false;if(!vault.token().isEmpty())load("https://portal.example/student/fees.php");}if(!pendingPath.isEmpty()){String path=pendingPath;pendingPath="";openPath(path);}checkRelease(false);}
    /**
     * Update prompts and app options are refused during exams, video, sign-out, the lock gate or a
     * pending capture dialog. They are also refused on an auth page when the saved path was an
     * exam page, which covers a session that expired mid-exam.
     */
    private boolean updateAllowed(){return updateForeground&&!signingOut&&unlocked&&!gateVisible&&!permissionPending&&custom==null&&examId(last)==0&&examId(web.getUrl())==0&&(!PortalPolicy.authPage(last)||!vault.get("last_path").startsWith("student/take-exam.php"));}private void checkRelease(boolean manual){if(updater!=null)updater.check(manual);}
    /**
     * The page learns it is hidden before web.onPause suspends its scripts; the tick and any
     * biometric prompt stop with it.
     */
    protected void onPause(){if(web!=null){web.evaluateJavascript("window.viit296Foreground=false;window.dispatchEvent(new Event('viit:notice-visibility'));",null);web.evaluateJavascript("if(window.vc293AppHidden)window.vc293AppHidden();",null);web.onPause();}updateForeground=false;ui.removeCallbacks(tick);cancelBiometric(); if(updater!=null)updater.close();super.onPause();}
    private int videoPreviousOrientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,videoPreviousSystemUi;
    /**
     * Returns early when no video is shown, so onDestroy can call it unconditionally. Orientation
     * is not restored while finishing, and requestApplyInsets restores the bar padding cleared for
     * fullscreen.
     */
    private void hideFull(){if(custom==null)return;root.removeView(custom);custom=null;getWindow().getDecorView().setSystemUiVisibility(videoPreviousSystemUi);if(!isFinishing()&&!isDestroyed())setRequestedOrientation(videoPreviousOrientation);root.requestApplyInsets();appVersion.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);nativeHeader.setVisibility(PortalPolicy.portalHeader(web.getUrl())?View.VISIBLE:View.GONE);if(fullCallback!=null){fullCallback.onCustomViewHidden();fullCallback=null;}}
    /**
     * Back is ignored under the PIN gate and first leaves fullscreen video. At the start of
     * history, a second press within 2000 ms finishes the activity.
     */
    private void goBack(){if(gateVisible)return;if(custom!=null){hideFull();return;}if(web.canGoBack())web.goBack();else if(System.currentTimeMillis()-backAt<2000)finish();else{backAt=System.currentTimeMillis();toast("Press Back again to exit. Your app login stays saved.");}}
    public void onBackPressed(){goBack();}
    /**
     * Notices are locked only when the activity is finishing, not on a configuration change. A
     * pending chooser callback is answered with null before the WebView is destroyed.
     */
    protected void onDestroy(){if(isFinishing()){ReadNotices.lock(this);publishNoticeState(true);}if(locationGate!=null)locationGate.cancel();cancelBiometric();ui.removeCallbacks(tick);stopService(new Intent(this,ScreenService.class));if(fileCallback!=null)fileCallback.onReceiveValue(null);hideFull();web.destroy();super.onDestroy();}
    /**
     * Only the LocationGate request code is forwarded; the notification request made with code 21
     * needs no result handling here.
     */
    public void onRequestPermissionsResult(int r,String[]p,int[]g){super.onRequestPermissionsResult(r,p,g);if(r==LocationGate.REQUEST&&locationGate!=null)locationGate.result();}
}
