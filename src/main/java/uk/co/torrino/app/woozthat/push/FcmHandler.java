/*
 * Checks that Google Play services are available and keeps the stored push registration id in
 * app_settings tied to the current app version code. registerGCM reads the saved id and gets an
 * empty one when it is missing, was saved under another version code, or GCM_REGENERATION is set.
 * In that case a background task stores it again with the current version. If regeneration is
 * pending, the task also posts the id with the stored device number, country prefix and account id
 * to the update-token URL, and httpTaskPostExecute clears the flag on any non-null reply.
 * registerGCM sets the activity, prefs and regid fields that the other methods read, so it must
 * run first.
 */
package uk.co.torrino.app.woozthat.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.torrino.app.woozthat.http.HttpTask;
import uk.co.torrino.app.woozthat.http.HttpTaskResponse;
import uk.co.torrino.app.woozthat.utility.Constants;

public class FcmHandler implements Constants, HttpTaskResponse {
    private String regid;
    private SharedPreferences prefs;
    private Activity activity = null;


    public FcmHandler() {
    }

    /**
     * Nothing more happens when Play services are unavailable; the check itself may show a dialog
     * or finish the activity.
     */
    public void registerGCM(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        if (checkPlayServices(activity)) {
            regid = getRegistrationId(activity);
            if (regid.isEmpty()) {
                Log.d("AppLog", "GCM Registration saved reg id [" + "]");
                // The id passed on is the one already stored, possibly empty, not a new token; the
                // task only stores it again and, if a regeneration is pending, sends it.
                registerInBackground(prefs.getString("GCM_REGISTRATION_ID", ""));
            } else {
                Log.d("AppLog", "GCM Registration saved reg id [" + regid + "]");
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-fixable error shows the
     * resolution dialog, any other error finishes the activity, and both of those cases return
     * false.
     */
    public boolean checkPlayServices(Activity activity) {

        // Request code the error dialog uses when it starts the resolution activity.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }


    private String getRegistrationId(Context context) {
        String registrationId = prefs.getString("GCM_REGISTRATION_ID", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // A version change or a pending regeneration yields an empty id, so the id is stored again
        // with the current version (and sent when regeneration is pending)
        int registeredVersion = prefs.getInt("GCM_APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // For example, an id stored under versionCode 5 while the app is now at 6 yields an empty
        // id, as does a missing GCM_APP_VERSION, which is read as Integer.MIN_VALUE.
        if (registeredVersion != currentVersion) {
            Log.d("AppLog", "GCM Registration APP version  registered [" + registeredVersion + "] current [" + currentVersion + "]");
            return "";
        } else if (prefs.getBoolean("GCM_REGENERATION", false))
            return "";

        return registrationId;
    }

    private void registerInBackground(final String registrationId) {
        new GCMRegistration().execute(registrationId);
    }

    /**
     * @param context Context
     * @param regid   String
     */
    private void storeRegistrationId(Context context, String regid) {
        // The id and the version code are written together with commit, which writes
        // synchronously, so a later getRegistrationId sees both values.
        final SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_REGISTRATION_ID", regid);
        editor.putInt("GCM_APP_VERSION", appVersion);
        editor.commit();
        Log.d("AppLog", "GCM Registration stored reg id [" + regid + "]");
    }


    /**
     * Returns the installed package's versionCode; a NameNotFoundException for the app's own
     * package is turned into an unchecked RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    /**
     * Runs on a background thread, writes the outer regid field and reads the outer prefs and
     * activity.
     */
    private class GCMRegistration extends AsyncTask<String, Void, Void> {

        String[] params;
        String msg;
        private boolean flagforresponse = true;


        @Override
        protected Void doInBackground(String... uri) {
            try {
                regid = uri[0];
                Log.d("AppLog", "GCM Registration  obtained reg id [" + regid + "]");
                msg = "GCMRegistration doInBackground Device registered, registration ID=" + regid;
                storeRegistrationId(activity, regid);

                // Only a pending regeneration sends the id to the server; otherwise the id is just
                // stored again.
                if (prefs.getBoolean("GCM_REGENERATION", false)) {
                    //Fcm token has been regenerated, so we need to notify the platform the new value
                    String msisdn = prefs.getString("DEVICE_MSISDN", "");
                    String countryprefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
                    String redirectmsisdn = prefs.getString("redirectMsisdn", "00390000000000");
                    // regid fills both the old and the new token arguments, so pushToken and
                    // status carry the same value.
                    sendData(regid, regid, countryprefix, msisdn, redirectmsisdn);

                }

            } catch (Exception e) {
                // Errors, including a JSONException from sendData, are only printed, so
                // GCM_REGENERATION stays set for the next registerGCM call.
                e.printStackTrace();
                msg = "Error :" + e.getMessage();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }


    /**
     * Builds the JSON body and starts a POST HttpTask named HTTP_TASK_SUBSCRIPTION_UPDATE_TOKEN
     * with this object as its delegate. The URL is read from urlSubscriptionUpdateToken, with a
     * built-in default.
     */
    private void sendData(String oldFcmToken, String newFcmToken, String countryPrefix, String msisdn, String redirectMsisdn) throws JSONException {

        HttpTask httpTask = new HttpTask(this, activity, HttpTask.POST, "HTTP_TASK_SUBSCRIPTION_UPDATE_TOKEN");
        JSONObject objPost = new JSONObject();


        objPost.put("pushToken", oldFcmToken);
        objPost.put("msisdn", msisdn);
        objPost.put("countryPrefix", countryPrefix);
        objPost.put("redirectMsisdn", redirectMsisdn);
        objPost.put("status", newFcmToken);
        objPost.put("deviceType", "android");
        objPost.put("deviceId", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID).toString());
        objPost.put("account_id", prefs.getString("CONF_ACCOUNT_ID", ""));

        httpTask.setPostData(objPost.toString());
        httpTask.execute(prefs.getString("urlSubscriptionUpdateToken", "https://api.service.example/html/hidnum/update_token.php"));
    }


    public void httpTaskPostExecute(String result, Context context, String name) {
        Log.d("AppLog", "checkResult() HTTP Response [" + result + "]");
        // Any non-null body counts as success whatever it contains; a null result leaves
        // GCM_REGENERATION set so the update is tried again later.
        if (result != null) {
            //reset control value
            Log.d("AppLog", "FcmHandler updated reg id");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("GCM_REGENERATION", false);
            editor.commit();
        } else {
            Log.e("AppLog", "FcmHandler unable to update reg id");
        }

    }
}
