/*
 * Feeds FCM messages and token changes to the app's FcmBroadcastReceiver, built as a service by
 * Robolectric, and checks what ends up in preferences, in the notification manager and on the
 * backend. Each test starts a backend from TestSupport and stops it afterwards. Requests the app
 * sends can therefore be read back from backend.received in the order they arrived.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.torrino.app.woozthat.TestSupport.app;
import static uk.co.torrino.app.woozthat.TestSupport.grantAll;
import static uk.co.torrino.app.woozthat.TestSupport.idleUntil;
import static uk.co.torrino.app.woozthat.TestSupport.prefs;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import backend.ServiceBackend;
import uk.co.torrino.app.woozthat.push.FcmBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ServiceBackend backend;
    private FcmBroadcastReceiver service;

    @Before
    public void pushService() throws Exception {
        backend = TestSupport.backend(null);
        service = Robolectric.buildService(FcmBroadcastReceiver.class).create().get();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Takes alternating keys and values, all strings; an odd count fails with
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private void receive(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    private static List<Notification> notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void infoMessageIsStoredAndNotifiedOpeningTheApp() {
        // An info message stores the payload and sets NOTIFICA, then posts a notification titled
        // WoozThat whose tap opens SplashActivity.
        receive("info", "1", "payload", "Nuova funzione");
        assertTrue(prefs().getBoolean("NOTIFICA", false));
        assertEquals("Nuova funzione", prefs().getString("NOTIFICA_MESSAGGIO", ""));
        Notification notification = notifications().get(0);
        assertEquals("WoozThat", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuova funzione", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void onlyActionOneIsNotified() {
        // Neither action 2 nor action 1 without the mt, mid and dt fields posts anything; only
        // action 1 with those fields does, showing the payload as its text.
        receive("payload", "Altro", "action", "2", "mt", "1", "mid", "7", "dt", "x");
        receive("payload", "Senza campi", "action", "1");
        assertTrue(notifications().isEmpty());

        receive("payload", "Chiamata identificata", "action", "1", "mt", "1", "mid", "8", "dt", "x");
        assertEquals(1, notifications().size());
        assertEquals("Chiamata identificata", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void newTokenIsStoredAndSentWithTheOldOne() throws Exception {
        // The account is registered with token-1 straight on the backend first, so the app's token
        // update is the second recorded request, read at index 1.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.url("add_account.php")))
                .POST(HttpRequest.BodyPublishers.ofString("{\"status\":\"new\",\"msisdn\":\"3331234567\",\"countryPrefix\":\"+39\",\"pushToken\":\"token-1\"}"))
                .build(), HttpResponse.BodyHandlers.ofString());
        // GCM_REGENERATION true marks a pending regeneration; the wait below ends when the app
        // clears it after sending the new token.
        prefs().edit().putString("GCM_REGISTRATION_ID", "token-1").putString("DEVICE_MSISDN", "3331234567")
                .putString("CONF_DEVICE_COUNTRY_PREFIX", "+39").putBoolean("GCM_REGENERATION", true).commit();

        service.onNewToken("token-2");
        idleUntil(() -> !prefs().getBoolean("GCM_REGENERATION", true), 10000);
        assertEquals("token-2", prefs().getString("GCM_REGISTRATION_ID", ""));
        // The new token is saved together with GCM_APP_VERSION 25.
        assertEquals(25, prefs().getInt("GCM_APP_VERSION", 0));
        String sent = backend.received.get(1);
        // The update names the old token as pushToken and carries the new one under status.
        assertTrue(sent.startsWith("update_token.php {\"pushToken\":\"token-1\""));
        assertTrue(sent.contains("\"status\":\"token-2\""));
    }

    @Test
    public void tokenNotDeliveredIsRegeneratedAtTheNextStart() {
        service.onNewToken("token-2");
        // The first token is not delivered here, and the app sets GCM_REGENERATION once that is
        // known, so waiting for the flag marks the end of that attempt.
        idleUntil(() -> prefs().getBoolean("GCM_REGENERATION", false), 10000);

        prefs().edit().putBoolean("GCM_REGENERATION", false).commit();
        // With no active network the flag is set during onNewToken itself, with no looper idling
        // needed.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        service.onNewToken("token-3");
        assertTrue(prefs().getBoolean("GCM_REGENERATION", false));
    }

    @Test
    public void registrationWithoutPlayServicesShowsTheirErrorDialog() {
        // With all permissions granted the splash screen tries to register; Play services are not
        // available here, so their error dialog shows and no registration id is stored.
        grantAll();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(prefs().contains("GCM_REGISTRATION_ID"));
    }
}
