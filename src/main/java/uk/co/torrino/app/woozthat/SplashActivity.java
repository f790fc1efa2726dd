/*
 * Routes the launch to the next screen. onCreate first checks the runtime permissions and the
 * overlay permission. If either is missing it opens PermissionActivity and stops, so push
 * registration and billing run only once both are granted. Otherwise it registers for push and
 * passes this activity to BillingManager as its GooglePlayResponse, along with the plan list kept
 * in the "app_settings" preferences. The answer comes back through isGetStartedToshow, which
 * stores "appStatus" and picks the screen, or through subFlowFinish, which only shows an alert.
 */
package uk.co.torrino.app.woozthat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import uk.co.torrino.app.woozthat.activity.Conf1Activity;
import uk.co.torrino.app.woozthat.activity.MainActivity;
import uk.co.torrino.app.woozthat.activity.PermissionActivity;
import uk.co.torrino.app.woozthat.activity.SetupActivity;
import uk.co.torrino.app.woozthat.billing.BillingManager;
import uk.co.torrino.app.woozthat.billing.GooglePlayResponse;
import uk.co.torrino.app.woozthat.push.FcmHandler;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Utility;

/**
 * Launcher. Asks for the permissions first, then registers for push and checks the subscription,
 * which decides the next screen.
 */
public class SplashActivity extends AppCompatActivity implements Constants, GooglePlayResponse {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to stay above the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_layout);

        if (!Utility.checkPermission(this) || !Utility.canDrawOverlays(this)) {
            startActivity(new Intent(this, PermissionActivity.class));
            // finish does not end this method; the return keeps push registration and billing from
            // starting for a screen that is closing.
            finish();
            return;
        }

        new FcmHandler().registerGCM(this);

        // Mode 0 is MODE_PRIVATE; with nothing stored the plan list is "free,premium".
        String plans = getSharedPreferences("app_settings", 0).getString("subscriptionPlans", "free,premium");
        new BillingManager(this, this, plans, this);
    }

    /**
     * "OK" means an active subscription: the app opens, configured or not. Anything else goes to
     * the setup screen, which leads to the purchase.
     */
    @Override
    public void isGetStartedToshow(String output) {
        SharedPreferences preferences = getSharedPreferences("app_settings", MODE_PRIVATE);
        boolean active = "OK".equals(output);
        // commit writes synchronously, so "appStatus" is saved before the next screen can read it.
        preferences.edit().putString("appStatus", active ? "active" : "inactive").commit();

        Intent intent;
        if (!active) {
            intent = new Intent(this, SetupActivity.class);
        } else if (preferences.getInt("CONF_STATUS", 0) == 3) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, Conf1Activity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void subFlowFinish(String output, int err_code) {
        // The error code is appended to the body text; output is ignored and the splash stays open
        // under the alert.
        Utility.showAlert(R.string.subscription_error_title,
                getString(R.string.subscription_error_body) + err_code, this, null);
    }
}
