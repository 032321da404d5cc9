package in.bravaro.exam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdater {
    private static final String HOST = "https://northgate.example";
    private final Activity activity; private final String role, version; private final int installed;
    private final BooleanSupplier canShow; private long nextCheck; private boolean busy; private int shown;
    private AlertDialog dialog;

    AppUpdater(Activity activity, String role, int installed, String version, BooleanSupplier canShow) {
        this.activity = activity; this.role = role; this.installed = installed; this.version = version; this.canShow = canShow;
    }
    TextView versionButton() {
        TextView label = new TextView(activity); label.setGravity(Gravity.CENTER); label.setTextSize(13);
        label.setMinHeight(Math.round(48 * activity.getResources().getDisplayMetrics().density));
        label.setBackgroundColor(0xFF651236); label.setTextColor(Color.WHITE);
        label.setText("Northgate " + role + "  ·  v" + version + "  ·  Check for updates");
        label.setOnClickListener(v -> check(true)); label.setFocusable(true); return label;
    }
    void close() { if (dialog != null) dialog.dismiss(); }
    void check(boolean manual) {
        // Skips when the host cannot show it, a request is already running, or a dialog is open.
        if (!canShow.getAsBoolean() || busy || dialog != null) return;
        long now = SystemClock.elapsedRealtime();
        if (!manual && now < nextCheck) return;
        // The throttle is set before the request starts, so automatic checks run at most every ten
        // minutes. A manual check bypasses it but still resets it.
        nextCheck = now + 600_000L; busy = true;
        new Thread(() -> {
            int code = 0; boolean valid = false; HttpsURLConnection c = null;
            try {
                String appKey = role.toLowerCase(Locale.ROOT);
                c = (HttpsURLConnection) new URL(HOST + "/app-version.php?app=" + appKey).openConnection();
                // Redirects are not followed, so any 3xx reply counts as a failure.
                c.setInstanceFollowRedirects(false); c.setUseCaches(false); c.setConnectTimeout(6000); c.setReadTimeout(6000);
                if (c.getResponseCode() != 200) throw new IllegalStateException();
                try (var input = c.getInputStream(); var buffer = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[1024]; int read;
                    while ((read = input.read(chunk)) != -1) {
                        // Replies over 4096 bytes are abandoned, and the check is treated as
                        // failed.
                        if (buffer.size() + read > 4096) throw new IllegalStateException();
                        buffer.write(chunk, 0, read);
                    }
                    JSONObject root = new JSONObject(buffer.toString("UTF-8"));
                    code = root.getInt("version_code");
                    // A positive build is only trusted when its download path matches the expected file.
                    if (appKey.equals(root.getString("app")) &&
                        (code == 0 || (code > 0 && path(code).equals(root.getString("download_path"))))) valid = true;
                }
            } catch (Exception ignored) {}
            finally { if (c != null) c.disconnect(); }
            final int finalCode = code; final boolean finalValid = valid;
            activity.runOnUiThread(() -> {
                busy = false;
                // Resetting nextCheck lets the next automatic check run at once when the screen
                // can show a dialog again.
                if (activity.isFinishing() || activity.isDestroyed() || !canShow.getAsBoolean()) { nextCheck = 0; return; }
                // A failed reply, or version code 0, retries automatic checks after one minute
                // instead of ten.
                if (!finalValid || finalCode == 0) {
                    nextCheck = SystemClock.elapsedRealtime() + 60_000L;
                    if (manual) toast("Update information unavailable. Please try again later.");
                    return;
                }
                // An equal or older build is never offered.
                if (finalCode <= installed) { if (manual) toast("Your Northgate app is up to date."); return; }
                // Automatic checks announce a given build only once per instance; a manual check
                // shows it again.
                if (!manual && finalCode == shown) return; shown = finalCode;
                dialog = new AlertDialog.Builder(activity)
                    .setTitle("Northgate " + role + " update available")
                    .setMessage("Installed: " + version + " (V" + installed + ")\nNew build: V" + finalCode + "\n\n" +
                        "After downloading, open the APK from Downloads to install the update.")
                    .setNegativeButton("Later", null)
                    .setPositiveButton("Download update", (d, x) -> download(finalCode)).create();
                // Clearing the field on dismiss is what allows check() to run again.
                dialog.setOnDismissListener((d) -> dialog = null); dialog.show();
            });
        }, "northgate-app-update").start();
    }
    /**
     * For example, role "Student" and build 326 give "Northgate-Student-V326.apk". The role is
     * used with its case unchanged.
     */
    private String fileName(int build) { return "Northgate-" + role + "-V" + build + ".apk"; }
    /**
     * The server's download_path must equal this string exactly, including the role's case.
     */
    private String path(int build) { return "/downloads/" + fileName(build); }
    private void download(int build) {
        try {
            DownloadManager dm = activity.getSystemService(DownloadManager.class);
            String name = fileName(build);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(HOST + path(build)));
            request.setTitle(name); request.setMimeType("application/vnd.android.package-archive");
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            dm.enqueue(request);
            toast("Download started. Open the APK from Downloads when ready.");
        } catch (Exception e) { toast("Could not start download. Try again or check Downloads."); }
    }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_LONG).show(); }
}
