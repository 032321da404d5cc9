/*
 * Drives MainActivity under Robolectric the way the portal's pages would: page loads,
 * WebViewClient and WebChromeClient callbacks, and messages posted to the app's named page
 * bridges. Three shadows installed through @Config do the WebView's part. Feature makes the
 * WebView report message-listener support. Listeners captures each bridge listener by name in a
 * static map. Printer records the job name and attributes handed to PrintManager instead of
 * printing. post() looks up a captured listener, calls it with the portal as origin and collects
 * replies in a shared static list. Most tests begin with signedIn(), then assert on loaded URLs,
 * dialogs, started intents, tray contents or view visibility.
 */
package in.bravaro.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

/** What the portal's pages ask of the app. */
@Config(shadows = {PortalPageTest.Feature.class, PortalPageTest.Listeners.class, PortalPageTest.Printer.class})
public class PortalPageTest extends Harness {
    /** A device whose WebView supports page messages (Robolectric's has no WebView APK). */
    @Implements(WebViewFeature.class)
    public static class Feature {
        /**
         * Only WEB_MESSAGE_LISTENER reads as supported, so the app's feature check passes and it
         * registers its page bridges; any other feature name comes back unsupported.
         */
        @Implementation public static boolean isFeatureSupported(String feature) { return "WEB_MESSAGE_LISTENER".equals(feature); }
    }

    // Replaces addWebMessageListener so no real WebView is needed: the listener is stored rather
    // than attached, and post() invokes it directly.
    @Implements(WebViewCompat.class)
    public static class Listeners {
        /**
         * Keyed by bridge name, so a later registration under the same name replaces the earlier
         * one and post() reaches the latest listener; the allowed origins passed by the app are
         * not kept.
         */
        static final Map<String, WebViewCompat.WebMessageListener> byName = new HashMap<>();
        @Implementation public static void addWebMessageListener(WebView web, String name, Set<String> origins, WebViewCompat.WebMessageListener listener) {
            byName.put(name, listener);
        }
    }

    /** The device's print service: what it was asked to print. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Static and only set by print(), so it stays null until the app asks for a print job; the
         * print test relies on that to show a non-printable page did nothing.
         */
        static String name;
        static PrintAttributes attributes;
        /**
         * Returns null instead of a PrintJob and never drives the adapter, so no document is laid
         * out; only the request itself is checked.
         */
        @Implementation protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes asked) {
            name = jobName; attributes = asked; return null;
        }
    }

    // Static, so replies accumulate over every post in the run; tests read the last element for
    // the newest reply.
    static final List<String> replies = new ArrayList<>();

    /** The page posts a message to one of the app's page bridges. */
    void post(String bridge, String message) throws Exception {
        // Every message claims the portal as source origin and main frame; if the app never
        // registered this bridge name, byName.get returns null and the call fails.
        Listeners.byName.get(bridge).onPostMessage(web(activity), new WebMessageCompat(message), Uri.parse(PORTAL), true,
            new JavaScriptReplyProxy() {
                @Override public void postMessage(String reply) { replies.add(reply); }
                @Override public void postMessage(byte[] reply) {}
            });
        settle();
    }

    WebViewClient client() { return shadowOf(web(activity)).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(web(activity)).getWebChromeClient(); }
    View headerBar() { return (View) find(activity.getWindow().getDecorView(), android.widget.ImageButton.class).get(0).getParent(); }
    // Consumes the next started intent, so each call sees a different one; null means the app
    // started nothing.
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    // Walks the header: it is visible on a portal page, the bell loads the notification list, and
    // each options item is checked in turn. Lock hides the WebView's container, Change PIN asks
    // for the current PIN before the new one twice, and the login page hides the header again.
    @Test public void portalPagesShowHeaderWhoseMenuItemsWork() throws Exception {
        signedIn();
        View header = headerBar();
        pageLoads(activity, PORTAL + "/student/dashboard.php");
        assertEquals(View.VISIBLE, header.getVisibility());
        header(activity, "Notifications", null);
        assertEquals(PORTAL + "/student/notifications.php", loaded(activity));
        header(activity, "App options", "App session status");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Persistent login linked."));
        header(activity, "App options", "Notification settings");
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());
        header(activity, "App options", "Lock app");
        assertTrue(locked(activity));
        typePin(PIN, null);
        header(activity, "App options", "Change PIN");
        // The first Change PIN dialog only checks the current PIN; the next call fills the new PIN
        // and its confirmation in the second dialog.
        typePin(PIN, null);
        typePin("864200", "864200");
        assertTrue(new Vault(app).verify("864200"));
        pageLoads(activity, PORTAL + "/student-login.php");
        assertEquals(View.GONE, header.getVisibility());
    }

    // With cookies cleared, the app intercepts a chat link (returns true) and restores the session
    // before loading it, so a cookie exists again afterwards. A new intent with a vision_path
    // extra then loads that path under the portal root.
    @Test public void chatLinkResumesSessionBeforeOpeningChat() throws Exception {
        signedIn();
        CookieManager.getInstance().removeAllCookies(null);
        String chat = PORTAL + "/mobile-v238/chat.php?room=3";
        assertTrue(client().shouldOverrideUrlLoading(web(activity), new Req(chat, true)));
        settle();
        assertEquals(chat, loaded(activity));
        assertNotNull(CookieManager.getInstance().getCookie(PORTAL));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("vision_path", "mobile-v238/chat.php?room=4"));
        settle();
        assertEquals(PORTAL + "/mobile-v238/chat.php?room=4", loaded(activity));
    }

    // Notices marked read by the page stay in the tray until the app locks; the lock then removes
    // the marked one, and notice-read-all clears the rest. The read state stays pending until the
    // page confirms with notice-lock-saved. app-options while locked keeps the lock, after unlock
    // it opens the options dialog, and on an exam page unlock-settings opens nothing new.
    @Test public void pageMessagesMarkNoticesReadAndOpenOptionsOnlyWhenAllowed() throws Exception {
        signedIn();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager tray = app.getSystemService(NotificationManager.class);
        NoticeJob.show(app, "notice:5", "Exam hall", "Hall B", "");
        NoticeJob.show(app, "notice:6", "Fees", "Due Friday", "");
        pageLoads(activity, PORTAL + "/student/dashboard.php");
        post("VIITPortalApp", "notice-read:[\"notice:5\"]");
        // Marking notice:5 read does not remove it yet; both notices remain until the lock below.
        assertEquals(2, tray.getActiveNotifications().length);
        header(activity, "App options", "Lock app");
        assertEquals(1, tray.getActiveNotifications().length);
        post("VIITPortalApp", "notice-read-all");
        assertEquals(0, tray.getActiveNotifications().length);
        assertTrue(ReadNotices.pending(app));
        post("VIITPortalApp", "notice-lock-saved");
        assertFalse(ReadNotices.pending(app));
        post("VIITPortalApp", "app-options");
        assertTrue(locked(activity));
        typePin(PIN, null);
        post("VIITPortalApp", "app-info");
        // The app-info reply is JSON naming the student app and its version code, sent back
        // through the reply proxy.
        assertEquals("{\"event\":\"app-info\",\"app\":\"student\",\"version_code\":325}", replies.get(replies.size() - 1));
        post("VIITPortalApp", "app-options");
        assertEquals("App options", shadowOf(dialog()).getTitle());
        pageLoads(activity, PORTAL + "/student/take-exam.php?exam_id=9");
        AlertDialog before = dialog();
        post("VIITPortalApp", "unlock-settings");
        // Comparing with the dialog shown before proves no new dialog appeared while an exam page
        // is loaded.
        assertEquals(before, dialog());
    }

    // Geolocation on the attendance page needs precise location: with only coarse granted and fine
    // denied, the page is refused and a toast explains why. Once fine location is granted the
    // portal origin is allowed, while any other origin is still refused.
    @Test public void attendanceLocationNeedsPreciseLocationAndPortalPage() throws Exception {
        signedIn();
        pageLoads(activity, PORTAL + "/student/attendance.php");
        Boolean[] answer = new Boolean[1];
        chrome().onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> answer[0] = allow);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(LocationGate.REQUEST, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
            new int[]{PackageManager.PERMISSION_DENIED});
        // Advances the main looper by 200 ms so work queued by the permission result runs before
        // the answer and the toast are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(answer[0]);
        assertEquals("Enable Precise Location in Android app permissions to mark live attendance.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome().onGeolocationPermissionsShowPrompt(PORTAL, (origin, allow, retain) -> answer[0] = allow);
        assertTrue(answer[0]);
        chrome().onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> answer[0] = allow);
        assertFalse(answer[0]);
    }

    // Printing works only on printable portal pages: from the dashboard nothing reaches
    // PrintManager, while on a certificate page a job named for a certificate is opened on
    // landscape media, width greater than height.
    @Test public void printOpensJobForMarksheetsAndCertificatesOnly() throws Exception {
        signedIn();
        pageLoads(activity, PORTAL + "/student/dashboard.php");
        post("VIITDocumentPrint", "print-document");
        assertNull(Printer.name);
        pageLoads(activity, PORTAL + "/admin/certificates/print.php?id=12");
        post("VIITDocumentPrint", "print-document");
        assertEquals("Certificate-Student", Printer.name);
        assertTrue(Printer.attributes.getMediaSize().getWidthMils() > Printer.attributes.getMediaSize().getHeightMils());
    }

    // With capture enabled, the chooser starts the camera with an output URI from the app's file
    // provider and creates one file in the chat-camera cache folder. Cancelling delivers nothing
    // and deletes that file, success hands the photo URI to the page, and without capture the
    // picker intent is used instead.
    @Test public void chatUploadUsesCameraOrPickerAndDeletesCancelledPhoto() throws Exception {
        signedIn();
        pageLoads(activity, PORTAL + "/mobile-v238/chat.php?room=3");
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> page = value -> chosen[0] = value;
        assertTrue(chrome().onShowFileChooser(web(activity), page, new Chooser(true)));
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals("in.bravaro.exam.files", photo.getAuthority());
        File folder = new File(app.getCacheDir(), "chat-camera");
        assertEquals(1, folder.list().length);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        // chosen[0] stays null whether the page callback received null or was never called; the
        // test does not tell these apart.
        assertNull(chosen[0]);
        assertEquals(0, folder.list().length);
        chrome().onShowFileChooser(web(activity), page, new Chooser(true));
        camera = started();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class), chosen[0][0]);
        chrome().onShowFileChooser(web(activity), page, new Chooser(false));
        assertEquals(Intent.ACTION_GET_CONTENT, started().getAction());
    }

    // Minimal file-chooser parameters for one image in MODE_OPEN; only isCaptureEnabled varies
    // between calls, and createIntent supplies the image picker used when capture is off.
    static final class Chooser extends WebChromeClient.FileChooserParams {
        final boolean capture;
        Chooser(boolean capture) { this.capture = capture; }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    // A download from the portal goes to DownloadManager with the session cookie as its first
    // request header, PORTALSESSID=…; a download from another host is handed to an outside app as
    // a VIEW-style intent carrying the URL.
    @Test public void portalDownloadsCarryCookieAndOthersOpenOutside() throws Exception {
        signedIn();
        String receipt = PORTAL + "/student/receipt.php?id=4";
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(receipt, "", "attachment; filename=receipt.pdf", "application/pdf", 100);
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(receipt, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getRequestHeaders().get(0).second.startsWith("PORTALSESSID="));
        shadowOf(web(activity)).getDownloadListener().onDownloadStart("https://files.example/a.pdf", "", "", "application/pdf", 1);
        assertEquals("https://files.example/a.pdf", started().getDataString());
    }

    // Runs without signing in. A network error, an HTTP 503 or an SSL error on the main frame each
    // show the offline view, and its button hides it and reloads the failed URL. A 419 on the
    // login page instead raises a dialog whose positive button reloads the login page with a
    // fresh= query.
    @Test public void loadErrorsShowOfflineViewAndExpiredLoginOffersReload() throws Exception {
        start();
        // The offline view's retry button is the first Button in the layout; the assertions depend
        // on that order.
        View offline = find(activity.getWindow().getDecorView(), Button.class).get(0);
        client().onReceivedError(web(activity), new Req(PORTAL + "/student-login.php", true), null);
        assertTrue(offline.isShown());
        offline.performClick();
        assertFalse(offline.isShown());
        assertEquals(PORTAL + "/student-login.php", loaded(activity));
        client().onReceivedHttpError(web(activity), new Req(PORTAL + "/student/x.php", true),
            new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", Map.of(), null));
        assertTrue(offline.isShown());
        client().onReceivedSslError(web(activity), Shadow.newInstanceOf(SslErrorHandler.class), null);
        assertTrue(offline.isShown());
        client().onReceivedHttpError(web(activity), new Req(PORTAL + "/student-login.php", true),
            new WebResourceResponse("text/html", "utf-8", 419, "Expired", Map.of(), null));
        settle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(loaded(activity).startsWith(PORTAL + "/student-login.php?fresh="));
    }

    @Test public void untrustedLinksOpenOutsideAndFeeCheckoutReloadsFees() throws Exception {
        signedIn();
        assertTrue(client().shouldOverrideUrlLoading(web(activity), new Req("mailto:office@college.example", true)));
        assertEquals("mailto:office@college.example", started().getDataString());
        client().shouldOverrideUrlLoading(web(activity), new Req("intent://scan#Intent;end", true));
        assertNull(started());
        assertFalse(client().shouldOverrideUrlLoading(web(activity), new Req(PORTAL + "/student/fees.php", true)));
        pageLoads(activity, PORTAL + "/student/fees.php");
        client().shouldOverrideUrlLoading(web(activity), new Req("https://payments.cashfree.com/order/77", true));
        assertEquals("https://payments.cashfree.com/order/77", started().getDataString());
        // Loading the dashboard first shows that the resume reload returns to fees rather than
        // keeping the current page.
        web(activity).loadUrl(PORTAL + "/student/dashboard.php");
        controller.pause().resume();
        settle();
        assertEquals(PORTAL + "/student/fees.php", loaded(activity));
    }

    // Full-screen video is attached over the app in sensor landscape while the WebView and header
    // are gone. Back calls the page's hide callback, detaches the video, shows both views again
    // and clears the orientation request.
    @Test public void fullScreenVideoFillsLandscapeUntilBack() throws Exception {
        signedIn();
        pageLoads(activity, PORTAL + "/student/lectures.php?course=IT501");
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(video.isAttachedToWindow());
        assertEquals(View.GONE, web(activity).getVisibility());
        assertEquals(View.GONE, headerBar().getVisibility());
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertFalse(video.isAttachedToWindow());
        assertEquals(View.VISIBLE, web(activity).getVisibility());
        assertEquals(View.VISIBLE, headerBar().getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    // Back first steps through the WebView's history. Once there is nothing to go back to, one
    // Back only shows a toast and keeps the activity, and a second Back finishes it.
    @Test public void backGoesBackThenTwiceCloses() throws Exception {
        signedIn();
        shadowOf(web(activity)).pushEntryToHistory(PORTAL + "/student/dashboard.php");
        shadowOf(web(activity)).pushEntryToHistory(PORTAL + "/student/results.php");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Press Back again to exit. Your app login stays saved.", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
