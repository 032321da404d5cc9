/*
 * Turns Firebase data messages into local notifications for the signed-in student and forwards
 * refreshed push tokens to DeviceSync.
 */
package in.bravaro.exam;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class PushService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        DeviceSync.registerPush(this, token);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        Vault vault = new Vault(this);
        // Messages are ignored while no session token is stored.
        if (vault.token().isEmpty()) return;
        Map<String, String> data = message.getData();
        // Messages without a matching student_id are dropped, since equals never matches a missing
        // value.
        if (!vault.get("student_id").equals(data.get("student_id"))) return;
        if (data.containsKey("release_version")) {
            try {
                // A non-numeric release_version throws and the update notice is skipped, but the
                // return below still keeps it from showing as an ordinary notice.
                int version = Integer.parseInt(data.get("release_version"));
                NoticeJob.showUpdate(this, new JSONObject().put("version_code", version)
                    .put("path", "/downloads/Northbrook-Student-V" + version + ".apk"));
            } catch (Exception ignored) {}
            return;
        }
        NoticeJob.show(this, data.get("event_key"), data.get("title"), data.get("body"), data.get("path"));
    }
}
