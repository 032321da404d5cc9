package in.bravaro.exam;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app in its host against the running stand-in portal and prints what the screen shows (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.settle();
        System.out.println("Page loaded: " + Harness.loaded(activity));
        AlertDialog dialog = Harness.dialog();
        System.out.println("Dialog on top: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
    }
}
