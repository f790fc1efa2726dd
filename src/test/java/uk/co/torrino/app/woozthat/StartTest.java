/*
 * Follows the app's start-up decisions from SplashActivity and from the paywall to the screen each
 * one opens next. PlayStoreStandIn sets what the store offers, what the user owns and whether a
 * purchase goes through. Preferences written along the way, namely appStatus, SKU and CONF_STATUS,
 * decide later starts. The store is reset after each test so offers and purchases do not carry
 * over.
 */
package uk.co.torrino.app.woozthat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.torrino.app.woozthat.TestSupport.grantAll;
import static uk.co.torrino.app.woozthat.TestSupport.idle;
import static uk.co.torrino.app.woozthat.TestSupport.next;
import static uk.co.torrino.app.woozthat.TestSupport.prefs;

import android.app.AlertDialog;
import android.widget.TextView;

import com.android.billingclient.api.PlayStoreStandIn;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.torrino.app.woozthat.activity.Conf1Activity;
import uk.co.torrino.app.woozthat.activity.MainActivity;
import uk.co.torrino.app.woozthat.activity.PermissionActivity;
import uk.co.torrino.app.woozthat.activity.PurchaseActivity;
import uk.co.torrino.app.woozthat.activity.SetupActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * SkuDetails JSON for the premium subscription, offered in the tests that buy.
     */
    private static final String PREMIUM = "{\"productId\":\"premium\",\"type\":\"subs\",\"price\":\"€2,99\",\"price_currency_code\":\"EUR\"}";

    @After
    public void emptyStore() {
        PlayStoreStandIn.reset();
    }

    /**
     * Idling lets the splash screen's checks finish; the result is the class of the next activity
     * started, or null if none.
     */
    private Class<?> start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        return next(splash);
    }

    /** The paywall, after the user taps its subscription button. */
    private static PurchaseActivity subscribe() {
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        purchase.findViewById(R.id.subscription_button).performClick();
        // Idling lets the billing flow finish before the caller looks at alerts or the next
        // activity.
        idle();
        return purchase;
    }

    @Test
    public void permissionMissingOpensPermissionScreenUntilAllAreGranted() {
        // Without permissions the start leads to PermissionActivity, which sends the user back to
        // SplashActivity once all are granted.
        assertEquals(PermissionActivity.class, start());

        grantAll();
        PermissionActivity permissions = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(SplashActivity.class, next(permissions));
    }

    @Test
    public void noSubscriptionOpensSetupThenPurchase() {
        grantAll();
        // With permissions but nothing owned, the start opens SetupActivity without setting
        // appStatus to active, and its invio button leads to PurchaseActivity.
        assertEquals(SetupActivity.class, start());
        assertNotEquals("active", prefs().getString("appStatus", ""));

        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        setup.findViewById(R.id.invio).performClick();
        assertEquals(PurchaseActivity.class, next(setup));
    }

    @Test
    public void ownedSubscriptionOpensTheAppConfiguredOrNot() throws Exception {
        grantAll();
        // An owned premium purchase sets appStatus to active and opens Conf1Activity, or
        // MainActivity once CONF_STATUS is 3.
        PlayStoreStandIn.own(new Purchase("{\"productId\":\"premium\",\"orderId\":\"GPA.1\"}", ""));
        assertEquals(Conf1Activity.class, start());
        assertEquals("active", prefs().getString("appStatus", ""));

        prefs().edit().putInt("CONF_STATUS", 3).commit();
        assertEquals(MainActivity.class, start());
    }

    @Test
    public void trialCheckboxSwitchesBothLabelsWithTheStoredPrice() {
        // The price comes from the stored premium_PRICE, not from the store; ticking the trial box
        // switches both labels and unticking restores them.
        prefs().edit().putString("premium_PRICE", "€2,99").commit();
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        TextView subscription = purchase.findViewById(R.id.textViewSubscription);
        TextView trial = purchase.findViewById(R.id.free_trial_text);
        assertEquals("Abbonati a €2,99 a settimana", subscription.getText().toString());

        purchase.findViewById(R.id.free_trial_checkbox).performClick();
        assertEquals("Prova gratuita attiva, poi €2,99 a settimana", trial.getText().toString());
        assertEquals("Inizia la prova gratuita, poi €2,99 a settimana", subscription.getText().toString());

        purchase.findViewById(R.id.free_trial_checkbox).performClick();
        assertEquals("Prova gratuita", trial.getText().toString());
        assertEquals("Abbonati a €2,99 a settimana", subscription.getText().toString());
    }

    @Test
    public void purchaseWithNoProductInTheStoreEndsInTheErrorAlert() {
        // With nothing offered, subscribing shows the error alert with code 0 and starts no
        // activity.
        PurchaseActivity purchase = subscribe();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Non è stato possibile completare l'abbonamento. Codice errore: 0",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, next(purchase));
    }

    @Test
    public void completedPurchaseOpensConfigurationWhenNotConfigured() throws Exception {
        // With premium offered and setBuyer(true) the purchase completes, SKU becomes premium, and
        // Conf1Activity opens because CONF_STATUS is unset.
        PlayStoreStandIn.offer(new SkuDetails(PREMIUM));
        PlayStoreStandIn.setBuyer(true);
        PurchaseActivity purchase = subscribe();
        assertEquals(Conf1Activity.class, next(purchase));
        assertEquals("premium", prefs().getString("SKU", ""));
    }

    @Test
    public void configuredUserWhoseSubscriptionLapsedBuysAndIsActiveAtHome() throws Exception {
        // A configured user who owns nothing is sent to SetupActivity with appStatus inactive even
        // though the product is on offer; buying then opens MainActivity and sets appStatus
        // active.
        grantAll();
        prefs().edit().putInt("CONF_STATUS", 3).commit();
        PlayStoreStandIn.offer(new SkuDetails(PREMIUM));
        assertEquals(SetupActivity.class, start());
        assertEquals("inactive", prefs().getString("appStatus", ""));

        PlayStoreStandIn.setBuyer(true);
        PurchaseActivity purchase = subscribe();
        assertEquals(MainActivity.class, next(purchase));
        assertEquals("active", prefs().getString("appStatus", ""));
    }
}
