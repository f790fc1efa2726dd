package uk.co.torrino.app.woozthat.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import uk.co.torrino.app.woozthat.R;

/**
 * Full-screen form of the incoming anonymous call banner: its button rejects the call so that
 * the service can identify it.
 */
public class IncomingCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_layout);

        findViewById(R.id.button_alert_ok).setOnClickListener(v -> {
            CallManager.getInstance().disconnectCall(this);
            finish();
        });
    }
}
