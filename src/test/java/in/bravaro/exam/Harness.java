package in.bravaro.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What every job test shares: the stand-in portal's staff side, and the WebView's and the device's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    static final String PORTAL = "https://portal.example";
    Application app;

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
}
