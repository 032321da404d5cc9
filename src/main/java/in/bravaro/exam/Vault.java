package in.bravaro.exam;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

/** The app's private store on the device: account, PIN, device id and settings. */
final class Vault {
    /** What belongs to the signed-in account; the device id and the device's settings stay. */
    private static final String[] ACCOUNT = {"device_token", "student_id", "student_name", "session_binding",
        "pin_hash", "pin_salt", "biometric_enabled", "last_path", "fcm_registered_token", "fcm_registered_at",
        "push_status", "seen", "events", "session_sync_error", "login_revoked", "exam_consent"};
    private final SharedPreferences prefs;

    Vault(Context context) { prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    String get(String key) { return prefs.getString(key, ""); }
    void put(String key, String value) { prefs.edit().putString(key, value).commit(); }

    String token() { return get("device_token"); }
    void token(String value) { put("device_token", value); }

    boolean hasPin() { return !get("pin_hash").isEmpty(); }

    /** Keeps a random salt and the PIN's hash, never the PIN itself. */
    void pin(String p) throws Exception {
        if (!PinPolicy.valid(p)) throw new IllegalArgumentException("PIN must be 6 digits");
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        prefs.edit().putString("pin_salt", Base64.getEncoder().encodeToString(salt))
            .putString("pin_hash", PinPolicy.hash(p, salt)).commit();
    }

    boolean verify(String p) throws Exception {
        if (!PinPolicy.valid(p) || !hasPin()) return false;
        String hash = PinPolicy.hash(p, Base64.getDecoder().decode(get("pin_salt")));
        return MessageDigest.isEqual(hash.getBytes(StandardCharsets.US_ASCII),
            get("pin_hash").getBytes(StandardCharsets.US_ASCII));
    }

    /** This install's id: made once at random and kept, also after sign-out. */
    synchronized String device() {
        String id = get("device_id");
        if (id.isEmpty()) put("device_id", id = UUID.randomUUID().toString());
        return id;
    }

    void clearAccount() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : ACCOUNT) editor.remove(key);
        editor.commit();
    }
}
