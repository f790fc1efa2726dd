/*
 * Exercises the home screen and the full calls list on Robolectric, against a local ServiceBackend
 * that serves calls from a file. Each test starts a new process with all permissions, one contact
 * named for 3470000001, five calls in the file and the preferences of a finished configuration.
 * MainActivity is built through home(), which waits for the first load. The tests then check the
 * calls shown, refresh timing, the offline copy, one-off dialogs and the buttons.
 * ListCallsActivity reads the list that home() left in preferences.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.torrino.app.woozthat.TestSupport.app;
import static uk.co.torrino.app.woozthat.TestSupport.grantAll;
import static uk.co.torrino.app.woozthat.TestSupport.idle;
import static uk.co.torrino.app.woozthat.TestSupport.idleUntil;
import static uk.co.torrino.app.woozthat.TestSupport.next;
import static uk.co.torrino.app.woozthat.TestSupport.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import backend.ServiceBackend;
import uk.co.torrino.app.woozthat.activity.FaqActivity;
import uk.co.torrino.app.woozthat.activity.ListCallsActivity;
import uk.co.torrino.app.woozthat.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * The folder and the calls file in it are deleted after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ServiceBackend backend;

    @Before
    public void configuredPhoneWithForwardedCalls() throws Exception {
        TestSupport.newProcess();
        grantAll();
        FakeContacts.install().add("Mario Rossi", "3470000001");
        Path calls = folder.newFile("calls.txt").toPath();
        // Four lines are calls to 3331234567 from three numbers, and one is to another phone,
        // which the home screen must leave out.
        Files.write(calls, Arrays.asList(
                "3331234567;3470000001;2026-12-01 10:00:00",
                "3331234567;3470000002;2026-12-03 09:30:00",
                "3331234567;3470000001;2026-12-05 18:15:00",
                "3331234567;3470000003;2026-12-02 08:00:00",
                "3339999999;3470000009;2026-12-04 12:00:00"));
        backend = TestSupport.backend(calls);
        // Status 3 marks the phone configured, and a rate attempt stamped now keeps the rate
        // dialog shut in most tests.
        prefs().edit().putString("DEVICE_MSISDN", "3331234567").putString("CONF_DEVICE_COUNTRY_PREFIX", "+39")
                .putString("CONF_OPERATOR", "TIM").putInt("CONF_STATUS", 3)
                .putLong("APP_RATE_LAST_ATTEMPT", System.currentTimeMillis()).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Returns only after the wait layout is gone, which marks the end of the first load.
        idleUntil(() -> main.findViewById(R.id.waitLayout).getVisibility() == View.GONE, 10000);
        return main;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog has been shown since the last reset.
        return dialog == null ? null : text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private void offline() {
        // Marks the default network inactive, which the screen treats as being offline.
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
    }

    @Test
    public void homeShowsTheNewestThreeCallsUnderContactNamesAndCallsBack() {
        MainActivity main = home();
        assertEquals("+39 3331234567", text(main, R.id.mymsisdn));
        assertEquals("TIM", text(main, R.id.myoperator));
        assertEquals("4", text(main, R.id.totalCalls));
        LinearLayout rows = main.findViewById(R.id.layoutCalls);
        // The rows are the three newest calls, from 5, 3 and 2 December; the call of 1 December is
        // left out. The newest caller shows by contact name, the others by number.
        assertEquals(3, rows.getChildCount());
        assertEquals("Mario Rossi", text(rows.getChildAt(0), R.id.msisdn));
        assertEquals("3470000002", text(rows.getChildAt(1), R.id.msisdn));
        assertEquals("3470000003", text(rows.getChildAt(2), R.id.msisdn));
        // The reply is kept twice in preferences, as the offline copy and for the calls list
        // screen.
        assertTrue(prefs().getString("OFFLINE_CALL_DATA", "").contains("3470000003"));
        assertEquals(prefs().getString("OFFLINE_CALL_DATA", ""), prefs().getString("CONF_KEY_CALLS_LIST", ""));

        rows.getChildAt(1).performClick();
        // Tapping a row asks before calling back; confirming starts ACTION_CALL on that row's
        // number.
        assertEquals("Vuoi richiamare 3470000002?", latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3470000002", call.getDataString());
    }

    @Test
    public void numberWithNoCallsShowsTheEmptyListUntilARefreshBringsCalls() throws Exception {
        // updateInterval "0" lets the refresh below send at once; 3330000000 has no calls in the
        // file.
        prefs().edit().putString("DEVICE_MSISDN", "3330000000").putString("updateInterval", "0").commit();
        MainActivity main = home();
        assertEquals("0", text(main, R.id.totalCalls));
        assertEquals(View.GONE, main.findViewById(R.id.vediTutte).getVisibility());
        // With no calls the list holds one row with the welcome text, and the "see all" button is
        // hidden.
        assertEquals("Benvenuto! Nessuna chiamata anonima identificata.",
                ((TextView) ((LinearLayout) main.findViewById(R.id.layoutCalls)).getChildAt(0)).getText().toString());

        // A POST to the backend's call path adds a call for this phone, which the refresh then
        // fetches.
        HttpURLConnection forward = (HttpURLConnection) new URL(backend.url("call")).openConnection();
        forward.setDoOutput(true);
        forward.getOutputStream().write("{\"msisdn\":\"3330000000\",\"calling_number\":\"3470000005\",\"call_date\":\"2026-12-06 21:40:00\"}"
                .getBytes(StandardCharsets.UTF_8));
        assertEquals(200, forward.getResponseCode());
        main.onRefresh();
        idleUntil(() -> !main.swipeLayout.isRefreshing(), 10000);
        assertEquals("1", text(main, R.id.totalCalls));
        // The new row shows the call's time, 21:40:00.
        assertEquals("21:40:00", text(((LinearLayout) main.findViewById(R.id.layoutCalls)).getChildAt(0), R.id.ora));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vediTutte).getVisibility());

        prefs().edit().putString("DEVICE_MSISDN", "3330000001").commit();
        main.onRefresh();
        idleUntil(() -> !main.swipeLayout.isRefreshing(), 10000);
        // A refresh for a phone with no calls leaves one row, not the previous row plus a new one,
        // so the list is rebuilt each time.
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.layoutCalls)).getChildCount());
    }

    @Test
    public void failedRequestEndsTheWait() {
        // Points the data request at a path the backend does not serve; the only check is home()'s
        // wait, so the wait must end after the error.
        prefs().edit().putString("urlSubscriptionData", backend.url("missing.php")).commit();
        home();
    }

    @Test
    public void refreshWithinTheIntervalSendsNothing() throws Exception {
        // 1000 ms: a refresh within a second of the load sends nothing and stops the spinner at
        // once, while one after 1.1 s sends exactly one request.
        prefs().edit().putString("updateInterval", "1000").commit();
        MainActivity main = home();
        int sent = backend.received.size();

        main.onRefresh();
        idle();
        assertEquals(sent, backend.received.size());
        assertFalse(main.swipeLayout.isRefreshing());

        Thread.sleep(1100);
        main.onRefresh();
        idleUntil(() -> !main.swipeLayout.isRefreshing(), 10000);
        assertEquals(sent + 1, backend.received.size());
    }

    @Test
    public void offlineShowsTheStoredListAndRefreshAlerts() {
        home();
        int sent = backend.received.size();
        offline();
        // Built offline after a first online load, the screen shows the four stored calls and
        // sends no request.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("4", text(main, R.id.totalCalls));
        assertEquals(sent, backend.received.size());

        main.onRefresh();
        // A refresh while offline shows the offline alert instead.
        assertEquals(main.getString(R.string.main_offline_message), latestMessage());
    }

    @Test
    public void pushMessageShowsOnce() {
        prefs().edit().putBoolean("NOTIFICA", true).putString("NOTIFICA_MESSAGGIO", "Nuova funzione").commit();
        home();
        // The message shows on the first home screen only; after the reset no dialog comes back,
        // so showing it clears the flag.
        assertEquals("Nuova funzione", latestMessage());

        ShadowAlertDialog.reset();
        home();
        assertNull(latestMessage());
    }

    @Test
    public void ratePromptComesBackOnlyAfterThreeDays() {
        // One day is 86,400,000 ms. Two days since the last attempt shows nothing; four days shows
        // the rate dialog.
        long day = 24 * 60 * 60 * 1000L;
        prefs().edit().putLong("APP_RATE_LAST_ATTEMPT", System.currentTimeMillis() - 2 * day).commit();
        home();
        assertNull(latestMessage());

        prefs().edit().putLong("APP_RATE_LAST_ATTEMPT", System.currentTimeMillis() - 4 * day).commit();
        home();
        assertEquals(app().getString(R.string.rate_dialog_message), latestMessage());
    }

    @Test
    public void homeButtonsOpenTheirScreensAndHomeStays() {
        MainActivity main = home();
        main.findViewById(R.id.vediTutte).performClick();
        assertEquals(ListCallsActivity.class, next(main));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // Opening the list pauses home without finishing it, so going back returns to it.
        assertFalse(main.isFinishing());

        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing goes through a chooser wrapping ACTION_SEND, and the text ends with the package
        // name.
        assertEquals(main.getString(R.string.share_text) + main.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.faq).performClick();
        assertEquals(FaqActivity.class, next(main));
    }

    @Test
    public void callsListGroupsByNumberNewestFirst() {
        // home() runs first so the calls list is in preferences for the list screen.
        home();
        ListCallsActivity list = Robolectric.buildActivity(ListCallsActivity.class).setup().get();
        ExpandableListView view = list.findViewById(R.id.callsList);
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        // Three groups, one per calling number, ordered by newest call: 3470000001 (5 Dec),
        // 3470000002 (3 Dec), 3470000003 (2 Dec). The header shows the contact name with the call
        // count, plus the day and time of the newest call.
        assertEquals(3, adapter.getGroupCount());
        View first = adapter.getGroupView(0, false, null, view);
        assertEquals("Mario Rossi (2)", text(first, R.id.msisdn));
        assertTrue(text(first, R.id.giorno).startsWith("05 "));
        assertEquals("18:15:00", text(first, R.id.ora));
        assertEquals("Mario Rossi", text(adapter.getChildView(0, 0, false, null, view), R.id.msisdn));
        assertEquals("3470000002", text(adapter.getGroupView(1, false, null, view), R.id.msisdn));

        first.findViewById(R.id.indicator).performClick();
        assertTrue(view.isGroupExpanded(0));
        adapter.getGroupView(1, false, null, view).findViewById(R.id.indicator).performClick();
        assertTrue(view.isGroupExpanded(1));
        // Expanding a group through its indicator collapses the one that was open.
        assertFalse(view.isGroupExpanded(0));

        // A child row asks to call its number back, as the home rows do.
        adapter.getChildView(1, 0, true, null, view).performClick();
        assertEquals("Vuoi richiamare 3470000002?", latestMessage());
    }

    @Test
    public void callsListWithNothingStoredOpensEmpty() {
        ListCallsActivity list = Robolectric.buildActivity(ListCallsActivity.class).setup().get();
        // No home() ran, so nothing is stored and the list has no groups.
        assertEquals(0, ((ExpandableListView) list.findViewById(R.id.callsList)).getExpandableListAdapter().getGroupCount());
    }
}
