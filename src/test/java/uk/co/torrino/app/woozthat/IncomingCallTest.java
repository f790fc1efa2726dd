/*
 * Drives the app's incoming-call handling through Robolectric's telephony shadow, faking call
 * states and reading back the overlay views held by the window manager, CallManager's state and a
 * preference flag set when ending a call was tried. The @Before step marks the app active with
 * CONF_STATUS 3, stores the service number and its CF_REDIRECT_ENABLED code, and grants all
 * permissions. It then sends one phone-state broadcast before any test fakes a call. The helpers
 * are shared by every test, and endTried clears its flag on each read, so every check sees only
 * attempts made since the previous one.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.torrino.app.woozthat.TestSupport.app;
import static uk.co.torrino.app.woozthat.TestSupport.grantAll;
import static uk.co.torrino.app.woozthat.TestSupport.idle;
import static uk.co.torrino.app.woozthat.TestSupport.prefs;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import uk.co.torrino.app.woozthat.activity.CallManager;
import uk.co.torrino.app.woozthat.activity.Conf2Activity;
import uk.co.torrino.app.woozthat.activity.IncomingCallActivity;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    /**
     * Stored as redirectMsisdn, so a ring from this number is handled as the service's own call
     * rather than as an anonymous one.
     */
    private static final String SERVICE = "00390212345678";

    @Before
    public void activeConfiguredApp() throws Exception {
        // The banner's button pulses for ever: its frames must come only as the clock moves.
        ShadowChoreographer.setPaused(true);
        TestSupport.newProcess();
        grantAll();
        prefs().edit().putInt("CONF_STATUS", 3).putString("appStatus", "active").putString("redirectMsisdn", SERVICE)
                .putString("CF_REDIRECT_ENABLED", "**67*" + SERVICE + "#").commit();
        // Sent only after the preferences are committed and then idled, so whatever reacts to
        // phone-state changes already runs with the active configuration in place.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
    }

    /**
     * An empty number is how these tests fake an anonymous caller; idling after the state change
     * lets the app's listeners finish before any assertion.
     */
    private static void call(int state, String number) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state, number);
        idle();
    }

    /** Moves the clock in small steps, so that each frame (and the layout it holds up) comes. */
    private static void advance(long millis) {
        // Steps of 100 ms let each frame come in turn: advance(9000) runs 90 steps, and a value
        // that is not a multiple of 100 is rounded up, so 150 runs two steps, or 200 ms.
        for (long time = 0; time < millis; time += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static List<View> overlays() {
        // The banners are overlay windows added to the app's window manager, not views of an
        // activity, so they are counted through its Robolectric shadow.
        return ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private static boolean endTried() {
        // Removing the flag after reading it means a later true can only come from a new attempt,
        // which lets the auto-reject test expect false after an earlier true.
        boolean tried = prefs().getBoolean("CONF_DISCONNETING_CALL_EXCEPTION", false);
        prefs().edit().remove("CONF_DISCONNETING_CALL_EXCEPTION").commit();
        return tried;
    }

    /**
     * Rings anonymously, expects exactly one banner, taps its button and returns the phone to
     * idle, so every caller starts from the state right after a reject.
     */
    private static void rejectFromBanner() {
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(1, overlays().size());
        overlays().get(0).findViewById(R.id.button_alert_ok).performClick();
        call(TelephonyManager.CALL_STATE_IDLE, "");
    }

    @Test
    public void anonymousCallShowsTheBannerWhoseButtonRejectsIt() {
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(1, overlays().size());
        assertNotNull(overlays().get(0).findViewById(R.id.button_alert_ok));

        overlays().get(0).findViewById(R.id.button_alert_ok).performClick();
        // The tap both records the rejection in the CallManager singleton and tries to end the
        // call.
        assertTrue(CallManager.getInstance().isRejectedCall());
        assertTrue(endTried());
    }

    @Test
    public void autoRejectEndsTheCallAndInactiveOrUnconfiguredAppDoesNothing() {
        // With auto-reject on, the call is ended at once and no banner is added.
        prefs().edit().putBoolean("CONF_AUTO_REJECT", true).commit();
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertTrue(endTried());
        assertTrue(overlays().isEmpty());
        call(TelephonyManager.CALL_STATE_IDLE, "");

        // The final checks cover both the inactive phase and the CONF_STATUS 2 phase, since the
        // flag was cleared after the auto-reject phase and must still be false.
        prefs().edit().putBoolean("CONF_AUTO_REJECT", false).putString("appStatus", "inactive").commit();
        call(TelephonyManager.CALL_STATE_RINGING, "");
        call(TelephonyManager.CALL_STATE_IDLE, "");
        prefs().edit().putString("appStatus", "active").putInt("CONF_STATUS", 2).commit();
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertTrue(overlays().isEmpty());
        assertFalse(endTried());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void releaseAfterRejectShowsIdentifyingUntilToldNotTo() {
        // After the release the identifying overlay replaces the banner; it is still there at 9000
        // ms and gone by 11000 ms.
        rejectFromBanner();
        View identifying = overlays().get(0);
        assertNotNull(identifying.findViewById(R.id.checkbox_dont_show_again));
        advance(9000);
        assertEquals(1, overlays().size());
        advance(2000);
        assertTrue(overlays().isEmpty());

        rejectFromBanner();
        // One 100 ms step lets a frame lay out the overlay, so the OK button has a real size: its
        // visible rectangle must be as tall as the button, and the button at least its minimum
        // height.
        advance(100);
        View ok = overlays().get(0).findViewById(R.id.button_alert_ok);
        Rect shown = new Rect();
        assertTrue(ok.getGlobalVisibleRect(shown));
        assertEquals(ok.getHeight(), shown.height());
        assertTrue(ok.getHeight() >= ok.getMinimumHeight());
        ((CheckBox) overlays().get(0).findViewById(R.id.checkbox_dont_show_again)).setChecked(true);
        ok.performClick();
        assertTrue(prefs().getBoolean("CONF_IDENTIFYING_DONT_SHOW_AGAIN", false));
        assertTrue(overlays().isEmpty());

        rejectFromBanner();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void bannerTheDeviceRefusesIsNotRemovedLater() {
        WindowManager windows = app().getSystemService(WindowManager.class);
        // The proxy throws BadTokenException from addView and forwards every other method to the
        // real window manager; the wrapper hands it out only for WINDOW_SERVICE.
        WindowManager refusing = (WindowManager) Proxy.newProxyInstance(WindowManager.class.getClassLoader(),
                new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addView")) {
                        throw new WindowManager.BadTokenException("permission denied for window type 2038");
                    }
                    return method.invoke(windows, args);
                });
        Context noOverlay = new ContextWrapper(app()) {
            @Override
            public Object getSystemService(String name) {
                return Context.WINDOW_SERVICE.equals(name) ? refusing : super.getSystemService(name);
            }
        };
        // None of these calls may throw, and since the refused banner was never added, hiding it
        // must leave the real window manager with no views.
        CallManager.getInstance().showIncomingCall(noOverlay);
        CallManager.getInstance().showIdentifying(noOverlay);
        CallManager.getInstance().hideIncomingCall(noOverlay);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void answeringTheCallHidesTheBanner() {
        call(TelephonyManager.CALL_STATE_RINGING, "");
        assertEquals(1, overlays().size());
        // Going off-hook removes the banner that the ringing state added.
        call(TelephonyManager.CALL_STATE_OFFHOOK, "");
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void serviceCallVerifiesOnlyWhileConfiguring() {
        // With CONF_STATUS 3 the service's ring is ended without setting Conf2Activity.verified;
        // with CONF_STATUS 2 it sets verified, is ended too, and shows no banner.
        call(TelephonyManager.CALL_STATE_RINGING, SERVICE);
        assertFalse(Conf2Activity.verified);
        assertTrue(endTried());
        call(TelephonyManager.CALL_STATE_IDLE, SERVICE);

        prefs().edit().putInt("CONF_STATUS", 2).commit();
        call(TelephonyManager.CALL_STATE_RINGING, SERVICE);
        assertTrue(Conf2Activity.verified);
        assertTrue(endTried());
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void alertOpensTheFullScreenFormOnlyWithAForwardingCode() {
        // The alert starts IncomingCallActivity; building that activity from the started intent
        // and tapping OK tries to end the call and finishes the screen.
        CallManager.getInstance().alertIncomingCall(app());
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), intent.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
        screen.findViewById(R.id.button_alert_ok).performClick();
        assertTrue(endTried());
        assertTrue(screen.isFinishing());

        // Once CF_REDIRECT_ENABLED is cleared, the alert starts no activity.
        prefs().edit().putString("CF_REDIRECT_ENABLED", "").commit();
        CallManager.getInstance().alertIncomingCall(app());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
