/*
 * Runs the app as the launcher would, as a single test method that is run on its own. It starts
 * from the package's launch intent, builds each activity, idles, and follows the next activity it
 * starts while that stays in this package. It then writes a picture of the last screen to
 * target/screen.png. Setting the system property launch.granted grants all permissions first, and
 * the backend from TestSupport is stopped at the end.
 */
package uk.co.torrino.app.woozthat;

import static org.robolectric.Shadows.shadowOf;
import static uk.co.torrino.app.woozthat.TestSupport.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.ServiceBackend;

/**
 * The start command (see README): the app as the device starts it, from the manifest's launcher
 * intent, with the backend stand-in running. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = DeviceSpinnerShadow.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ServiceBackend backend = TestSupport.backend(null);
        if (Boolean.getBoolean("launch.granted")) {
            TestSupport.grantAll();
        }
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity screen = null;
        // The loop stops when an activity starts nothing, or starts an intent with no explicit
        // component or one for another package such as a browser; screen is then the last activity
        // built.
        while (intent != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app().getPackageName())) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
            TestSupport.idle();
            System.out.println("Started " + type.getSimpleName());
            intent = shadowOf(screen).getNextStartedActivity();
        }
        System.out.println("Screen opened: " + screen.getClass().getSimpleName());

        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect on the file.
            TestSupport.picture(screen).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend.stop();
    }
}
