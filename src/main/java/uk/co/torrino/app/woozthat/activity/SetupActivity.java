/*
 * Shows the setup screen without a title bar, and its invio button opens PurchaseActivity and
 * finishes this one, so Back from the purchase screen does not return here.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.Constants;

public class SetupActivity extends AppCompatActivity implements Constants
{
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws an exception.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setup_layout);


        findViewById(R.id.invio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                intent = new Intent(SetupActivity.this, PurchaseActivity.class);
                startActivity(intent);
                SetupActivity.this.finish();


            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
