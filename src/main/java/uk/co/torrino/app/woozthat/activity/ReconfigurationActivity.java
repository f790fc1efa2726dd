/*
 * Applies a stored MMI code by placing a call, and closes itself when the user leaves for any
 * other reason. A button press waits 1.5 seconds, reads CF_REDIRECT_ENABLED from app_settings and
 * starts ACTION_CALL with it as a tel: URI. buttonClicked links the two paths: it is set just
 * before the call screen takes over, so the next onPause keeps this activity alive once and clears
 * the flag.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Menu;

public class ReconfigurationActivity extends AppCompatActivity {

    private boolean buttonClicked;
    private Menu mymenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reconfiguration_layout);

        buttonClicked = false;

        findViewById(R.id.button_prosegui).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // onClick runs on the UI thread, so this Handler posts back to the main
                        // looper after 1500 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A screen left before the call starts dials nothing.
                                if (isFinishing()) return;
                                buttonClicked = true;
                                SharedPreferences settings = getSharedPreferences("app_settings", 0);
                                String  mmiCode = settings.getString("CF_REDIRECT_ENABLED","");
                                Log.d("MangoAdv", "Applying mmiCode ["+mmiCode+"]");
                                // ACTION_CALL dials without a confirmation screen and needs the
                                // CALL_PHONE permission.
                                Intent intent = new Intent(Intent.ACTION_CALL);
                                // fromParts encodes the code as the scheme-specific part, so a #
                                // in it is escaped instead of starting a fragment.
                                intent.setData(Uri.fromParts("tel", mmiCode, null));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }, 1500L);
                    }
                }
        );

        mymenu = new Menu(this);
        mymenu.doSlidingMenu();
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
        // A pause not caused by the call, such as leaving the app, finishes the screen.
        if (buttonClicked) {
            buttonClicked = false;
        } else {
            finish();
        }
    }


}
