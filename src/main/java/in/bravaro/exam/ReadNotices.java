/*
 * Tracks notification state per account in private preferences, using three key sets: known
 * (posted), read and cleared. Notifications are posted under a tag built from a prefix, the owner
 * and the key, and an id taken from the key's hash. lock cancels every read notification and moves
 * its key to cleared, after which post and mark ignore it. lock also sets pending_lock, which
 * saved clears. Switching owner wipes all state.
 */
package in.bravaro.exam;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

final class ReadNotices {
    private static final String PREF = "notice_lifecycle_v296", PREFIX = "viit296:";
    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }
    private static Set<String> set(Context c, String n) { return new HashSet<>(prefs(c).getStringSet(n, Collections.emptySet())); }
    /**
     * Only keys like "notice:123", "chat:7" or "enquiry:5" with 1 to 18 digits are accepted; null
     * or any other form is ignored.
     */
    private static boolean valid(String key) { return key != null && key.matches("(?:notice|chat|enquiry):[0-9]{1,18}"); }
    synchronized static void owner(Context c, String owner) {
        if (owner == null || owner.isEmpty()) return;
        String previous = prefs(c).getString("owner", "");
        // The reset happens only when an earlier owner or known keys exist, so a first sign-in
        // with nothing stored just records the owner.
        if (!previous.equals(owner) && (!previous.isEmpty() || !set(c, "known").isEmpty())) reset(c);
        // The owner is stored after reset, because tag() reads it and reset must cancel
        // notifications under the old owner's tags.
        prefs(c).edit().putString("owner", owner).apply();
    }
    private static String tag(Context c, String key) { return PREFIX + prefs(c).getString("owner", "") + ":" + key; }
    synchronized static void post(Context c, String key, Notification.Builder b) {
        // A cleared key is never posted again.
        if (!valid(key) || set(c, "cleared").contains(key)) return;
        Set<String> known = set(c, "known"); known.add(key);
        prefs(c).edit().putStringSet("known", known).apply();
        // Without auto-cancel, a tapped notification stays until lock or reset removes it;
        // reposting the same key does not alert again.
        b.setAutoCancel(false).setOnlyAlertOnce(true);
        // Masking the sign bit keeps the id non-negative; a hash of -5 gives 2147483643.
        c.getSystemService(NotificationManager.class).notify(tag(c, key), key.hashCode() & 0x7fffffff, b.build());
    }
    // Marks a key as read. Keys not yet known are accepted when a matching
    // untagged notification is still shown in the tray.
    synchronized static void mark(Context c, String key) {
        if (!valid(key) || set(c, "cleared").contains(key)) return;
        Set<String> known = set(c, "known");
        if (!known.contains(key)) {
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            for (StatusBarNotification posted : manager.getActiveNotifications()) {
                String channel = posted.getNotification().getChannelId();
                // Untagged notifications on either channel match by id alone.
                if (posted.getTag() == null && posted.getId() == (key.hashCode() & 0x7fffffff)
                    && ("vision_messages".equals(channel) || "viit_chat".equals(channel))) { known.add(key); break; }
            }
        }
        // A key that is neither known nor matched in the tray is dropped without being recorded.
        if (!known.contains(key)) return;
        Set<String> read = set(c, "read"); read.add(key);
        // known is saved too, because the tray match above may have added to it.
        prefs(c).edit().putStringSet("known", known).putStringSet("read", read).apply();
    }
    synchronized static void markJson(Context c, String raw) {
        try {
            JSONArray a = new JSONArray(raw);
            // At most the first 1000 entries are processed; malformed JSON is ignored, and missing
            // entries become "", which fails validation.
            for (int i = 0; i < Math.min(1000, a.length()); i++) mark(c, a.optString(i));
        } catch (Exception ignored) {}
    }
    synchronized static void markNotices(Context c) {
        // set() returns a copy, so mark's writes do not disturb this loop; chat keys are left
        // unread.
        for (String key : set(c, "known")) if (key.startsWith("notice:") || key.startsWith("enquiry:")) mark(c, key);
    }
    synchronized static void lock(Context c) {
        Set<String> read = set(c, "read"), cleared = set(c, "cleared");
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (String key : read) {
            // The tagged notification and any untagged match with the same id are both cancelled.
            nm.cancel(tag(c, key), key.hashCode() & 0x7fffffff);
            for (StatusBarNotification posted : nm.getActiveNotifications())
                if (posted.getTag() == null && posted.getId() == (key.hashCode() & 0x7fffffff)
                    && ("vision_messages".equals(posted.getNotification().getChannelId()) || "viit_chat".equals(posted.getNotification().getChannelId())))
                    nm.cancel(posted.getId());
            // Every read key becomes cleared, even when nothing was showing in the tray.
            cleared.add(key);
        }
        // commit() writes synchronously, so the pending flag is stored before returning.
        prefs(c).edit().putStringSet("cleared", cleared).putStringSet("read", Collections.emptySet())
            .putBoolean("pending_lock", true).commit();
    }
    static boolean pending(Context c) { return prefs(c).getBoolean("pending_lock", false); }
    static void saved(Context c) { prefs(c).edit().putBoolean("pending_lock", false).apply(); }
    synchronized static void reset(Context c) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (String key : set(c, "known")) nm.cancel(tag(c, key), key.hashCode() & 0x7fffffff);
        // commit() also removes owner and pending_lock before returning.
        prefs(c).edit().clear().commit();
    }
}
