/*
 * Shows the user the forwarding target number inside a verification message and lets them dial the
 * stored status-check code. The activity finishes whenever it is paused, except for the one pause
 * caused by its own call, so returning from the call resumes it. Back goes to MainActivity, and a
 * sliding menu is attached.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Menu;

public class ConfigurationActivity extends AppCompatActivity implements Constants, View.OnClickListener {

    private SharedPreferences prefs;
    private Menu mymenu;
    private boolean dialogClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.configuration_layout);

        dialogClicked = false;

        prefs = this.getSharedPreferences("app_settings",0);
        // Used in the message when no redirect number has been stored.
        final String DEFAULT_REDIRECT_MSISDN = "00390000000000";
        String redirectMsisdn = prefs.getString("redirectMsisdn", DEFAULT_REDIRECT_MSISDN);

        String verifyMessage = getResources().getString(R.string.settings_alert_verify_call_redirection_message);
        verifyMessage = verifyMessage.replace("%centrale%", redirectMsisdn);
        ((TextView)findViewById(R.id.configurazione_info)).setText(Html.fromHtml(verifyMessage));
        findViewById(R.id.button_prosegui).setOnClickListener(this);

        mymenu = new Menu(this);
        mymenu.doSlidingMenu();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_prosegui:
                // Marks that the coming pause comes from this activity's own call, so onPause
                // keeps the activity alive once.
                dialogClicked = true;
                String mmiCode = prefs.getString("CF_REDIRECT_STATUS", "");
                Log.d("AppLog", "Applying mmiCode [" + mmiCode + "]");
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.fromParts("tel", mmiCode, null));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                break;
        }

    }

    public void toggleMenu(View view){
        mymenu.toggleMenu(view);
    }

    public void showInfo(View view){
        AboutActivity about = new AboutActivity(this);
        about.show();
    }


    /**
     * The first pause after a button press only clears the flag; any other pause finishes the
     * activity, so leaving it any other way ends it.
     */
    public void onPause(){
        super.onPause();
        if(dialogClicked)
            dialogClicked = false;
        else
            finish();
    }

    /**
     * Opens MainActivity explicitly instead of returning to whatever was below this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(ConfigurationActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }


}
