/*
 * Keeps the user on a permission screen until the runtime permissions in REQUIRED_PERMISSIONS and
 * the draw-over-other-apps permission are both granted, then opens SplashActivity and finishes.
 * checkPermission runs on create and on each press of the invio button. It asks for the runtime
 * permissions first and sends the user to the overlay settings page only once those are granted.
 * Both result callbacks ignore the outcome and just make the button visible, so the user retries
 * by pressing it.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.SplashActivity;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Utility;

public class PermissionActivity extends AppCompatActivity implements Constants
{
    /**
     * Request codes passed with the two requests; neither callback below compares them.
     */
    private static final int ALL_PERMISSION_RESULT = 10987;
    private static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 12345;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.permissionctivity);
        checkPermission();

        findViewById(R.id.invio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPermission();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        findViewById(R.id.invio).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        findViewById(R.id.invio).setVisibility(View.VISIBLE);
    }

    public void checkPermission()
    {
        Log.d("HidnumLog", "Overlay Permission:" + Utility.canDrawOverlays(this));
        // Once both are granted, it moves on and finishes, so Back does not return to this screen.
        if (Utility.checkPermission(this) && Utility.canDrawOverlays(this))
        {
            startActivity(new Intent(PermissionActivity.this, SplashActivity.class));
            finish();
        }
        else if (!Utility.checkPermission(this))
        {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, ALL_PERMISSION_RESULT);
        }
        else
        {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
        }
    }
}
