/*
 * Robolectric tests that drive the activity through Harness helpers and check the resulting Vault
 * values, portal admin records, loaded URL and lock state. They cover first binding and PIN
 * set-up, a second student replacing the account, unlock with session resume and token revocation,
 * background lock timing, biometric unlock, sign-out, and push configuration from the portal's
 * settings.
 */
package in.bravaro.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.FirebaseApp;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

/** Binding, the app PIN and biometric lock, sign-out and push set-up. */
public class AccountTest extends Harness {
    @Test public void webLoginBindsDeviceThenPinOpensDashboard() throws Exception {
        start();
        webLogin("asha.k", "exam-pass-1");
        pageLoads(activity, PORTAL + "/student-login.php");
        Vault vault = new Vault(app);
        assertEquals("4101", vault.get("student_id"));
        // The device id made by this install is the one the portal records for the binding.
        assertEquals(vault.device(), admin("devices").getJSONArray("devices").getJSONObject(0).getString("device_id"));
        assertTrue(locked(activity));
        // A five-digit PIN and two different six-digit entries both give the same error; only a
        // matching pair is stored.
        typePin("12345", "12345");
        assertEquals("Enter matching 6-digit PINs", pinError());
        typePin("123456", "123457");
        assertEquals("Enter matching 6-digit PINs", pinError());
        typePin("123456", "123456");
        assertTrue(vault.verify("123456"));
        assertFalse(locked(activity));
        assertEquals(PORTAL + "/student/dashboard.php", loaded(activity));
    }

    @Test public void anotherStudentSigningInReplacesTheAccount() throws Exception {
        bound();
        webLogin("ravi.m", "exam-pass-2");
        // Bootstrap runs with the portal cookie from the new web login; the callback ignores its
        // result.
        DeviceSync.bootstrap(app, CookieManager.getInstance().getCookie(PORTAL), (r, e) -> {});
        settle();
        Vault vault = new Vault(app);
        assertEquals("Ravi Menon", vault.get("student_name"));
        // The earlier student's PIN is cleared, while the portal keeps both device bindings,
        // giving a count of two.
        assertFalse(vault.hasPin());
        assertEquals(2, admin("devices").getJSONArray("devices").length());
    }

    @Test public void unlockResumesSessionOnSavedPathAndRevokedTokenSignsOut() throws Exception {
        bound();
        Vault vault = new Vault(app);
        // Stored without a leading slash; unlocking loads it appended to the portal base.
        vault.put("last_path", "student/results.php?term=2");
        start();
        typePin("135790", null);
        assertEquals("Incorrect PIN or wait before retrying", pinError());
        typePin(PIN, null);
        assertEquals(PORTAL + "/student/results.php?term=2", loaded(activity));
        assertTrue(CookieManager.getInstance().getCookie(PORTAL).startsWith("PORTALSESSID="));

        // The token is revoked on the portal side while the app is closed, so the next PIN unlock
        // ends on the login page and clears the token and PIN.
        Net.mobile("revoke", new JSONObject(), vault.token(), "", true);
        controller.pause().stop().destroy();
        start();
        typePin(PIN, null);
        assertEquals(PORTAL + "/student-login.php", loaded(activity));
        assertTrue(vault.token().isEmpty());
        assertFalse(vault.hasPin());
    }

    @Test public void backgroundTimeLocksAfterTheChosenMinutes() throws Exception {
        signedIn();
        header(activity, "App options", "App unlock options");
        shadowOf(dialog()).clickOnItem(1);
        shadowOf(dialog()).clickOnItem(1);
        // Clicking item index 1 in two successive dialogs stores a lock time of 20 minutes.
        assertEquals("20", new Vault(app).get("lock_minutes"));
        controller.pause().stop();
        // 15 minutes in the background is under the limit, so the app resumes unlocked; a further
        // 20 minutes locks it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        controller.restart().resume();
        settle();
        assertFalse(locked(activity));
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
        controller.restart().resume();
        settle();
        assertTrue(locked(activity));
        typePin(PIN, null);
        assertFalse(locked(activity));
    }

    @Test public void biometricUnlocksAndAnErrorFallsBackToPin() throws Exception {
        bound();
        start();
        AlertDialog gate = dialog();
        // The neutral button hides the PIN gate while the biometric prompt runs.
        gate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(gate.isShowing());
        // A failed biometric attempt brings the PIN gate back instead of unlocking.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(5, "Cancelled");
        settle();
        assertTrue(gate.isShowing());
        gate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        settle();
        assertFalse(locked(activity));
        // A successful biometric unlock stores the option as "1".
        assertEquals("1", new Vault(app).get("biometric_enabled"));
        assertEquals(PORTAL + "/student/dashboard.php", loaded(activity));
    }

    @Test public void signOutRevokesDeviceAndClearsAccount() throws Exception {
        signedIn();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // A posted notice lets the test check that sign-out also empties the notification tray.
        NoticeJob.show(app, "notice:7", "Fee notice", "Pay by Friday", "");
        header(activity, "App options", "Sign out");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(admin("devices").getJSONArray("devices").getJSONObject(0).getBoolean("revoked"));
        assertTrue(new Vault(app).token().isEmpty());
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
        assertEquals(PORTAL + "/logout.php", loaded(activity));
        // After logout, loading the general login page ends on the student login page, and that
        // load clears WebView history and leaves the app unlocked.
        pageLoads(activity, PORTAL + "/login.php");
        assertEquals(PORTAL + "/student-login.php", loaded(activity));
        pageLoads(activity, PORTAL + "/student-login.php");
        assertTrue(shadowOf(web(activity)).wasClearHistoryCalled());
        assertFalse(locked(activity));
    }

    @Test public void portalFirebaseSettingsConfigurePushOrMarkItOff() throws Exception {
        start();
        // The first start configures Firebase with the project id from the portal's settings.
        assertEquals("portal-stand-in", FirebaseApp.getInstance().getOptions().getProjectId());
        // With push turned off on the portal, the next bootstrap records that in push_status.
        admin("settings?firebase=0");
        webLogin("ravi.m", "exam-pass-2");
        DeviceSync.bootstrap(app, CookieManager.getInstance().getCookie(PORTAL), (r, e) -> {});
        settle();
        assertEquals("Firebase push is not enabled in Admin settings", new Vault(app).get("push_status"));
    }
}
