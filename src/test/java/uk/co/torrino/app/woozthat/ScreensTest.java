/*
 * Opens the app's screens one by one with Robolectric and checks what a user would see and reach.
 * It covers the side menu on MainActivity and where each row leads, the auto-reject checkbox, the
 * codes dialled to verify and reconfigure, the tutorial video, the FAQ page, the about dialog, the
 * disclaimer link and the layout LayoutManager builds for a wall item. Screens opened by a tap are
 * read from the shadow activity's queue of started activities, either directly or through
 * TestSupport.next.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.torrino.app.woozthat.TestSupport.app;
import static uk.co.torrino.app.woozthat.TestSupport.next;
import static uk.co.torrino.app.woozthat.TestSupport.prefs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;

import backend.ServiceBackend;
import uk.co.torrino.app.woozthat.activity.ConfigurationActivity;
import uk.co.torrino.app.woozthat.activity.FaqActivity;
import uk.co.torrino.app.woozthat.activity.LayoutManager;
import uk.co.torrino.app.woozthat.activity.ListCallsActivity;
import uk.co.torrino.app.woozthat.activity.MainActivity;
import uk.co.torrino.app.woozthat.activity.PurchaseActivity;
import uk.co.torrino.app.woozthat.activity.ReconfigurationActivity;
import uk.co.torrino.app.woozthat.activity.SettingsActivity;
import uk.co.torrino.app.woozthat.activity.TutorialActivity;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The header control with that label, as the user finds it. */
    private static View header(Activity activity, int label) {
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case; only
        // the first match is used, and none found throws IndexOutOfBoundsException.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling a second after the click lets posted steps and animations finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String dialled(Activity activity) {
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // getSchemeSpecificPart returns the decoded part after the scheme, so a code comes back
        // with its * and # as typed.
        return call.getData().getSchemeSpecificPart();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sideMenuSlidesTheHomeAsideClosesAndLeadsToEveryScreen() throws Exception {
        ServiceBackend backend = TestSupport.backend(null);
        prefs().edit().putInt("CONF_STATUS", 3).putLong("APP_RATE_LAST_ATTEMPT", System.currentTimeMillis()).commit();
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits up to 10 s for waitLayout to be gone, the point at which the home screen has
        // finished loading.
        TestSupport.idleUntil(() -> screen.findViewById(R.id.waitLayout).getVisibility() == View.GONE, 10000);
        View header = (View) header(screen, R.string.menu).getParent();
        int width = header.getWidth();
        int[] place = new int[2];
        header.getLocationInWindow(place);
        // The sample point is the header's top edge at its middle; in a NATIVE-graphics picture
        // that pixel must be the violet header color.
        place[0] += width / 2;
        assertEquals(screen.getColor(R.color.violet), TestSupport.picture(screen).getPixel(place[0], place[1]));

        View home = screen.findViewById(R.id.layout_home);
        assertFalse(home.isShown());
        // Opening the menu slides the header aside without shrinking it: its width is unchanged
        // and its left edge moves to width minus slidingmenu_offset, e.g. 1080 − 200 = 880.
        header(screen, R.string.menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.isShown());
        assertEquals(width, header.getWidth());
        header.getLocationInWindow(place);
        assertEquals(width - screen.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset), place[0]);
        tap(screen, R.id.close);
        assertFalse(home.isShown());
        header(screen, R.string.menu).performClick();

        // The two arrays are parallel: tapping rows[i] must start screens[i].
        int[] rows = {R.id.layout_home, R.id.layout_calls, R.id.layout_faq, R.id.layout_tutorial,
                R.id.submenu_setting_identificazione, R.id.submenu_setting_riconfigurazione, R.id.submenu_setting_verifica_configurazione};
        Class<?>[] screens = {MainActivity.class, ListCallsActivity.class, FaqActivity.class, TutorialActivity.class,
                SettingsActivity.class, ReconfigurationActivity.class, ConfigurationActivity.class};
        for (int i = 0; i < rows.length; i++) {
            tap(screen, rows[i]);
            assertEquals(screens[i], next(screen));
        }

        tap(screen, R.id.layout_share);
        // The share row starts an intent whose EXTRA_INTENT carries share_text followed by the
        // package name.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getString(R.string.share_text) + screen.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
        tap(screen, R.id.layout_rate);
        // The rate row opens rate_base_url plus the package name and records APP_RATE_DONE.
        assertEquals(screen.getString(R.string.rate_base_url) + screen.getPackageName(), shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(prefs().getBoolean("APP_RATE_DONE", false));

        // The settings submenu is hidden until layout_setting is tapped and hidden again after
        // slide is tapped.
        RelativeLayout submenu = screen.findViewById(R.id.subSettingLayout);
        assertEquals(View.GONE, submenu.getVisibility());
        tap(screen, R.id.layout_setting);
        assertEquals(View.VISIBLE, submenu.getVisibility());
        tap(screen, R.id.slide);
        assertEquals(View.GONE, submenu.getVisibility());
        backend.stop();
    }

    @Test
    public void settingsShowAndStoreTheAutoRejectChoice() {
        // The checkbox starts from the stored value, and each click writes the new state at once.
        prefs().edit().putBoolean("CONF_AUTO_REJECT", true).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox autoReject = settings.findViewById(R.id.autoRejectChekbox);
        assertTrue(autoReject.isChecked());
        autoReject.performClick();
        assertFalse(prefs().getBoolean("CONF_AUTO_REJECT", true));
        autoReject.performClick();
        assertTrue(prefs().getBoolean("CONF_AUTO_REJECT", false));
    }

    @Test
    public void verifyAndReconfigureDialTheStoredCodes() {
        prefs().edit().putString("redirectMsisdn", "00390212345678").putString("CF_REDIRECT_STATUS", "*#67#")
                .putString("CF_REDIRECT_ENABLED", "**67*00390212345678#").commit();
        ConfigurationActivity verify = Robolectric.buildActivity(ConfigurationActivity.class).setup().get();
        // Verify shows redirectMsisdn in its info text and dials CF_REDIRECT_STATUS.
        assertTrue(((TextView) verify.findViewById(R.id.configurazione_info)).getText().toString().contains("00390212345678"));
        verify.findViewById(R.id.button_prosegui).performClick();
        assertEquals("*#67#", dialled(verify));

        ReconfigurationActivity reconfigure = Robolectric.buildActivity(ReconfigurationActivity.class).setup().get();
        reconfigure.findViewById(R.id.button_prosegui).performClick();
        // Reconfigure dials CF_REDIRECT_ENABLED only after a delay: nothing is started by 1400 ms,
        // and the call has been started by 1600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(null, shadowOf(reconfigure).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("**67*00390212345678#", dialled(reconfigure));
    }

    @Test
    public void tutorialLoopsTheBundledVideoAndFaqLoadsItsPage() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        VideoView video = tutorial.findViewById(R.id.videoview);
        ShadowVideoView shadowVideo = shadowOf(video);
        // The video is the raw tutorial resource; once prepared, the player loops and playback
        // starts, and back leads to MainActivity.
        assertEquals("android.resource://" + tutorial.getPackageName() + "/" + R.raw.tutorial, shadowVideo.getVideoURIString());
        MediaPlayer player = new MediaPlayer();
        shadowVideo.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isLooping());
        assertEquals(ShadowVideoView.START, shadowVideo.getCurrentVideoState());
        tutorial.onBackPressed();
        assertEquals(MainActivity.class, next(tutorial));

        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView page = faq.findViewById(R.id.webview);
        assertEquals("https://service.example/faq-android-webview/", shadowOf(page).getLastLoadedUrl());
        // Finishing the page load hides the progress bar; back from the FAQ leads to MainActivity.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, faq.findViewById(R.id.ProgressBar).getVisibility());
        faq.onBackPressed();
        assertEquals(MainActivity.class, next(faq));
    }

    @Test
    public void infoOpensAboutWithVersionAndSite() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        header(screen, R.string.info).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about dialog shows the app name with its version, and the site.
        assertEquals("WoozThat 2.0.2", ((TextView) about.findViewById(R.id.text_about_app)).getText().toString());
        assertEquals("www.appsite.example", ((TextView) about.findViewById(R.id.text_about_company)).getText().toString());
    }

    @Test
    public void disclaimerLinkOpensInTheBrowser() {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        WebView disclaimer = purchase.findViewById(R.id.disclaimer);
        // True means the WebView does not load the link itself; an ACTION_VIEW intent for the same
        // URL is started instead.
        assertTrue(shadowOf(disclaimer).getWebViewClient().shouldOverrideUrlLoading(disclaimer, "https://app.example/termsofservice.pdf"));
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.example/termsofservice.pdf", browser.getDataString());
    }

    @Test
    public void wallItemHasTwoButtonsThreeTextsAndACheckbox() {
        LayoutManager layouts = new LayoutManager(app());
        Button delete = layouts.getButton();
        Button reply = layouts.getButton();
        CheckBox check = layouts.getCheckBox();
        // getWallItem nests the row in the first child of the wall: delete, reply, then a
        // RelativeLayout holding the texts with ids 3, 4 and 5 and the checkbox as its fourth
        // child.
        LinearLayout wall = layouts.getWallItem(layouts.getVLinearLayout(), layouts.getRelativeLayout(), 0,
                "Mario", "<b>Chiamate</b>", "2", delete, reply, check);
        LinearLayout item = (LinearLayout) ((LinearLayout) wall.getChildAt(0)).getChildAt(0);
        assertEquals(delete, item.getChildAt(0));
        assertEquals(reply, item.getChildAt(1));
        RelativeLayout texts = (RelativeLayout) item.getChildAt(2);
        assertEquals("Mario", ((TextView) texts.findViewById(3)).getText().toString());
        // The bold markup is rendered, not shown, so the text reads back as plain "Chiamate".
        assertEquals("Chiamate", ((TextView) texts.findViewById(4)).getText().toString());
        assertEquals("2", ((TextView) texts.findViewById(5)).getText().toString());
        assertEquals(check, texts.getChildAt(3));
    }
}
