package in.bravaro.exam;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Runs device binding, session resume, push registration and revoke calls off the main thread. */
final class DeviceSync {
    interface Done { void done(JSONObject response, Exception error); }
    /**
     * A single thread runs every call in submission order, so a revoke queued after a bootstrap
     * runs after it.
     */
    static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static void policy(Context context, JSONObject response) {
        JSONObject policy = response.optJSONObject("app_policy");
        // A missing flag defaults to allowing screenshots. With no app_policy at all, the stored
        // value is left unchanged.
        if (policy != null) new Vault(context).put("allow_screenshots",
            policy.optBoolean("allow_screenshots", true) ? "1" : "0");
    }
    static void post(Done d, JSONObject r, Exception e) {
        // Callbacks always run on the main thread, with either a response or an error.
        new Handler(Looper.getMainLooper()).post(() -> d.done(r, e));
    }
    static void bootstrap(Context context, String cookie, Done done) {
        worker.execute(() -> {
            try {
                JSONObject hello = Net.mobile("bootstrap", new JSONObject(), "", cookie, false);
                policy(context, hello);
                Vault vault = new Vault(context);
                String student = String.valueOf(hello.getJSONObject("student").getInt("id"));
                // Rebinds when there is no token, the student changed, or the session binding
                // changed.
                if (vault.token().isEmpty() || !vault.get("student_id").equals(student) ||
                    !vault.get("session_binding").equals(hello.optString("session_binding"))) {
                    // A different student is signing in on this device: drop the previous account first.
                    if (!vault.get("student_id").isEmpty() && !vault.get("student_id").equals(student)) {
                        vault.clearAccount();
                    }
                    JSONObject body = new JSONObject()
                        .put("device_id", vault.device()).put("_csrf_token", hello.getString("csrf"));
                    JSONObject bound = Net.mobile("bind_device", body, "", cookie, true);
                    // Clearing the time forces the next registerPush to send its token even if the
                    // token matches the stored one.
                    vault.put("fcm_registered_at", "");
                    vault.token(bound.getString("device_token"));
                    vault.put("student_id", student);
                    vault.put("session_binding", hello.optString("session_binding"));
                    vault.put("student_name", hello.getJSONObject("student").optString("name"));
                }
                JSONObject firebase = hello.optJSONObject("firebase");
                if (firebase == null) vault.put("push_status", "Firebase push is not enabled in Admin settings");
                else VisionApp.configure(context, firebase);
                post(done, hello, null);
            } catch (Exception e) { post(done, null, e); }
        });
    }
    /** Resumes the session with the stored device token. */
    static void resume(Context context, Done done) {
        worker.execute(() -> {
            try {
                JSONObject r = Net.mobile("resume", new JSONObject(),
                    new Vault(context).token(), "", true);
                policy(context, r); post(done, r, null);
            } catch (Exception e) { post(done, null, e); }
        });
    }

    // The same push token is not registered again within two minutes.
    static void registerPush(Context context, String token) {
        // The application context is kept because the queued task can outlive the caller.
        Context app = context.getApplicationContext();
        worker.execute(() -> {
            try {
                Vault vault = new Vault(app); String deviceToken = vault.token();
                if (deviceToken.isEmpty()) return;
                String recorded = vault.get("fcm_registered_at");
                // Skips only for the same token registered less than 120,000 ms ago; a different
                // token is sent at once.
                if (!recorded.isEmpty() && System.currentTimeMillis() - Long.parseLong(recorded) < 120_000 &&
                    token.equals(vault.get("fcm_registered_token"))) return;
                Net.mobile("register_fcm", new JSONObject().put("fcm_token", token), deviceToken, "", true);
                vault.put("fcm_registered_token", token);
                vault.put("fcm_registered_at", String.valueOf(System.currentTimeMillis()));
                vault.put("push_status", "Firebase registered");
            } catch (Exception ignored) {
                // fcm_registered_at is left unchanged, so the next call tries again.
                new Vault(app).put("push_status", "Firebase registration pending; retry when connected");
            }
        });
    }

    static void revoke(Context context, Done done) {
        worker.execute(() -> {
            try {
                Vault vault = new Vault(context);
                if (!vault.token().isEmpty()) Net.mobile("revoke", new JSONObject(),
                    vault.token(), "", true);
            } catch (Exception ignored) {
                // The local account is cleared even when the revoke call fails.
            } finally {
                new Vault(context).clearAccount();
                // done always receives an empty response and never an error, even when the revoke
                // call fails.
                post(done, new JSONObject(), null);
            }
        });
    }
}
