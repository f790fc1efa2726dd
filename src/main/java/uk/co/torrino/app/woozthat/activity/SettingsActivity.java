/*
 * A settings screen with a single auto-reject checkbox stored under CONF_AUTO_REJECT in
 * app_settings, next to the shared sliding menu. The checkbox is set from the stored value, false
 * when absent, before its listener is attached, so loading the screen writes nothing. Every later
 * change is written at once, and Back opens MainActivity instead of the previous screen.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Menu;

public class SettingsActivity extends AppCompatActivity {

    private Menu mymenu;
    private CheckBox autoRejectChekbox;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mymenu = new Menu (this);
        mymenu.doSlidingMenu ();

        autoRejectChekbox = findViewById(R.id.autoRejectChekbox);

        prefs = getSharedPreferences("app_settings", MODE_PRIVATE);

        boolean autoRejectStatus = prefs.getBoolean("CONF_AUTO_REJECT", false);

        autoRejectChekbox.setChecked(autoRejectStatus);
        // commit writes synchronously on the UI thread, so the new value is stored before the
        // listener returns.
        autoRejectChekbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Log.d("MangoAdv", "onCheckedChanged ["+isChecked+"]");
            SharedPreferences.Editor editor = prefs.edit ();
            editor.putBoolean("CONF_AUTO_REJECT",isChecked);
            editor.commit ();
        });
    }

    public void toggleMenu (View view){
        mymenu.toggleMenu (view);
    }

    public void showInfo(View view)
    {
        new AboutActivity(this).show ();

    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d("MangoAdv", "On pause");
    }

    @Override
    public void onBackPressed () {
        Intent intent = new Intent (this, MainActivity.class);
        startActivity (intent);
        this.finish();
    }
}
