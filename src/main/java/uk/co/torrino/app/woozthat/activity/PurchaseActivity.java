/*
 * Shows the subscription offer and starts a purchase of one of two plans, then sends the user on
 * when the billing flow reports back. onCreate reads the plan names and the premium price from the
 * app_settings preferences and puts the price into the button texts. It also renders the
 * disclaimer as HTML in a WebView. A checkbox switches between trial and direct texts and picks
 * which plan the button hands to BillingManager. subFlowFinish handles the result of that flow.
 * isDestroyed, set in onDestroy, makes it ignore results that arrive after the screen is gone.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.billing.BillingManager;
import uk.co.torrino.app.woozthat.billing.GooglePlayResponse;
import uk.co.torrino.app.woozthat.utility.CustomWebViewClient;
import uk.co.torrino.app.woozthat.utility.Utility;

public class PurchaseActivity extends AppCompatActivity implements GooglePlayResponse {

    private CheckBox freeTrialCheck;
    private LinearLayout subscriptionButton;
    private TextView freeTrialText;
    private TextView subscriptionText;
    /**
     * The four label texts are built once in onCreate, and the checkbox listener only swaps
     * between them, so the price shown stays the one stored when the screen opened.
     */
    private String trialfreeText;
    private String standardTrialText;
    private String trialpremText;
    private String standardPremiumText;
    /**
     * plans is passed whole to BillingManager, while premiumPlan and freePlan choose the plan to
     * buy. Each falls back to its default when the preferences lack the key.
     */
    private String plans;
    private String premiumPlan;
    private String freePlan;
    /**
     * Stays false until onDestroy and is checked first in subFlowFinish.
     */
    private boolean isDestroyed;

    /**
     * Shown as HTML, so the two anchors render as links and the \n breaks collapse into ordinary
     * spaces.
     */
    final String DISCLAIMER = "Gli utenti potranno provare l’app gratuitamente mediante un periodo di prova. " +
                "Una volta scaduto, è previsto un abbonamento con rinnovo automatico settimanale. " +
                "L’abbonamento si rinnoverà ogni settimana, a meno che non venga disattivato almeno 24 ore prima della fine del periodo di abbonamento.\n" +
                "    Puoi gestire il tuo abbonamento e disattivare il rinnovo automatico dal tuo smartphone in qualsiasi momento tramite le Impostazioni dell’Account sul Google Play Store, continuerai a usufruire del servizio fino al termine dell’attuale periodo di abbonamento.\n" +
                "    Siamo costantemente impegnati nell’aumentare la sicurezza e la soddisfazione dei nostri clienti e lavoriamo continuamente al miglioramento della User Experience dell’app, ascoltando i loro bisogni. " +
                "Inviaci la tua recensione e aiutaci a creare la migliore app dello store!\n" +
                "    Procedendo dichiari di accettare i nostri  <a href=\"https://app.example/termsofservice.pdf\">Terms of Service</a> e  <a href=\"https://app.example/privacypolicy.pdf\">Privacy Policy</a>.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        // Mode 0 equals MODE_PRIVATE, so this is the same preferences file that subFlowFinish
        // reads and writes.
        SharedPreferences settings      = getSharedPreferences("app_settings",0);

        WebView tnc = (WebView) findViewById(R.id.disclaimer);
        tnc.getSettings().setDefaultFontSize(8);
        String str = DISCLAIMER;

        // Wraps the disclaimer in a page that declares the asset font, justifies the text and
        // colours it.
        String text1 = "<html><head>"
                + "<style type=\"text/css\">@font-face {font-family: MyFont;"
                + "src: url(\"file:///android_asset/font/montserrat.ttf\")}body {font-family: MyFont;text-align: justify;}</style>"
                + "<body><font color='#5E3190'>"
                + str
                + "</p></body></html>";
        tnc.setWebViewClient(new CustomWebViewClient());
        tnc.getSettings().setJavaScriptEnabled(true);
        tnc.loadDataWithBaseURL(null, text1, "text/html", "utf-8", null);

        freeTrialCheck = (CheckBox) findViewById(R.id.free_trial_checkbox);
        subscriptionButton = (LinearLayout) findViewById(R.id.subscription_button);
        freeTrialText = (TextView) findViewById(R.id.free_trial_text);
        subscriptionText = (TextView) findViewById(R.id.textViewSubscription);
        plans      = settings.getString("subscriptionPlans" , "free,premium");
        premiumPlan = settings.getString("premiumPlan" , "premium");
        freePlan = settings.getString("freePlan" , "free");

        // The price key is built from the premium plan name. With the default plan "premium" it
        // reads premium_PRICE, and if the key is missing the *price* placeholders are replaced
        // with no text.
        String price = settings.getString(premiumPlan+"_PRICE" ,"");

        standardTrialText = getString(R.string.free_trial);

        standardPremiumText = getString(R.string.direct_subscription).replace("*price*",price);
        trialfreeText = getString(R.string.free_trial_enabled).replace("*price*",price);
        trialpremText = getString(R.string.free_trial_subscription).replace("*price*",price);

        // Only the non-trial subscription text is set here. freeTrialText keeps its layout text
        // until the checkbox first changes.
        subscriptionText.setText(standardPremiumText);
        subscriptionText.setPaintFlags(subscriptionText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        freeTrialText.setPaintFlags(freeTrialText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // The lambdas below capture this reference and use it as the context for tracking and
        // billing.
        final PurchaseActivity activity = this;

        // Checked shows the trial wording on both labels, and unchecked restores the standard
        // wording.
        freeTrialCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                freeTrialText.setText(trialfreeText);
                subscriptionText.setText(trialpremText);
            } else {
                freeTrialText.setText(standardTrialText);
                subscriptionText.setText(standardPremiumText);
            }
        });

        // Each click creates a new BillingManager. With the box checked it asks for freePlan with
        // true, otherwise premiumPlan with false, and it logs a different tracking event first.
        subscriptionButton.setOnClickListener(view -> {
                    if (freeTrialCheck.isChecked()) {
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_add_to_cart", null);
                        new BillingManager(activity, activity, plans, activity, freePlan, true);
                    } else {
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_initiated_checkout", null);
                        new BillingManager(activity, activity, plans, activity, premiumPlan, false);
                    }

        });
    }

    @Override
    public void isGetStartedToshow(String startNow) {

    }

    /**
     * There are three outcomes. A null result logs and shows the error alert. "OK" in any letter
     * case marks the app active and opens the next screen. Any other string shows the alert with
     * the code appended, so code 7 gives the body text followed by 7.
     */
    @Override
    public void subFlowFinish(String flowEnd, int error) {
        Log.i("MangoAdv", "MainActivity subFlowFinish - response: " + flowEnd + " , Code:" + error);
        // Once onDestroy has run, a late result is only logged, and no screen or alert is started.
        if (isDestroyed) {
            Log.e("MangoAdv", "MainActivity finished after activity was destroyed");
            return;
        }
        if (flowEnd == null) {
            Log.e("MangoAdv", "MainActivity No subFlowFinish");
            AppsFlyerLib.getInstance().trackEvent(this, AFInAppEventType.LEVEL_ACHIEVED, null);
            Utility.showAlert(R.string.subscription_error_title,
                    getString(R.string.subscription_error_body), this, null);
        } else if (flowEnd.equalsIgnoreCase("OK")) {
            Intent intent;
            SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
            int status = preferences.getInt("CONF_STATUS", 0);
            // The subscription is active now, as SplashActivity stores it for an active one.
            preferences.edit().putString("appStatus", "active").commit();

            // status 3 means the configuration is already complete
            if (status == 3) {
                intent = new Intent(this, MainActivity.class);
            } else {
                // Any other status, including the default 0 when none is stored, starts
                // configuration at Conf1Activity.
                intent = new Intent(this, Conf1Activity.class);
            }
            startActivity(intent);
            // Finishing removes the purchase screen, so Back from the next screen does not return
            // to it.
            finish();
        } else {
            Log.e("MangoAdv", "MainActivity Utente NON abilitato all'apertura di questa activity");
            AppsFlyerLib.getInstance().trackEvent(this, AFInAppEventType.LEVEL_ACHIEVED, null);
            Utility.showAlert(R.string.subscription_error_title,
                    getString(R.string.subscription_error_body) + error, this, null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isDestroyed = true;
    }


}
