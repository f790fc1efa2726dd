/*
 * Shows the home screen of recent calls fetched from a server, with swipe-to-refresh, sharing, FAQ
 * and a sliding menu. onCreate either renders the cached call JSON when offline or posts the
 * device's details through sendData. HttpTask hands the reply to httpTaskPostExecute, which parses
 * it, fills at most three rows and caches the result for the next offline start. Most state lives
 * in the "app_settings" preferences, which several methods reopen by name. onRefresh repeats the
 * request, throttled by the static lastUpdate and updateInterval, and onPause finishes the
 * activity unless a button opened another screen first.
 */
package uk.co.torrino.app.woozthat.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.http.HttpTask;
import uk.co.torrino.app.woozthat.http.HttpTaskResponse;
import uk.co.torrino.app.woozthat.utility.AddressBook;
import uk.co.torrino.app.woozthat.utility.CallsList;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Menu;
import uk.co.torrino.app.woozthat.utility.PojoCall;
import uk.co.torrino.app.woozthat.utility.Utility;

public class MainActivity extends AppCompatActivity
        implements Constants, HttpTaskResponse, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Sliding menu built in onCreate; toggleMenu delegates to it.
     */
    private Menu mymenu;
    /**
     * Opened in onCreate before any other method reads it; httpTaskPostExecute writes the received
     * calls through it.
     */
    private SharedPreferences prefs;
    /**
     * Set just before this screen starts another activity or a call, so onPause keeps the activity
     * alive for that one pause.
     */
    private boolean buttonClicked = false;
    public SwipeRefreshLayout swipeLayout;
    /**
     * Static, so every instance in the process shares it and it outlives this activity being
     * finished; it is set when a request is sent, not when its reply arrives.
     */
    private static Date lastUpdate;
    /**
     * Minimum gap in milliseconds between requests made by onRefresh. It is read only on the
     * online path of onCreate; on the offline path it stays 0.
     */
    private long updateInterval;
    /**
     * Latest parsed calls, sorted by PojoCall's natural order before the rows are built.
     */
    private List<PojoCall> calls;

    @Override
    public void onStop() {
        super.onStop();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Log.v("HidnumLog", "Enabling hardware acceleration");
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        setContentView(R.layout.main_layout_new);

        mymenu = new Menu(this);
        mymenu.doSlidingMenu();

        prefs = this.getSharedPreferences("app_settings", 0);
        this.checkNotification(prefs);

        // Must run before the offline branch below, because httpTaskPostExecute reads swipeLayout.
        this.doSwipeLayout();

        this.checkAppRate();
        String calls_list = prefs.getString("OFFLINE_CALL_DATA", "");

        // With no network and a cached list, the cached JSON goes straight to the response
        // handler, and the whole else branch is skipped, including the button listeners. An empty
        // or whitespace-only cache falls through to the online path even without a connection.
        if (!(Utility.networkConnectionAvailable(this)) && !(calls_list.trim().equals(""))) {
            this.httpTaskPostExecute(calls_list, this, "HTTP_TASK_SUBSCRIPTION_DATA");

        } else {
            this.showProcess();
            // Stored as a string; the default "30000" means 30 seconds between refreshes. A value
            // that is not a whole number makes parseLong throw out of onCreate.
            updateInterval = Long.parseLong(prefs.getString("updateInterval", "30000"));
            String pushRegistrationId = prefs.getString("GCM_REGISTRATION_ID", "");
            String telephoneNumber = prefs.getString("DEVICE_MSISDN", "");
            String prefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
            String operatorName = prefs.getString("CONF_OPERATOR", "");

            TextView myTelephone = findViewById(R.id.mymsisdn);
            myTelephone.setText(prefix + " " + telephoneNumber);

            TextView myOperator = findViewById(R.id.myoperator);
            myOperator.setText(operatorName);

            myOperator.setSelected(true);

            View vediTutte = this.findViewById(R.id.vediTutte);
            vediTutte.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    buttonClicked = true;
                    startActivity(new Intent(MainActivity.this, ListCallsActivity.class));
                }
            });

            String redirectMsisdn = prefs.getString("redirectMsisdn", "00390000000000");

            // A JSONException can only come from building the request body; the alert also hides
            // the wait overlay.
            try {
                this.sendData(pushRegistrationId, prefix, telephoneNumber, prefs, redirectMsisdn);
            } catch (JSONException e) {
                e.printStackTrace();
                this.showAlert(R.string.main_alert_send_title, R.string.main_alert_send_message);
            }

            View faq = this.findViewById(R.id.faq);

            faq.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClicked = true;
                    startActivity(new Intent(MainActivity.this, FaqActivity.class));
                }
            });

            View share = this.findViewById(R.id.share);

            share.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getResources().getString(R.string.share_subject));
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            getResources().getString(R.string.share_text) + getPackageName());
                    buttonClicked = true;
                    startActivity(Intent.createChooser(sendIntent, null));
                }
            });

            // Dials the stored MMI code once as a tel: URI. The flag is cleared before the call
            // starts, so a restart of this screen does not dial it again. buttonClicked keeps
            // onPause from finishing the activity while the dialler is in front.
            if (prefs.getBoolean("CONF_KEY_NEW_MMI_CODE", false)) {
                final String mmiCode = prefs.getString("CONF_KEY_NEW_CF_ON_BUSY", "");

                Log.d("HidnumLog", "Applying mmiCode [" + mmiCode + "]");
                buttonClicked = true;
                Intent cfIntent = new Intent(Intent.ACTION_CALL);
                cfIntent.setData(Uri.fromParts("tel", mmiCode, null));
                cfIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                prefs.edit().putBoolean("CONF_KEY_NEW_MMI_CODE", false).apply();

                MainActivity.this.startActivity(cfIntent);
            }
        }
    }

    /**
     * Shows the wait overlay; closeprocess hides it.
     */
    private void showProcess() {
        findViewById(R.id.waitLayout).setVisibility(View.VISIBLE);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called back by HttpTask, and also called directly by onCreate with cached data; only the
     * subscription-data action is handled. A null response just hides the wait overlay and stops
     * the refresh spinner.
     */
    @Override
    public void httpTaskPostExecute(String httpResponse, Context context, String actionType) {
        Log.d("HidnumLog", "checkResult() HTTP Response [" + httpResponse + "]");

        if (actionType.equals("HTTP_TASK_SUBSCRIPTION_DATA")) {

            if (httpResponse != null) {

                try {
                    // Every '=' becomes ':' before parsing. Cached text has none left, so running
                    // it again on the offline path changes nothing.
                    String callsJson = httpResponse.replace("=", ":");
                    // This is not the key onCreate reads for offline use; that copy goes to
                    // OFFLINE_CALL_DATA only after the rows render without error.
                    prefs.edit().putString("CONF_KEY_CALLS_LIST", callsJson).apply();

                    CallsList callsList = CallsList.deserialize(callsJson);
                    calls = callsList.getItem();
                    Collections.sort(calls);

                    TextView totale = findViewById(R.id.totalCalls);
                    totale.setText(String.valueOf(calls.size()));

                    Log.d("HidnumLog", "Height:" + findViewById(R.id.layout).getHeight());

                    // Get a reference to each element you want to fill in.
                    LinearLayout calls_list = findViewById(R.id.layoutCalls);
                    // Number of rows shown here, capped at three. For example, 5 calls give max 3
                    // and 2 calls give 2; with 0 calls the empty message is added and the loop is
                    // skipped.
                    int max = 0;
                    if (calls.size() > 0) {
                        findViewById(R.id.vediTutte).setVisibility(View.VISIBLE);
                        // Old rows are cleared in both branches, so a refresh replaces the rows
                        // rather than adding to them.
                        calls_list.removeAllViews();
                        max = calls.size() > 3 ? 3 : calls.size();

                    } else {
                        findViewById(R.id.vediTutte).setVisibility(View.GONE);
                        calls_list.removeAllViews();
                        doEmptyList(calls_list, context);
                    }

                    for (int i = 0; i < max; i++) {
                        final View convertView =
                                LayoutInflater.from(context).inflate(R.layout.group_call_adapter_home, null);
                        //Mi serve per le due TextView
                        Date call_date = calls.get(i).getCall_date();

                        TextView view_msisdn = convertView.findViewById(R.id.msisdn);
                        final String callingNumber = calls.get(i).getCalling_number();
                        // The row shows the contact name when the address book has a non-empty
                        // one, otherwise the raw number.
                        final String contactName = AddressBook.getContactName(callingNumber, this);
                        //Setto il nome se è...
                        if (contactName != null && !contactName.isEmpty()) { // caso cell in ingresso è inrubbrica
                            view_msisdn.setText(contactName);
                        } else {
                            view_msisdn.setText(callingNumber);
                        }

                        ((TextView) convertView.findViewById(R.id.giorno)).setText(Utility.getCalendarFromDate(call_date));

                        ((TextView) convertView.findViewById(R.id.ora)).setText(Utility.getHourFromDate(call_date));

                        // Tapping a row asks for confirmation with the richiama text, its %numero%
                        // placeholder replaced by the name or the number. Only the positive button
                        // places the call. This path does not set buttonClicked, so the pause the
                        // call causes finishes this activity.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                Log.d("HidnumLog", callingNumber + "," + contactName);
                                String m = getString(R.string.richiama);

                                m = (contactName != null && !contactName.isEmpty()) ? m.replace("%numero%", contactName) :
                                        m.replace("%numero%", callingNumber);

                                Utility.showConfirm(R.string.effettua_chiamata, m, MainActivity.this, (dialog, which) -> {
                                        try {
                                            if (which == DialogInterface.BUTTON_POSITIVE)
                                            {
                                                final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callingNumber));
                                                MainActivity.this.startActivity(intent);
                                            }
                                            else if (which == DialogInterface.BUTTON_NEGATIVE)
                                            {
                                                dialog.dismiss();
                                            }
                                        }
                                        catch(Exception e) {e.printStackTrace();}
                                });
                            }
                        });

                        calls_list.addView(convertView);
                    }

                    closeprocess();
                    if (swipeLayout.isRefreshing())
                        swipeLayout.setRefreshing(false);
                    // commit writes synchronously, so the offline copy is stored before the method
                    // returns.
                    SharedPreferences.Editor editor = this.getSharedPreferences("app_settings", 0).edit();
                    editor.putString("OFFLINE_CALL_DATA", callsJson);
                    editor.commit();
                } catch (Exception e) {
                    // Any parse or render failure stops the spinner and shows the send-error
                    // alert, which also hides the wait overlay. The earlier OFFLINE_CALL_DATA copy
                    // is left as it was.
                    Log.d("LOGTAG", "Data parsing error [" + e + "]");
                    e.printStackTrace();
                    if (swipeLayout.isRefreshing())
                        swipeLayout.setRefreshing(false);
                    this.showAlert(R.string.main_alert_send_title, R.string.main_alert_send_message);
                }
            } else {
                closeprocess();
                if (swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
            }
        }
    }

    private void closeprocess() {
        findViewById(R.id.waitLayout).setVisibility(View.GONE);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. It hides the wait overlay, then
     * shows an alert with the given string resources and a button that only dismisses it.
     */
    private void showAlert(final int title, final int message) {
        runOnUiThread(new Runnable() {
            public void run() {
                closeprocess();
                Utility.showAlert(title, getResources().getString(message), MainActivity.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }

    private void showAlertUpdate() {
        runOnUiThread(new Runnable() {
            public void run() {
                closeprocess();
                Utility.showAlert(R.string.main_alert_update_title, getResources().getString(R.string.main_alert_update_message), MainActivity.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
            }
        });

    }

    /**
     * Builds the JSON request body from the stored identity values plus the device's ANDROID_ID
     * and posts it asynchronously. The "HTTP_TASK_SUBSCRIPTION_DATA" tag routes the reply back to
     * httpTaskPostExecute. The target URL comes from preferences, with a built-in default.
     */
    private void sendData(String pushRegistrationId, String countryPrefix, String telephoneNumber,
                          final SharedPreferences prefs, final String redirectMsisdn) throws JSONException {
        HttpTask http = new HttpTask(this, this, "POST", "HTTP_TASK_SUBSCRIPTION_DATA");
        JSONObject json = new JSONObject();

        json.put("pushToken", pushRegistrationId);
        json.put("msisdn", telephoneNumber);
        json.put("countryPrefix", countryPrefix);
        json.put("redirectMsisdn", redirectMsisdn);
        json.put("status", "data");
        json.put("deviceType", "android");
        json.put("deviceId", Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID).toString());

        json.put("account_id", prefs.getString("CONF_ACCOUNT_ID", ""));

        http.setPostData(json.toString());

        http.execute(prefs.getString("urlSubscriptionData", "https://api.service.example/html/hidnum/list_call.php"));
        // Stamped at dispatch, so the onRefresh throttle counts from when the request left, even
        // if it later fails.
        lastUpdate = new Date();
    }

    /**
     * On the first run it only records the current time and returns, so no prompt appears on first
     * launch. Later it prompts when APP_RATE_DONE is false and more than three days have passed
     * since the stored attempt.
     */
    private void checkAppRate() {
        SharedPreferences prefs = this.getSharedPreferences("app_settings", 0);
        final Date now = new Date();

        if (!prefs.contains("APP_RATE_LAST_ATTEMPT")) {
            Log.v("HidnumLog", "App rate first time user");
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("APP_RATE_LAST_ATTEMPT", now.getTime());
            editor.commit();
            return;
        }

        boolean applyRateFlag = prefs.getBoolean("APP_RATE_DONE", false);
        // Three days is 1000*60*60*24*3 = 259,200,000 ms, which still fits in an int before being
        // added to the long.
        long lastAttempt = prefs.getLong("APP_RATE_LAST_ATTEMPT", 0);

        // Ask again at most every three days
        if (!applyRateFlag && now.getTime() > lastAttempt + (1000 * 60 * 60 * 24 * 3)) {
            String title = getString(R.string.rate_dialog_title);
            String message = getString(R.string.rate_dialog_message);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(getString(R.string.rate_dialog_positive_button),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Utility.rateApp(MainActivity.this);
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(getString(R.string.rate_dialog_negative_button),
                            new DialogInterface.OnClickListener() {
                                // Declining moves the stored attempt to the time this check ran,
                                // so the next prompt comes three days after that.
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences prefs = MainActivity.this.getSharedPreferences("app_settings", 0);
                                    prefs.edit()
                                            .putLong("APP_RATE_LAST_ATTEMPT", now.getTime())
                                            .apply();

                                    dialog.dismiss();
                                }
                            });

            // Not cancelable, so the dialog closes only through one of its two buttons.
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Shows a pending message once. The NOTIFICA flag is cleared and committed before the dialog
     * appears, so a later onCreate will not repeat it even if this dialog is never dismissed.
     */
    private void checkNotification(SharedPreferences prefs) {
        SharedPreferences.Editor editor = prefs.edit();

        if (prefs.getBoolean("NOTIFICA", false)) {
            String notifica = prefs.getString("NOTIFICA_MESSAGGIO", "");

            editor.putBoolean("NOTIFICA", false);
            editor.commit();

            AlertDialog d = new AlertDialog.Builder(this).create();
            d.setTitle(getString(R.string.app_name));
            d.setMessage(notifica);

            d.setCancelable(true);
            d.setButton(AlertDialog.BUTTON_NEUTRAL, "Chiudi", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    d.dismiss();
                }
            });
            d.show();
        }
    }

    /**
     * Must run before anything reads swipeLayout; it registers this activity as the refresh
     * listener.
     */
    private void doSwipeLayout() {
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.blue, R.color.violet, R.color.fuxia, R.color.pink);
    }

    /**
     * Offline, it shows a message and stops the spinner, leaving the shown data alone. Online, it
     * skips the request when the last send is too recent, otherwise it calls sendData;
     * httpTaskPostExecute then clears the spinner and the wait overlay.
     */
    @Override
    public void onRefresh() {
        Log.v("HidnumLog", "MAIN DEBUG ACT 1 refresh [" + swipeLayout.isRefreshing() + "]");

        if (!Utility.networkConnectionAvailable(this)) {
            Utility.showAlert(R.string.main_confirm_delete_title, getResources().getString(R.string.main_offline_message), this,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            if (swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(false);

            return;
        } else {
            swipeLayout.setRefreshing(true);
        }
        Log.v("HidnumLog", "MAIN DEBUG ACT 2");

        try {
            showProcess();
            Log.v("HidnumLog", "MAIN DEBUG ACT 3");

            final Date now = new Date();

            // A null lastUpdate means nothing has been sent in this process yet, so the request
            // always goes out. For example, with 30000 ms and a send at 10:00:00, a pull at
            // 10:00:20 gives a next update of 10:00:30, still after now, so it returns; a pull at
            // 10:00:31 sends.
            if (lastUpdate != null) {
                Date nextUpdate = new Date(lastUpdate.getTime() + updateInterval);

                if (nextUpdate.after(now)) {
                    if (swipeLayout.isRefreshing())
                        swipeLayout.setRefreshing(false);
                    closeprocess();
                    return;
                }
            }

            SharedPreferences prefs = this.getSharedPreferences("app_settings", 0);
            String pushRegistrationId = prefs.getString("GCM_REGISTRATION_ID", "");
            String telephoneNumber = prefs.getString("DEVICE_MSISDN", "");
            String prefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
            // Same default redirect number as onCreate, sent as redirectMsisdn.
            String sourceMsisdn = prefs.getString("redirectMsisdn", "00390000000000");

            this.sendData(pushRegistrationId, prefix, telephoneNumber, prefs, sourceMsisdn);

        } catch (Exception e) {
            // Any failure, including a JSONException from sendData, stops the spinner and shows
            // the send-error alert.
            e.printStackTrace();
            if (swipeLayout.isRefreshing())
                swipeLayout.setRefreshing(false);
            this.showAlert(R.string.main_alert_send_title, R.string.main_alert_send_message);
        }
    }

    /**
     * The welcome text comes before the empty message only the first time an empty list is shown.
     * The flag is cleared on that same call, so later empty lists show only the empty message.
     */
    private void doEmptyList(final LinearLayout list, Context context) {
        TextView content = new TextView(context);
        content.setGravity(Gravity.CENTER);

        boolean firstAccess;
        SharedPreferences prefs = this.getSharedPreferences("app_settings", 0);
        firstAccess = prefs.getBoolean("APP_FIRST_ACCESS", true);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("APP_FIRST_ACCESS", false);
        editor.commit();

        content.setText(firstAccess ? getString(R.string.main_call_list_welcome) + getString(R.string.main_call_list_empty) :
                getString(R.string.main_call_list_empty));
        content.setPadding(10, 10, 10, 10);
        content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        content.setTextColor(getResources().getColor(R.color.white));

        list.addView(content);
    }

    public void toggleMenu(View v) {
        mymenu.toggleMenu(v);
    }

    public void showInfo(View v) {
        AboutActivity dialog = new AboutActivity(this);
        dialog.show();
    }

    /**
     * The flag is reset here, so each button press excuses only one pause; after the user returns,
     * the next pause finishes the activity again.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("HidnumLog", "On pause");
        // Leaving the screen closes it, unless one of its own buttons opened another screen
        if (buttonClicked)
            buttonClicked = false;
        else finish();
    }

}
