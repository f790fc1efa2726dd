/*
 * Drives the two configuration screens on Robolectric. Each test starts from a new process with
 * every permission granted, an in-memory contacts provider and a local ServiceBackend whose
 * received list records the requests sent to it. The Conf1Activity tests set the network operator
 * and check the country prefix, the operator, the number check, and the forwarding codes and
 * service contact saved to preferences. The Conf2Activity tests start from the preferences a saved
 * Conf1 leaves and follow the verification call, its recalls and the way back to the first screen.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

import backend.ServiceBackend;
import uk.co.torrino.app.woozthat.activity.Conf1Activity;
import uk.co.torrino.app.woozthat.activity.Conf2Activity;

/**
 * DeviceSpinnerShadow makes spinner selections reach their listeners after layout, as on a device,
 * which the operator spinner assertions rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSpinnerShadow.class)
public class ConfigurationTest {

    /**
     * Number the codes and contact must carry for an Italian network, and also when the network is
     * missing or its country has no service of its own.
     */
    private static final String SERVICE = "00390212345678";
    private ServiceBackend backend;
    private FakeContacts contacts;

    @Before
    public void phoneOnTheNetwork() throws Exception {
        TestSupport.newProcess();
        grantAll();
        contacts = FakeContacts.install();
        // No calls file is passed; these tests look only at requests and replies about the
        // account.
        backend = TestSupport.backend(null);
    }

    @After
    public void stopBackend() {
        // Each test gets its own backend, stopped here so none outlives its test.
        backend.stop();
    }

    /**
     * The operator string is MCC followed by MNC: 228 is Switzerland and 222 Italy, and the
     * country gives the prefix shown.
     */
    private static void network(String operator) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setNetworkOperator(operator);
    }

    private static Conf1Activity conf1() {
        Conf1Activity conf1 = Robolectric.buildActivity(Conf1Activity.class).setup().get();
        // Runs the work posted to the main looper during create, start and resume before the test
        // reads the views.
        idle();
        return conf1;
    }

    private static void enterAndConfirm(Conf1Activity conf1, String number) {
        ((EditText) conf1.findViewById(R.id.input_phonenumber)).setText(number);
        conf1.findViewById(R.id.button_prosegui).performClick();
    }

    private static void answer(int button) {
        // Clicks a button of the newest dialog, then idles so anything its click posts has run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static String dialled(Intent intent) {
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        // The scheme-specific part is the dialled code or number, decoded from the tel: URI.
        return intent.getData().getSchemeSpecificPart();
    }

    @Test
    public void countryAndOperatorComeFromTheNetwork() {
        network("22802");
        Conf1Activity conf1 = conf1();
        assertEquals("+41", ((EditText) conf1.findViewById(R.id.text_phonenumberprefix)).getText().toString());
        assertEquals("Sunrise", ((Spinner) conf1.findViewById(R.id.spinner_operator)).getSelectedItem());

        network("22288");
        // Checked on a screen built after the change, for the Italian operator 22288.
        assertEquals("WindTre", ((Spinner) conf1().findViewById(R.id.spinner_operator)).getSelectedItem());
    }

    @Test
    public void numberMustHaveNineToElevenDigitsThenIsConfirmed() {
        network("22201");
        Conf1Activity conf1 = conf1();
        // Empty, eight digits, twelve digits and ten characters with a dash all fail with the same
        // alert, and none of them shows the save button.
        for (String wrong : Arrays.asList("", "33312345", "333123456789", "333-123456")) {
            enterAndConfirm(conf1, wrong);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(conf1.getString(R.string.conf1_alert_msisdn_message),
                    ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(View.GONE, conf1.findViewById(R.id.button_save).getVisibility());

        enterAndConfirm(conf1, "3331234567");
        // A negative answer on the confirmation keeps save hidden; the number stays in the field,
        // so the next tap asks again without retyping.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(View.GONE, conf1.findViewById(R.id.button_save).getVisibility());

        conf1.findViewById(R.id.button_prosegui).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, conf1.findViewById(R.id.button_save).getVisibility());
        // Confirming swaps the data entry layout for the confirmation layout.
        assertEquals(View.VISIBLE, conf1.findViewById(R.id.confirm_layout).getVisibility());
        assertEquals(View.GONE, conf1.findViewById(R.id.data_layout).getVisibility());
    }

    @Test
    public void saveStoresTheCodesAndTheServiceContact() {
        network("22210");
        Conf1Activity conf1 = conf1();
        enterAndConfirm(conf1, "3331234567");
        answer(DialogInterface.BUTTON_POSITIVE);
        conf1.findViewById(R.id.button_save).performClick();

        assertEquals(Conf2Activity.class, next(conf1));
        // 22210 is an Italian network, so the enable code is **67* plus the service number plus #,
        // with ##67# to disable and *#67# for status.
        assertEquals("**67*" + SERVICE + "#", prefs().getString("CF_REDIRECT_ENABLED", ""));
        assertEquals("##67#", prefs().getString("CF_REDIRECT_DISABLED", ""));
        assertEquals("*#67#", prefs().getString("CF_REDIRECT_STATUS", ""));
        assertEquals(SERVICE, prefs().getString("redirectMsisdn", ""));
        assertEquals("3331234567", prefs().getString("DEVICE_MSISDN", ""));
        assertEquals("+39", prefs().getString("CONF_DEVICE_COUNTRY_PREFIX", ""));
        assertEquals("Vodafone", prefs().getString("CONF_OPERATOR", ""));
        // After the first save the only contact is the service contact, with the service number in
        // its number slot.
        assertEquals(1, contacts.contacts.size());
        assertEquals(SERVICE, contacts.contacts.values().iterator().next()[1]);

        // Configured before in another country: its service contact gives way to the new one.
        long old = contacts.add(conf1.getString(R.string.app_name), "0041441234567");
        prefs().edit().putString("redirectMsisdn", "0041441234567").commit();
        Conf1Activity again = conf1();
        enterAndConfirm(again, "3331234567");
        answer(DialogInterface.BUTTON_POSITIVE);
        again.findViewById(R.id.button_save).performClick();
        assertFalse(contacts.contacts.containsKey(old));
        // Two remain: the service contact from the first save is not merged with the new one, and
        // only the old Swiss contact is removed.
        assertEquals(2, contacts.contacts.size());
    }

    @Test
    public void phoneOffTheNetworkOrAbroadSavesTheDefaultCountrysService() {
        // An empty operator is a phone off the network and 208 is France's country code; both fall
        // back to the Italian service.
        for (String operator : Arrays.asList("", "20801")) {
            // Cleared on each pass so the assertion sees this pass's save, not the previous one.
            prefs().edit().remove("CF_REDIRECT_ENABLED").commit();
            network(operator);
            Conf1Activity conf1 = conf1();
            enterAndConfirm(conf1, "3331234567");
            answer(DialogInterface.BUTTON_POSITIVE);
            conf1.findViewById(R.id.button_save).performClick();
            assertEquals("**67*" + SERVICE + "#", prefs().getString("CF_REDIRECT_ENABLED", ""));
        }
        // The first contact stored, from the first pass, holds the service number.
        assertEquals(SERVICE, contacts.contacts.values().iterator().next()[1]);
    }

    private void configured() {
        // Preferences as a confirmed Conf1 save leaves them, plus recallTimeout.
        prefs().edit().putString("DEVICE_MSISDN", "3331234567").putString("CONF_DEVICE_COUNTRY_PREFIX", "+39")
                .putString("redirectMsisdn", SERVICE).putString("CF_REDIRECT_ENABLED", "**67*" + SERVICE + "#")
                .putString("CF_REDIRECT_DISABLED", "##67#").putString("CF_REDIRECT_STATUS", "*#67#")
                .putString("recallTimeout", "5000").commit();
    }

    @Test
    public void verificationCallCompletesTheConfiguration() throws Exception {
        configured();
        Conf2Activity conf2 = Robolectric.buildActivity(Conf2Activity.class).setup().get();
        // On creation the screen first dials the disable code.
        assertEquals("##67#", dialled(shadowOf(conf2).getNextStartedActivity()));
        // A reply that holds no account asks to configure again.
        conf2.httpTaskPostExecute("[]", conf2, "HTTP_TASK_SUBSCRIPTION_NEW");
        idle();
        assertEquals(conf2.getString(R.string.conf1_alert_send_message),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        // The push token arrives while the screen waits for it.
        Thread.sleep(1000);
        // Writing the token into preferences is enough: the screen then sends the "new" request,
        // stores account id "1" from the reply and reaches status 2.
        prefs().edit().putString("GCM_REGISTRATION_ID", "token-1").commit();
        idleUntil(() -> prefs().getInt("CONF_STATUS", 0) == 2, 15000);
        assertEquals("1", prefs().getString("CONF_ACCOUNT_ID", ""));
        assertTrue(backend.received.get(0).contains("\"status\":\"new\""));

        // A phone-state broadcast and then a ringing state from the service number play the
        // verification call.
        app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        idle();
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING, SERVICE);
        // Status 3 comes with the conf_account.php request and is followed by dialling the enable
        // code.
        idleUntil(() -> prefs().getInt("CONF_STATUS", 0) == 3, 20000);
        assertTrue(backend.received.get(1).startsWith("conf_account.php {"));
        assertEquals("**67*" + SERVICE + "#", dialled(shadowOf(conf2).getNextStartedActivity()));
        assertEquals(View.VISIBLE, conf2.findViewById(R.id.successLayout).getVisibility());

        // Eight seconds of main-looper time pass before the success screen hands over to
        // SplashActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(SplashActivity.class, next(conf2));
    }

    @Test
    public void missingVerificationCallAllowsRecallsThenStartsOver() throws Exception {
        configured();
        // With recallAttempts "2" the counter reads "Tentativo 1 di 2" once the first wait ends
        // without a call.
        prefs().edit().putString("GCM_REGISTRATION_ID", "token-1").putString("recallAttempts", "2").commit();
        Conf2Activity conf2 = Robolectric.buildActivity(Conf2Activity.class).setup().get();
        // Consumes the disable-code dial made on creation.
        shadowOf(conf2).getNextStartedActivity();
        TextView attempts = conf2.findViewById(R.id.text_error_message_2);
        idleUntil(() -> conf2.findViewById(R.id.messagelayout).getVisibility() == View.VISIBLE, 20000);
        assertEquals("Tentativo 1 di 2", attempts.getText().toString());

        conf2.findViewById(R.id.button_recall).performClick();
        // The recall request is the second one the backend receives.
        idleUntil(() -> backend.received.size() == 2, 10000);
        assertTrue(backend.received.get(1).contains("\"status\":\"recall\""));
        TextView lastAttempt = conf2.findViewById(R.id.text_error_message_3);
        // The recall waits 8 s from the reply, which reaches the screen a moment after the request.
        idleUntil(() -> {
            // Each check moves the main looper's clock one second, so the delayed step runs soon
            // after the reply is posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return lastAttempt.getVisibility() == View.VISIBLE;
        }, 20000);
        // The last attempt names the device number stored as DEVICE_MSISDN.
        assertEquals("Non è stato possibile verificare il numero 3331234567.", lastAttempt.getText().toString());

        conf2.findViewById(R.id.button_recall).performClick();
        // A tap once the attempts are used up goes back to Conf1Activity.
        assertEquals(Conf1Activity.class, next(conf2));
        // Default "x" tells an empty stored code from a missing one: the code is kept but emptied,
        // and status drops to 1.
        assertEquals("", prefs().getString("CF_REDIRECT_ENABLED", "x"));
        assertEquals(1, prefs().getInt("CONF_STATUS", 0));
    }
}
