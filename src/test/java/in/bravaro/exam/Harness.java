package in.bravaro.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.google.firebase.FirebaseApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** What every job test shares: the stand-in portal's staff side, and the WebView's and the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PORTAL = "https://portal.example";
    static final String PIN = "246810";
    Application app;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before public void freshPortal() throws Exception {
        app = RuntimeEnvironment.getApplication();
        admin("reset");
        FirebaseApp.clearInstancesForTest();
        NoticeJob.busy.set(false);
    }

    /** A request to the stand-in, as the portal's staff or a browser makes it; the reply's body, or its cookie with cookie=true. */
    static String http(String url, String form, boolean cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String session = CookieManager.getInstance().getCookie(PORTAL);
        if (session != null) c.setRequestProperty("Cookie", session);
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        if (cookie) return c.getHeaderField("Set-Cookie");
        return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
    }

    static JSONObject admin(String query) throws Exception { return new JSONObject(http(PORTAL + "/admin/" + query, null, false)); }

    /** Signs in through the portal's login form; the WebView keeps the session cookie. */
    static void webLogin(String user, String password) throws Exception {
        String cookie = http(PORTAL + "/student-login.php", "username=" + user + "&password=" + password, true);
        CookieManager.getInstance().setCookie(PORTAL, cookie);
    }

    /** Lets the app's background work and what it posts back to the main thread run to the end. */
    static void settle(ExecutorService... more) throws Exception {
        List<ExecutorService> all = new ArrayList<>(List.of(DeviceSync.worker, NoticeJob.worker));
        all.addAll(List.of(more));
        for (int round = 0; round < 4; round++) {
            for (ExecutorService worker : all) {
                Future<?> done = worker.submit(() -> {});
                while (!done.isDone()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5); }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static WebView web(Activity activity) { return find(activity.getWindow().getDecorView(), WebView.class).get(0); }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(find(group.getChildAt(i), type));
        return out;
    }

    /** The WebView's part: the page that the app loaded (or a link the student opened) starts and finishes. */
    static void pageLoads(Activity activity, String url) throws Exception {
        WebView web = web(activity);
        if (!url.equals(web.getUrl())) web.loadUrl(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        settle();
    }

    MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        shadowOf(controller.get()).clearNextStartedActivities();
        return activity = controller.get();
    }

    /** A student who signed in on this device before: bound through the app's own bootstrap, with an app PIN. */
    void bound() throws Exception {
        webLogin("asha.k", "exam-pass-1");
        DeviceSync.bootstrap(app, CookieManager.getInstance().getCookie(PORTAL), (r, e) -> {});
        settle();
        new Vault(app).pin(PIN);
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** The app started, unlocked with the PIN and back on the portal. */
    MainActivity signedIn() throws Exception {
        bound();
        start();
        typePin(PIN, null);
        return activity;
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static void typePin(String pin, String confirm) throws Exception {
        List<EditText> fields = find(dialog().getWindow().getDecorView(), EditText.class);
        fields.get(0).setText(pin);
        if (confirm != null) fields.get(1).setText(confirm);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    static CharSequence pinError() { return find(dialog().getWindow().getDecorView(), EditText.class).get(0).getError(); }

    static boolean locked(Activity activity) { return ((View) web(activity).getParent()).getVisibility() != View.VISIBLE; }

    static String loaded(Activity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }

    /** Taps a header button (by its description), then, for the app options, a menu item. */
    static void header(Activity activity, String button, String item) throws Exception {
        find(activity.getWindow().getDecorView(), ImageButton.class).stream()
            .filter(b -> button.contentEquals(b.getContentDescription())).findFirst().get().performClick();
        if (item != null) {
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            for (int i = 0; i < menu.getMenu().size(); i++) {
                MenuItem entry = menu.getMenu().getItem(i);
                if (item.contentEquals(entry.getTitle())) shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(entry);
            }
        }
        settle();
    }

    static void until(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the stand-in's reply to an /admin/ request satisfies done. */
    static void untilAdmin(String query, Predicate<JSONObject> done) throws Exception {
        until(() -> { try { return done.test(admin(query)); } catch (Exception e) { return false; } });
    }

    /** A request as the WebView hands it to the app's WebViewClient. */
    record Req(String url, boolean isForMainFrame, String getMethod, Map<String, String> getRequestHeaders) implements WebResourceRequest {
        Req(String url, boolean mainFrame) { this(url, mainFrame, "GET", Map.of()); }
        @Override public Uri getUrl() { return Uri.parse(url); }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return true; }
    }
}
