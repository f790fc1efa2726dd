/*
 * Handles a new push token passed in by the messaging service: it stores the token with the
 * current version code in app_settings, then posts the old and new tokens with the stored device
 * number, country prefix and account id to the update-token URL. When there is no network, the
 * background step throws, or the server call returns null, GCM_REGENERATION is set to true so that
 * FcmHandler sends the id again at startup, and a non-null reply clears it. startUpdateToken must
 * run first because it loads prefs, which all the other methods read.
 */
package uk.co.torrino.app.woozthat.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.torrino.app.woozthat.http.HttpTask;
import uk.co.torrino.app.woozthat.http.HttpTaskResponse;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Utility;

public class FcmInstanceIDService implements Constants, HttpTaskResponse {
    /**
     * Loaded by startUpdateToken and null until then.
     */
    SharedPreferences prefs;
    String newToken;
    private Context context = null;

    public FcmInstanceIDService(String token, Context context) {
        this.newToken = token;
        this.context = context;
    }

    public void startUpdateToken() {
        Log.d("AppLog", "FcmInstanceIDService onTokenRefresh()");

        prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // Without a connection nothing is stored or sent; only the regeneration flag is raised.
        if (!Utility.networkConnectionAvailable(context)) {
            Log.e("AppLog", "FcmInstanceIDService require internet connection");
            forceRegIdRegeneration();
        } else
            new GCMRegistration().execute(newToken);
    }

    /**
     * @param regid String
     */
    private void storeRegistrationId(String regid) {
        // The id and the version code are written together with commit, which matches what
        // FcmHandler checks on startup.
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCM_REGISTRATION_ID", regid);
        editor.putInt("GCM_APP_VERSION", appVersion);
        editor.commit();
        Log.d("AppLog", "FcmInstanceIDService stored reg id [" + regid + "]");
    }


    /**
     * Returns the installed package's versionCode; a NameNotFoundException is turned into an
     * unchecked RuntimeException.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("FcmInstanceIDService Could not get package name: " + e);
        }
    }

    /**
     * In the body, pushToken carries the previous token and status carries the new one; the URL
     * comes from urlSubscriptionUpdateToken, with a built-in default.
     */
    private void sendData(String oldFcmToken, String newFcmToken, String countryPrefix, String msisdn, String redirectMsisdn) throws JSONException {

        HttpTask httpTask = new HttpTask(this, context, HttpTask.POST, "HTTP_TASK_SUBSCRIPTION_UPDATE_TOKEN");
        JSONObject objPost = new JSONObject();


        objPost.put("pushToken", oldFcmToken);
        objPost.put("msisdn", msisdn);
        objPost.put("countryPrefix", countryPrefix);
        objPost.put("redirectMsisdn", redirectMsisdn);
        objPost.put("status", newFcmToken);
        objPost.put("deviceType", "android");
        objPost.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        objPost.put("account_id", prefs.getString("CONF_ACCOUNT_ID", ""));

        httpTask.setPostData(objPost.toString());
        httpTask.execute(prefs.getString("urlSubscriptionUpdateToken", "https://api.service.example/html/hidnum/update_token.php"));
    }

    public void httpTaskPostExecute(String result, Context context, String name) {
        Log.d("AppLog", "checkResult() HTTP Response [" + result + "]");
        // Any non-null body counts as success whatever it contains.
        if (result != null) {
            //reset control value
            Log.d("AppLog", "FcmInstanceIDService updated reg id");

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("GCM_REGENERATION", false);
            editor.commit();
        } else {
            Log.e("AppLog", "FcmInstanceIDService unable to update reg id");
            //the request has to be repeated as soon a possible in another execution
            forceRegIdRegeneration();
        }

    }

    /**
     * commit writes the flag synchronously, so it is saved before this method returns.
     */
    private void forceRegIdRegeneration() {
        Log.d("AppLog", "FcmInstanceIDService Fcm token regeneration will be forced at next startup");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("GCM_REGENERATION", true);
        editor.commit();
    }

    /**
     * Runs on a background thread and uses the outer prefs, which startUpdateToken has already
     * loaded.
     */
    private class GCMRegistration extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... uri) {
            try {
                String newToken = uri[0];
                // Read before storeRegistrationId overwrites it, so the server receives the
                // previous token, which is empty on a first registration.
                String oldToken = prefs.getString("GCM_REGISTRATION_ID", "");
                Log.d("AppLog", "FcmInstanceIDService Fcm Registration instanceID  reg id current [" + oldToken + "] new [" + newToken + "]");
                storeRegistrationId(newToken);

                String msisdn = prefs.getString("DEVICE_MSISDN", "");
                String countryprefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
                String redirectmsisdn = prefs.getString("redirectMsisdn", "00390000000000");
                sendData(oldToken, newToken, countryprefix, msisdn, redirectmsisdn);

            } catch (Exception e) {
                // A failure after storeRegistrationId leaves the new token stored, and the raised
                // flag makes FcmHandler send it again later.
                e.printStackTrace();
                Log.e("AppLog", "FcmInstanceIDService error [" + e.toString() + "]");
                forceRegIdRegeneration();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }

    }
}
