/*
 * Robolectric tests for work that runs outside the visible page: the update check, the notice job,
 * push messages, exam screen sharing and the static asset cache. Each test sets portal state
 * through admin() calls, drives the app or a service, then settles the main looper and checks
 * toasts, dialogs, the notification tray, Vault values or admin records. Screen sharing also
 * relays signalling messages through admin endpoints and waits on ScreenService's static status
 * text.
 */
package in.bravaro.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Update checks, the notice job, push, exam screen sharing and the asset cache. */
public class BackgroundTest extends Harness {
    /**
     * Form encoding in UTF-8, e.g. "a b/c" becomes "a+b%2Fc", so paths and SDP can travel as query
     * values.
     */
    static String encode(String value) { return URLEncoder.encode(value, StandardCharsets.UTF_8); }

    /** Asks for an update from the menu until the app answers (an automatic check may still be running). */
    void checkUpdate() throws Exception {
        ShadowToast.reset();
        AlertDialog before = dialog();
        // Up to 50 menu taps, each waiting up to 25 rounds of 20 ms, about 25 seconds in the worst
        // case; it stops once any toast appears or a new dialog replaces the one open before.
        for (int tries = 0; tries < 50 && ShadowToast.getTextOfLatestToast() == null && dialog() == before; tries++) {
            header(activity, "App options", "Check app update");
            for (int i = 0; i < 25 && ShadowToast.getTextOfLatestToast() == null && dialog() == before; i++) {
                // The sleep lets the background check run; idle() then runs whatever it posted to
                // the main thread.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test public void updateCheckOffersNewerBuildOnlyForAMatchingReply() throws Exception {
        signedIn();
        checkUpdate();
        // With no release published, the check reports that information is unavailable.
        assertEquals("Update information unavailable. Please try again later.", ShadowToast.getTextOfLatestToast());
        // A version 326 release with this file name still gives the unavailable message, while the
        // same version without a file parameter is offered below.
        admin("release?version=326&file=Northgate-Student-Beta.apk");
        checkUpdate();
        assertEquals("Update information unavailable. Please try again later.", ShadowToast.getTextOfLatestToast());
        admin("release?version=325");
        // Version 325 counts as not newer, so the app reports it is up to date.
        checkUpdate();
        assertEquals("Your Northgate app is up to date.", ShadowToast.getTextOfLatestToast());
        admin("release?version=326");
        checkUpdate();
        assertEquals("Northgate Student update available", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the dialog enqueues a DownloadManager request for the version 326 file.
        DownloadManager.Request request = shadowOf(app.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("https://northgate.example/downloads/Northgate-Student-V326.apk", shadowOf(request).getUri().toString());
    }

    /** What each notice in the tray opens when tapped, with its tap intent. */
    static Map<String, Intent> tray(NotificationManager manager) {
        Map<String, Intent> paths = new HashMap<>();
        // A later notification with the same path replaces an earlier one in the map, and one
        // without a vision_path extra is keyed by null; the notification with id 247001 is keyed
        // "update".
        for (StatusBarNotification n : manager.getActiveNotifications())
            paths.put(n.getId() == 247001 ? "update" : shadowOf(n.getNotification().contentIntent).getSavedIntent().getStringExtra("vision_path"),
                shadowOf(n.getNotification().contentIntent).getSavedIntent());
        return paths;
    }

    @Test public void noticeJobRecordsFirstRunThenNotifiesNewNoticesReleaseAndRevocation() throws Exception {
        admin("notice?student_id=4101&title=Welcome&body=Term+starts");
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signedIn();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NoticeJob job = Robolectric.setupService(NoticeJob.class);
        // true from onStartJob means the job keeps working after returning; settle() lets it
        // finish and report itself finished.
        assertTrue(job.onStartJob(null));
        settle();
        assertTrue(shadowOf(job).getIsJobFinished());
        // The first run posts nothing even though a notice for this student already exists.
        assertEquals(0, manager.getActiveNotifications().length);
        admin("notice?student_id=0&title=Exam+hall&body=Hall+B");
        admin("notice?student_id=4101&title=Chat&body=New+message&path=" + encode("mobile-v238/chat.php?room=8"));
        admin("notice?student_id=4102&title=Other&body=Not+yours");
        admin("release?version=326");
        job.onStartJob(null);
        settle();
        // Of the new entries, the notice for student 0 and the chat notice for 4101 are shown, the
        // notice for 4102 is not, and the published release adds the update entry.
        assertEquals(Set.of("student/notifications.php?notice=2", "mobile-v238/chat.php?room=8", "update"), tray(manager).keySet());
        // Delivering the tapped notice's intent to the running activity loads its path.
        controller.newIntent(tray(manager).get("student/notifications.php?notice=2"));
        settle();
        assertEquals(PORTAL + "/student/notifications.php?notice=2", loaded(activity));

        Net.mobile("revoke", new JSONObject(), new Vault(app).token(), "", true);
        job.onStartJob(null);
        settle();
        // Once the token is revoked, the next job run records login_revoked as "1".
        assertEquals("1", new Vault(app).get("login_revoked"));
    }

    @Test public void pushRegistersTokenAndShowsOnlyThisStudentsEvents() throws Exception {
        bound();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        PushService push = Robolectric.setupService(PushService.class);
        push.onNewToken("push-token-1");
        settle();
        // onNewToken sends the token to the portal, which stores it on this device's record.
        assertEquals("push-token-1", admin("devices").getJSONArray("devices").getJSONObject(0).getString("fcm_token"));
        push.onMessageReceived(new RemoteMessage.Builder("portal@fcm").setData(Map.of("student_id", "4102", "event_key", "notice:4")).build());
        // A message for another student posts nothing.
        assertEquals(0, manager.getActiveNotifications().length);
        push.onMessageReceived(new RemoteMessage.Builder("portal@fcm").setData(Map.of("student_id", "4101", "event_key", "notice:4",
            "title", "Results", "body", "Published")).build());
        push.onMessageReceived(new RemoteMessage.Builder("portal@fcm").setData(Map.of("student_id", "4101", "release_version", "326")).build());
        // The event key notice:4 opens notifications.php?notice=4, and release_version adds the
        // update entry.
        assertEquals(Set.of("student/notifications.php?notice=4", "update"), tray(manager).keySet());
        new Vault(app).clearAccount();
        push.onMessageReceived(new RemoteMessage.Builder("portal@fcm").setData(Map.of("student_id", "4101", "event_key", "notice:5")).build());
        // After the account is cleared, a message for the former student adds nothing, so the
        // count stays at two.
        assertEquals(2, manager.getActiveNotifications().length);
    }

    static String field(String html, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\" value=\"([^\"]+)\"").matcher(html);
        // The result of find() is not checked; with no match, group() throws and the test fails.
        // The pattern expects name before value within the tag.
        m.find();
        return m.group(1);
    }

    static void await(String status) throws Exception { until(() -> ScreenService.status.equals(status)); }

    @Test public void examScreenSharingAnswersViewerGoesLiveAndStops() throws Exception {
        signedIn();
        // The exam page is fetched separately to read the attempt id and CSRF token that the test
        // later hands to the app.
        String exam = PORTAL + "/student/take-exam.php?exam_id=31", page = http(exam, null, false);
        String attempt = field(page, "attempt_id"), csrf = field(page, "_csrf_token");
        pageLoads(activity, exam);
        // Advancing 700 ms lets the app evaluate its script on the exam page; the test then
        // answers that evaluation itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // evaluateJavascript delivers a JavaScript string value as quoted JSON, so the object's
        // text is quoted before it reaches the callback.
        shadowOf(web(activity)).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(new JSONObject()
            .put("agree", false).put("preview", false).put("attempt", Integer.parseInt(attempt)).put("csrf", csrf).put("timer", "45:00").toString()));
        assertEquals("Resume exam monitoring", shadowOf(dialog()).getTitle());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The next activity started for a result is answered RESULT_OK, after which the app starts
        // ScreenService with the intent reused below.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<ScreenService> service = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 1);
        await("Mobile screen sharing on · Waiting for Admin");

        // A receive-only video offer with setup:actpass, so the answer checked below takes the
        // active, send-only role.
        String offer = "v=0\r\na=group:BUNDLE 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=setup:actpass\r\na=recvonly\r\n";
        String peer = admin("viewer?attempt_id=" + attempt + "&offer=" + encode(offer)).getString("peer");
        String viewer = "attempt_id=" + attempt + "&peer=" + peer;
        // Waits for two messages on the viewer channel; the first holds the answer description.
        untilAdmin("viewer-read?" + viewer, reply -> reply.optJSONArray("messages").length() == 2);
        JSONObject answer = new JSONObject(admin("viewer-read?" + viewer).getJSONArray("messages").getString(0)).getJSONObject("description");
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("a=setup:active\r\na=sendonly"));
        // One host ICE candidate from the viewer is enough for the status to report that the admin
        // is viewing.
        admin("viewer-send?" + viewer + "&payload=" + encode("{\"candidate\":{\"candidate\":\"candidate:7 1 udp 5 127.0.0.1 5000 typ host\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}}"));
        await("Mobile screen LIVE · Admin viewing");
        // Ending the attempt on the portal stops sharing, and the service stops itself.
        admin("end-attempt?attempt_id=" + attempt);
        await("Exam ended; screen sharing stopped.");
        until(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A new start with the same intent after the attempt ended reports that the exam has
        // ended.
        ServiceController<ScreenService> again = Robolectric.buildService(ScreenService.class, start).create().startCommand(0, 2);
        await("Exam ended; sharing stopped.");
        again.destroy();
    }

    @Test public void portalAssetsAreFetchedOnceThenServedFromDisk() throws Exception {
        start();
        WebViewClient client = shadowOf(web(activity)).getWebViewClient();
        File folder = new File("stubs/portal/public/assets"), style = new File(folder, "cached-test.css"),
            big = new File(folder, "big-test.css"), photo = new File(folder, "photo-test.jpg");
        try {
            // Files are written into the portal's public assets folder so it serves them under
            // /assets/.
            Files.writeString(style.toPath(), "a{color:red}");
            Files.write(big.toPath(), new byte[2_200_000]);
            Files.writeString(photo.toPath(), "not a jpeg");
            String url = PORTAL + "/assets/cached-test.css";
            WebResourceResponse first = client.shouldInterceptRequest(web(activity), new Req(url, false));
            assertEquals("text/css", first.getMimeType());
            assertEquals("a{color:red}", new String(first.getData().readAllBytes()));
            // Changing the file after the first fetch does not change the response, showing the
            // second request came from the disk cache.
            Files.writeString(style.toPath(), "a{color:blue}");
            assertEquals("a{color:red}", new String(client.shouldInterceptRequest(web(activity), new Req(url, false)).getData().readAllBytes()));
            // Each of these requests returns null, leaving WebView to load it: the one built with
            // true, a POST, and one with an Authorization header.
            assertNull(client.shouldInterceptRequest(web(activity), new Req(url, true)));
            assertNull(client.shouldInterceptRequest(web(activity), new Req(url, false, "POST", Map.of())));
            assertNull(client.shouldInterceptRequest(web(activity), new Req(url, false, "GET", Map.of("Authorization", "Basic eDp5"))));
            // 2,200,000 bytes exceeds the 2,097,152-byte cap, so the body is neither cached nor
            // served.
            assertNull(client.shouldInterceptRequest(web(activity), new Req(PORTAL + "/assets/big-test.css", false)));
            // A .jpg whose content is plain text is also not served through the cache.
            assertNull(client.shouldInterceptRequest(web(activity), new Req(PORTAL + "/assets/photo-test.jpg", false)));
        } finally {
            // Deleting the files keeps them out of other tests; the cache entry stored for the
            // style file is not removed here.
            style.delete(); big.delete(); photo.delete();
        }
    }
}
