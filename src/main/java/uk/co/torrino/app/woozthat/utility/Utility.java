/*
 * Static helpers shared across screens: one app-wide progress dialog, connectivity and
 * overlay-permission checks, alert and confirmation dialogs, date formatting, and values read from
 * or written to the "app_settings" preferences. The progress dialog lives in a static field, so
 * showProcess and closeprocess act on the same instance and expect a live AppCompatActivity.
 * Constants supplies REQUIRED_PERMISSIONS for the permission check.
 */
package uk.co.torrino.app.woozthat.utility;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import uk.co.torrino.app.woozthat.R;

public class Utility implements Constants {

    /**
     * At most one progress dialog is tracked. Showing a new one first dismisses the old one.
     */
    public static ProgressDialog pd;

    public static void showProcess(Context context, int stringRes) {
        // The context must be an AppCompatActivity, or the casts here and in closeprocess throw
        // ClassCastException.
        closeprocess(context);
        pd = new ProgressDialog(context);
        String messageLoading = context.getResources().getString(stringRes);
        pd.setMessage(messageLoading);
        pd.setCancelable(false);
        // The dialog is not shown while the activity is finishing, but pd still holds it. The next
        // closeprocess from a live activity dismisses it.
        if (!((AppCompatActivity) context).isFinishing()) {
            if (pd != null) {
                pd.show();
            }
        }
    }

    public static void closeprocess(Context mContext) {
        // When the activity is finishing, nothing is dismissed and pd keeps its reference.
        if (!((AppCompatActivity) mContext).isFinishing()) {
            if (pd != null) {
                pd.dismiss();
                pd = null;
            }
        }
    }

    public static boolean networkConnectionAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                // The method returns true at the first network in the CONNECTED state, whatever
                // its type. A missing service or a null array counts as offline.
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        String state = info[i].toString();

                        Log.d("MangoAdv", "Internet connection info [" + info[i].getTypeName() + "] [" + info[i].getSubtypeName() + "] [" + state + "]");
                        return true;
                    }
                }
            }
        }

        Log.d("MangoAdv", "Internet connection not available");
        return false;
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 there is no runtime overlay permission, so the method answers true without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        }
        else {
            if (Settings.canDrawOverlays(context)) {
                return true;
            }
            // on API 23-26 the setting can be stale: probe by adding an overlay view
            try {
                WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (mgr == null) {
                    return false;
                }

                View viewToAdd = new View(context);
                // The probe is a 0x0 view that takes neither focus nor touches. Its window type is
                // APPLICATION_OVERLAY on API 26 and SYSTEM_ALERT on API 23 to 25.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);

                viewToAdd.setLayoutParams(params);
                mgr.addView(viewToAdd, params);
                // The view is removed at once. If addView throws for lack of permission, the catch
                // below returns false.
                mgr.removeView(viewToAdd);

                return true;

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static void showAlert(int titleStr,String messageStr, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(titleStr));
        builder.setMessage(messageStr);
        builder.setPositiveButton(context.getResources().getString(R.string.button_ok_text), listener);
        AlertDialog alert = builder.create();
        // The dialog is not cancelable, so back presses and outside taps are ignored and OK is the
        // only way to close it.
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Each showConfirm variant passes the same listener to both buttons. The listener must tell
     * them apart by its which argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static void showConfirm(String messageStr, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(messageStr);
        builder.setPositiveButton(context.getResources().getString(R.string.button_yes_text), listener);
        builder.setNegativeButton(context.getResources().getString(R.string.button_no_text), listener);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public static void showConfirm(int titleStr, String messageStr, Context context, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(titleStr));
        builder.setMessage(messageStr);
        builder.setPositiveButton(context.getResources().getString(R.string.button_yes_text), listener);
        builder.setNegativeButton(context.getResources().getString(R.string.button_no_text), listener);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * This variant works like the one above but takes the button labels from the caller instead of
     * string resources.
     */
    public static void showConfirm(int titleStr, String messageStr, Context context, String positive, String negative, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(titleStr));
        builder.setMessage(messageStr);
        builder.setPositiveButton(positive, listener);
        builder.setNegativeButton(negative, listener);
        AlertDialog alert = builder.create();
        alert.setCancelable(false);
        alert.show();
    }

    public static boolean isInstallFromUpdate(Context context) {

        final String CONF_KEY_CURRENT_VERSION_APP = "CONF_KEY_CURRENT_VERSION_APP";
        // This fixed version number is compared with the one last stored in preferences.
        int versionCode = 25;

        SharedPreferences preferences = context.getSharedPreferences("app_settings", 0);
        int currentCodeApiInPrefs = preferences.getInt(CONF_KEY_CURRENT_VERSION_APP, 0);

        // A stored 0 (absent, first run) stores 25 and returns false. A stored 24 stores 25 and
        // returns true once, so the next call sees 25 and returns false. A stored value of 25 or
        // more returns false without writing.
        if (currentCodeApiInPrefs != 0) {
            if (versionCode > currentCodeApiInPrefs) {
                preferences.edit().putInt(CONF_KEY_CURRENT_VERSION_APP, versionCode).apply();
                return true;
            }

        } else {
            preferences.edit().putInt(CONF_KEY_CURRENT_VERSION_APP, versionCode).apply();
        }

        return false;
    }


    public static boolean checkPermission(Context context) {
        boolean globalResult = true;
        // The result is true only when every permission in REQUIRED_PERMISSIONS is granted. An
        // empty array also gives true.
        for (String permission : REQUIRED_PERMISSIONS) {
            int result = ContextCompat.checkSelfPermission(context, permission);
            globalResult = globalResult && result == PackageManager.PERMISSION_GRANTED;
        }

        return globalResult;
    }

    public static String getCalendarFromDate(Date date) {
        // The date is formatted with the full month name, in the default locale and time zone. A
        // new formatter is built on each call.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM yyyy");
        return simpleDateFormat.format(date);
    }

    public static String getHourFromDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        return simpleDateFormat.format(date);
    }

    public static String getGCMRegistrationId(Context context) {
        SharedPreferences pref = context.getSharedPreferences("app_settings", 0);
        String regId = pref.getString("GCM_REGISTRATION_ID", "");
        // A missing, empty or whitespace-only id comes back as null.
        if (regId.trim().equals(""))
            return null;
        else
            return regId;
    }

    public static void rateApp(Context context) {

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getResources().getString(R.string.rate_base_url) + context.getPackageName()));

        // If no app handles the URL, this call throws and the rated flag below is not written.
        context.startActivity(i);

        SharedPreferences.Editor editor = context.getSharedPreferences("app_settings", 0).edit();
        editor.putBoolean("APP_RATE_DONE", true);
        // commit writes the flag synchronously, unlike the apply calls in isInstallFromUpdate.
        editor.commit();

    }
}
