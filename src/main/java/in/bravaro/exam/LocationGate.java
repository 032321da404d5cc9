package in.bravaro.exam;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.function.BooleanSupplier;

final class LocationGate {
    static final int REQUEST = 267;
    private final Activity activity; private final WebView web; private final BooleanSupplier ready;
    private GeolocationPermissions.Callback pending; private String origin = "", page = "";

    LocationGate(Activity activity, WebView web, BooleanSupplier ready) {
        this.activity = activity; this.web = web; this.ready = ready;
    }
    void request(String requestedOrigin, GeolocationPermissions.Callback callback) {
        // Any earlier pending request is denied first, so at most one callback is outstanding.
        cancel(); String current = web.getUrl();
        // The current URL serves as both the current and the expected page, so this checks that
        // the origin and the page are trusted.
        if (!LocationPolicy.allowed(requestedOrigin, current, current, ready.getAsBoolean())) {
            callback.invoke(requestedOrigin, false, false); return;
        }
        origin = requestedOrigin; page = current; pending = callback;
        // When precise location is already granted, it answers at once; otherwise result()
        // completes the request.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) finish();
        else activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST);
    }
    /**
     * Coarse location alone is not enough; the request is denied unless fine location is granted.
     */
    void result() { web.postDelayed(() -> {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) Toast.makeText(activity,
            "Enable Precise Location in Android app permissions to mark live attendance.",
            Toast.LENGTH_LONG).show();
        finish(); }, 150); }
    private void finish() {
        GeolocationPermissions.Callback callback = pending; String requested = origin, allowedPage = page;
        // Fields are cleared before invoking, so a callback is answered only once.
        pending = null; origin = ""; page = "";
        if (callback == null) return;
        // The page must still be the one recorded at request time. Passing false for retain means
        // WebView does not remember the answer.
        callback.invoke(requested, !activity.isFinishing() && !activity.isDestroyed() &&
            activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED && LocationPolicy.allowed(requested, web.getUrl(), allowedPage, ready.getAsBoolean()), false);
    }
    void cancel() {
        GeolocationPermissions.Callback callback = pending; String requested = origin;
        if (callback != null) { pending = null; origin = ""; page = ""; callback.invoke(requested, false, false); }
    }
}
