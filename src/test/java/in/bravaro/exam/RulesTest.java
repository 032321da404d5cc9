/*
 * Checks the static rules and small components the app's jobs rest on. These cover URL trust and
 * page kinds, print and location policy, PIN storage in Vault, lock timing, read-notice tray
 * handling, notice tap targets, the static asset cache, Net's endpoint guard and ScreenService's
 * stop paths. Most tests call the rules directly without an activity. The tray, asset and
 * screen-sharing tests use Robolectric system services, a temporary directory or the portal from
 * Harness, and the screen test borrows BackgroundTest's field and await helpers.
 */
package in.bravaro.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends Harness {
    /**
     * Trust needs https, the portal host exactly and the default port (an explicit :443 still
     * passes). A plain-http URL, another port, user info, a longer host ending in the portal's
     * name, or an unparseable string all fail. The release URL must match the file pattern
     * exactly, with no query and a bounded version number. Fee checkout needs https on the payment
     * host or a subdomain of it.
     */
    @Test public void portalPolicyTrustsOnlyThePortalsOwnPages() {
        assertTrue(PortalPolicy.trusted(PORTAL + ":443/student/x.php"));
        for (String url : new String[]{"http://portal.example/", PORTAL + ":8443/", "https://ana@portal.example/", "https://portal.example.evil.example/", "%"})
            assertFalse(url, PortalPolicy.trusted(url));
        assertTrue(PortalPolicy.authPage(PORTAL + "/student-login.php?fresh=1"));
        assertFalse(PortalPolicy.authPage(PORTAL + "/login.php"));
        assertTrue(PortalPolicy.portalHeader(PORTAL + "/competitive/tests.php"));
        assertFalse(PortalPolicy.portalHeader(PORTAL + "/admin/results/marksheet.php?id=1"));
        assertTrue(PortalPolicy.releaseUrl(PORTAL + "/downloads/Northbrook-Student-V326.apk"));
        assertFalse(PortalPolicy.releaseUrl(PORTAL + "/downloads/Northbrook-Student-V326.apk?x=1"));
        assertFalse(PortalPolicy.releaseUrl(PORTAL + "/downloads/Northbrook-Student-V1234567890.apk"));
        assertTrue(PortalPolicy.feeCheckout("https://payments.cashfree.com/order/1"));
        assertFalse(PortalPolicy.feeCheckout("https://evilcashfree.com/"));
        assertFalse(PortalPolicy.feeCheckout("http://cashfree.com/"));
        // timer turns h:m:s or m:s into seconds: 1:02:03 is 3600 + 120 + 3 = 3723, and " 45:00 "
        // is trimmed to 45 × 60 = 2700.
        assertEquals(3723, PortalPolicy.timer("1:02:03"));
        assertEquals(2700, PortalPolicy.timer(" 45:00 "));
        // Seven hours would be 25200 seconds but comes back as 21600, six hours, so longer values
        // are capped; a seconds field of 60 or a single number gives 0.
        assertEquals(21600, PortalPolicy.timer("7:00:00"));
        assertEquals(0, PortalPolicy.timer("10:60"));
        assertEquals(0, PortalPolicy.timer("45"));
    }

    /**
     * A marksheet needs the portal host and an id without leading zeros, wherever id sits in the
     * query; anything else has no kind (""). A print name replaces a slash with a hyphen, and a
     * title not starting with the kind falls back to kind plus "-Student". Location needs the
     * portal origin, the current URL equal to the attendance page and precise permission together.
     */
    @Test public void printAndLocationNeedTheRightPortalPage() {
        assertEquals("Marksheet", PrintPolicy.kind(PORTAL + "/admin/results/marksheet.php?term=2&id=42"));
        assertEquals("", PrintPolicy.kind(PORTAL + "/admin/results/marksheet.php?id=042"));
        assertEquals("", PrintPolicy.kind("https://other.example/admin/results/marksheet.php?id=42"));
        assertEquals("Marksheet-Asha-Sem 2", PrintPolicy.name("Marksheet-Asha/Sem 2", "Marksheet"));
        assertEquals("Certificate-Student", PrintPolicy.name("Results", "Certificate"));
        String page = PORTAL + "/student/attendance.php";
        assertTrue(LocationPolicy.allowed(PORTAL, page, page, true));
        assertFalse(LocationPolicy.allowed(PORTAL, page, page, false));
        assertFalse(LocationPolicy.allowed(PORTAL, page, PORTAL + "/student/dashboard.php", true));
        assertFalse(LocationPolicy.allowed("https://northgate.example", page, page, true));
    }

    /**
     * PIN validity needs six ASCII digits, so letters and other scripts' digits fail, and setting
     * a five-digit PIN throws. Setting the same PIN twice stores a different hash, yet both
     * verify. clearAccount drops the PIN and token but keeps the device id and the lock setting.
     */
    @Test public void pinIsSixDigitsKeptAsSaltedHashAndSignOutKeepsDevice() throws Exception {
        assertFalse(PinPolicy.valid("12345a"));
        assertFalse(PinPolicy.valid("١٢٣٤٥٦"));
        Vault vault = new Vault(app);
        assertThrows(IllegalArgumentException.class, () -> vault.pin("12345"));
        vault.pin("123456");
        String first = vault.get("pin_hash");
        vault.pin("123456");
        assertFalse(first.equals(vault.get("pin_hash")));
        assertTrue(vault.verify("123456"));
        assertFalse(vault.verify("123457"));
        String device = vault.device();
        vault.put("lock_minutes", "20");
        vault.token("device-token");
        vault.clearAccount();
        assertFalse(vault.hasPin());
        assertEquals("", vault.token());
        assertEquals(device, vault.device());
        assertEquals("20", vault.get("lock_minutes"));
    }

    /**
     * Elapsed time counts from the leave timestamp, and 0 means the app never left, so it never
     * locks. With 10 minutes, leaving at 1 ms and returning at 600_001 ms is exactly 600_000 ms
     * away and locks, one millisecond less does not. The same gap with 20 does not lock, while 30
     * behaves like 10.
     */
    @Test public void backgroundLockNeedsTenOrTwentyMinutesAway() {
        assertFalse(AppLockTiming.shouldLock(0, 9_000_000, 10));
        assertTrue(AppLockTiming.shouldLock(1, 600_001, 10));
        assertFalse(AppLockTiming.shouldLock(1, 600_000, 10));
        assertFalse(AppLockTiming.shouldLock(1, 600_001, 20));
        assertTrue(AppLockTiming.shouldLock(1, 600_001, 30));
    }

    int tray() { return app.getSystemService(NotificationManager.class).getActiveNotifications().length; }

    /**
     * Posts through ReadNotices on the vision_messages channel, so its read and owner rules decide
     * whether the notice reaches the tray.
     */
    void post(String key) { ReadNotices.post(app, key, new Notification.Builder(app, "vision_messages").setSmallIcon(R.drawable.ic_notice)); }

    /**
     * Under one owner, notice:1 shows but exam:2 leaves the count at one. Marks made singly or as
     * a JSON list take effect on lock, which clears the read notice, and reposting it stays
     * hidden. A new owner starts with no read marks, so the same key shows again.
     */
    @Test public void readNoticesLeaveTrayOnLockAndStartOverForANewOwner() {
        ReadNotices.owner(app, "student:4101");
        post("notice:1");
        post("exam:2");
        assertEquals(1, tray());
        ReadNotices.mark(app, "notice:3");
        ReadNotices.markJson(app, "[\"notice:1\",\"notice:3\"]");
        ReadNotices.lock(app);
        assertEquals(0, tray());
        post("notice:1");
        assertEquals(0, tray());
        ReadNotices.owner(app, "student:4102");
        post("notice:1");
        assertEquals(1, tray());
    }

    /**
     * A notice tap opens a chat room only for an exact room path; a room path with extra
     * parameters turns into the notice list filtered to that notice, and a chat key with a
     * non-chat path opens the plain notice list.
     */
    @Test public void noticeTapsOpenOnlyExactChatRoomsOrTheNoticeList() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NoticeJob.show(app, "notice:3", "Chat", "Hi", "mobile-v238/chat.php?room=5&next=/x");
        NoticeJob.show(app, "chat:4", "Chat", "Hi", "student/profile.php");
        for (StatusBarNotification n : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // The expected path is taken from the tap intent's vision_path extra, matched to its
            // notice by the tag's ending.
            String path = shadowOf(n.getNotification().contentIntent).getSavedIntent().getStringExtra("vision_path");
            assertEquals(n.getTag().endsWith("notice:3") ? "student/notifications.php?notice=3" : "student/notifications.php", path);
        }
    }

    /**
     * Only portal files with cacheable extensions are stored, with the extension matched in any
     * case. A max-age of 60 means 60_000 ms, while no header, no max-age, no-store, private,
     * no-cache or an unreadable value give no lifetime. A CSS file needs a text/css type,
     * parameters allowed.
     */
    @Test public void assetStoreAcceptsOnlyCacheablePortalFilesUntilExpiry() throws Exception {
        assertTrue(StaticAssetStore.allowed(PORTAL + "/assets/app.CSS"));
        assertFalse(StaticAssetStore.allowed(PORTAL + "/student/dashboard.php"));
        assertFalse(StaticAssetStore.allowed("https://cdn.example/app.css"));
        assertEquals(60_000, StaticAssetStore.cacheTtl("public, max-age=60"));
        for (String header : new String[]{null, "public", "no-store, max-age=60", "private, max-age=60", "no-cache, max-age=60", "max-age=soon"})
            assertTrue(header, StaticAssetStore.cacheTtl(header) <= 0);
        assertTrue(StaticAssetStore.mimeAllowed(PORTAL + "/a.css", "text/css; charset=utf-8"));
        assertFalse(StaticAssetStore.mimeAllowed(PORTAL + "/a.css", "text/html"));
        assertFalse(StaticAssetStore.mimeAllowed(PORTAL + "/a.css", null));
        File dir = Files.createTempDirectory("assets").toFile();
        int[] fetches = {0};
        // Each fetch returns the next version, "v1", "v2", and so on, with a 1000 ms lifetime, so
        // the counter shows when the store really fetched.
        StaticAssetStore store = new StaticAssetStore(dir, url -> new StaticAssetStore.Result(("v" + ++fetches[0]).getBytes(), "text/css", 1000));
        String url = PORTAL + "/assets/app.css";
        assertEquals("v1", new String(store.get(url, 5000).bytes));
        // Fetched at 5000, v1 is valid until 6000; a second store on the same folder with no
        // fetcher still serves it from disk at 5999.
        assertEquals("v1", new String(new StaticAssetStore(dir, null).get(url, 5999).bytes));
        // At 6000 the entry has expired and is fetched again, giving v2.
        assertEquals("v2", new String(store.get(url, 6000).bytes));
        // When fetching fails and nothing is cached for the URL, get returns null rather than
        // throwing.
        assertNull(new StaticAssetStore(dir, u -> { throw new IOException("offline"); }).get(PORTAL + "/assets/b.css", 0));
    }

    /**
     * Net refuses URLs outside its endpoints with a SecurityException, asks for a new sign-in when
     * bootstrap has empty credentials, and rejects an unknown mobile action with an IOException,
     * checking each message.
     */
    @Test public void netTalksOnlyToItsEndpointsAndReadsStatuses() throws Exception {
        assertEquals("Invalid endpoint", assertThrows(SecurityException.class,
            () -> Net.request(PORTAL + "/student/profile.php", "", null)).getMessage());
        assertEquals("Sign in again", assertThrows(SecurityException.class,
            () -> Net.mobile("bootstrap", new JSONObject(), "", "", false)).getMessage());
        assertEquals("Unknown action", assertThrows(IOException.class,
            () -> Net.mobile("grades", new JSONObject(), "", "", false)).getMessage());
    }

    /**
     * ScreenService stops with a status message when given no attempt (attempt 0), when its
     * one-second deadline passes, and on a stop intent. When destroyed mid-poll it ends sharing so
     * the portal's viewer reports it off.
     */
    @Test public void screenSharingStopsAtDeadlineOnStopAndWithoutAnExam() throws Exception {
        webLogin("asha.k", "exam-pass-1");
        String page = http(PORTAL + "/student/take-exam.php?exam_id=40", null, false);
        // Attempt id and CSRF token are read from the live exam page so the service talks to the
        // portal as this signed-in student.
        Intent start = new Intent(app, ScreenService.class).putExtra("capture", new Intent()).putExtra("seconds", 1)
            .putExtra("attempt", Integer.parseInt(BackgroundTest.field(page, "attempt_id")))
            .putExtra("csrf", BackgroundTest.field(page, "_csrf_token")).putExtra("cookie", CookieManager.getInstance().getCookie(PORTAL));
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, new Intent(start).putExtra("attempt", 0)).create().startCommand(0, 1);
        BackgroundTest.await("Sharing stopped. Keep app open, sign in and retry.");
        service.destroy();
        service = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        BackgroundTest.await("Exam time ended; sharing stopped.");
        service.destroy();
        service = Robolectric.buildService(ScreenService.class, new Intent(start).putExtra("seconds", 60)).create().startCommand(0, 1);
        BackgroundTest.await("Mobile screen sharing on · Waiting for Admin");
        service.get().onStartCommand(new Intent("stop"), 0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        service = Robolectric.buildService(ScreenService.class, new Intent(start).putExtra("seconds", 60)).create().startCommand(0, 1);
        BackgroundTest.await("Mobile screen sharing on · Waiting for Admin");
        // Has the portal hold the service's polls and waits until one is held, so the destroy
        // below happens while a request is in flight.
        untilAdmin("settings?hold_polls=1", reply -> reply.optInt("held_polls") == 1);
        service.destroy();
        admin("settings?hold_polls=0");
        // After the hold is released, waits until the portal's viewer for this attempt no longer
        // reports ok, meaning sharing was ended there too.
        untilAdmin("viewer?attempt_id=" + BackgroundTest.field(page, "attempt_id"), reply -> !reply.optBoolean("ok", true));
        assertEquals("Screen sharing stopped. Tap Share Screen to restart.", ScreenService.status);
    }
}
