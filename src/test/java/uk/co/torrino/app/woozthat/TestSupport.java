package uk.co.torrino.app.woozthat;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import backend.ServiceBackend;
import uk.co.torrino.app.woozthat.activity.CallManager;
import uk.co.torrino.app.woozthat.activity.Conf2Activity;
import uk.co.torrino.app.woozthat.activity.IncomingCallReceiver;
import uk.co.torrino.app.woozthat.utility.Constants;

/** What the tests share: the app's settings, the permissions, the main looper and the backend. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("app_settings", 0);
    }

    static void grantAll() {
        shadowOf(app()).grantPermissions(Constants.REQUIRED_PERMISSIONS);
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the user sees of the activity's window, as drawn with GraphicsMode NATIVE. */
    static Bitmap picture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        return picture;
    }

    /** Runs the main looper until the condition holds, for work done on other threads too. */
    static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not reached in " + timeoutMillis + " ms");
    }

    /** The activity that activity started last, or null. */
    static Class<?> next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        try {
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the backend stand-in and points the app's URL settings at it. The device gets the id
     * every request to the backend carries, as a real one has.
     */
    static ServiceBackend backend(Path callsFile) throws Exception {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ServiceBackend backend = ServiceBackend.start(0, callsFile);
        prefs().edit()
                .putString("urlSubscriptionNew", backend.url("add_account.php"))
                .putString("urlSubscriptionRecall", backend.url("add_account.php"))
                .putString("urlSubscriptionOk", backend.url("conf_account.php"))
                .putString("urlSubscriptionData", backend.url("list_call.php"))
                .putString("urlSubscriptionUpdateToken", backend.url("update_token.php"))
                .commit();
        return backend;
    }

    /** The process-wide state the app keeps in static fields, as in a new process. */
    static void newProcess() throws Exception {
        setStatic(IncomingCallReceiver.class, "phoneStateListener", null);
        setStatic(CallManager.class, "instance", null);
        setStatic(CallManager.class, "bannerLayout", null);
        setStatic(uk.co.torrino.app.woozthat.activity.MainActivity.class, "lastUpdate", null);
        Conf2Activity.verified = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
