package in.bravaro.exam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.view.WindowManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends Harness {
    @Test public void freshInstallLoadsLoginAndAppliesPortalPolicy() throws Exception {
        admin("settings?allow_screenshots=0");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        assertEquals(PORTAL + "/student-login.php", shadowOf(web(activity)).getLastLoadedUrl());
        ImageView logo = find(activity.getWindow().getDecorView(), ImageView.class).stream()
            .filter(v -> !(v instanceof android.widget.ImageButton)).findFirst().get();
        assertEquals(R.drawable.viit_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("vision_messages"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(238));
        assertEquals("0", new Vault(app).get("allow_screenshots"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }
}
