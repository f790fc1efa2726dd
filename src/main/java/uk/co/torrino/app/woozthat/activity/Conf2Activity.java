/*
 * Registers the device with a subscription server and checks that the call-forwarding setup works,
 * moving the user to a success screen or back to the first step. onCreate dials the stored disable
 * code and starts GCMThread, which waits for a push registration id and posts a "new" request. Its
 * response stores the account id and starts RecallThread, which polls the static verified flag.
 * When that flag is seen, an "ok" request follows, and its response dials the enable code and
 * shows success. The three requests share httpTaskPostExecute, which tells them apart by task
 * name, and each failure counts toward the stored recall-attempt limit.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.SplashActivity;
import uk.co.torrino.app.woozthat.http.HttpTask;
import uk.co.torrino.app.woozthat.http.HttpTaskResponse;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Utility;

public class Conf2Activity extends AppCompatActivity implements
		Constants , HttpTaskResponse{

	/**
	 * Polled by RecallThread every 5 seconds; this class never sets it to true and only clears it
	 * after a successful wait, so a stale true from one wait cannot satisfy the next. Volatile so
	 * the worker thread sees writes made on other threads.
	 */
	public static volatile boolean verified = false;
	private SharedPreferences prefs;
	private Button button_recall;
	private TextView msg1,msg2,msg3,msg4;
	/**
	 * Read once in onCreate and used only by showError to fill the %msisdn% placeholder.
	 */
	private String msisdn;
	/**
	 * Replaced on each waitForRecall; the earlier thread is not stopped.
	 */
	private Thread threadRecallChecker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("AppLog", "onCreate()");
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or the window feature cannot be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf2_layout);
		// Runs first because showError and the click handler rely on button_recall and the msg
		// views it looks up.
		this.doButtonSubmit();

		prefs = this.getSharedPreferences(
				"app_settings", 0);
		msisdn = prefs.getString("DEVICE_MSISDN", "");

		// This progress dialog stays up until an error alert closes it or the success or account
		// response closes it.
		Utility.showProcess(this, R.string.conf1_process);

		//1° step compongo il codice CF_REDIRECT_DISABLED
		Intent callIntentDisabled = new Intent(Intent.ACTION_CALL);
		// ACTION_CALL places the call directly with this code, without handing it to the dialer
		// for confirmation; an unset key dials an empty number.
		String mmiCodeDisabled = prefs.getString("CF_REDIRECT_DISABLED", "");
		callIntentDisabled.setData(Uri.fromParts("tel",mmiCodeDisabled,null));
		callIntentDisabled.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(callIntentDisabled);

		//2° Step avvio i thread di attesa GCM
		waitForGCM(
				prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", ""),
				prefs.getString("DEVICE_MSISDN", ""),
				this,
				prefs.getString("redirectMsisdn", ""));
	}


	/**
	 * Reached only after the "new" response has stored the account id. When the launching intent
	 * carries CONF_RESUMED as true, the error panel and recall button are shown at once and no
	 * wait is started.
	 */
	public void startConf2(){
		Intent intent = getIntent();
		boolean conf_nested = intent.getBooleanExtra("CONF_RESUMED", false);

		if (!conf_nested){
			Utility.showProcess(this, R.string.conf2_process);
			waitForRecall();
		}else{
			showError();
		}
	}

	private void doButtonSubmit() {
		Log.v("AppLog", "doButtonSubmit()");
		button_recall = findViewById(R.id.button_recall);

		msg1 = findViewById(R.id.text_error_message_1);
		msg2 = findViewById(R.id.text_error_message_2);
		msg3 = findViewById(R.id.text_error_message_3);
		msg4 = findViewById(R.id.text_error_message_4);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				try {
					// The limit is stored as a string and defaults to 3. A parse failure lands in
					// the outer catch, which only logs, so the click then does nothing. Example:
					// with a limit of 3, after three counted failures prevAttempts is 3, and 3 >=
					// 3 takes the reset path.
					int recallAttempts = Integer.parseInt(prefs.getString("recallAttempts", "3"));
					int prevAttempts = prefs.getInt("CONF_RECALL_ATTEMPT", 0);
					if( prevAttempts >= recallAttempts ){
						// Clears every code and number gathered during setup and sets CONF_STATUS
						// back to 1. commit writes synchronously, so Conf1Activity starts with the
						// cleared values.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("CONF_RECALL_ATTEMPT", 0);
						editor.putString("CONF_CF_REDIRECT_ENABLED_PREFIX","");
						editor.putString("CONF_CF_REDIRECT_ENABLED_POSTFIX","");
						editor.putString("CF_REDIRECT_ENABLED","");
						editor.putString("CF_REDIRECT_DISABLED","");
						editor.putString("CF_REDIRECT_STATUS","");
						editor.putString("DEVICE_MSISDN","");
						editor.putString("CONF_DEVICE_COUNTRY_PREFIX","");
						editor.putInt("CONF_STATUS", 1);
						editor.commit();
						Intent i = new Intent(Conf2Activity.this, Conf1Activity.class);
						startActivity(i);
						finish();
					}else{
						Utility.showProcess(Conf2Activity.this, R.string.conf2_process);
						// Reads the same "app_settings" file through the view's context; this
						// local hides the field of the same name.
						SharedPreferences prefs = view.getContext().getSharedPreferences(
								"app_settings", 0);
						String registrationId = prefs.getString("GCM_REGISTRATION_ID", "");
						String msisdnText = prefs.getString("DEVICE_MSISDN", "");
						String msisdnPrefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
						String redirectMsisdn = prefs.getString("redirectMsisdn", "00390000000000");
						try {
							// The response comes back under HTTP_TASK_SUBSCRIPTION_RECALL, and
							// httpTaskPostExecute then starts a new recall wait 8 seconds later.
							sendDataRecall(registrationId, msisdnPrefix, msisdnText, prefs, redirectMsisdn);
						} catch (JSONException e) {
							e.printStackTrace();
							showAlert();
						}
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		};

		button_recall.setOnClickListener(listener);
	}

	private void waitForRecall(){
		threadRecallChecker = new RecallThread(this);
		threadRecallChecker.start();
	}

	/**
	 * Waits for the verified flag off the UI thread and, when it is seen, sends the "ok" request;
	 * on timeout it reports a failed attempt.
	 */
	private class RecallThread extends Thread{
		private Context context;

		public RecallThread(Context context){
			this.context = context;
		}

		public void run(){

			SharedPreferences prefs = context.getSharedPreferences(
					"app_settings", 0);

			// The loop runs one 5-second sleep per 5000 steps, rounding up. The default 30000
			// gives i = 0, 5000 … 25000, which is six checks over about 30 s, and 12000 gives
			// three checks over 15 s. Interrupts are swallowed, so an interrupt only shortens one
			// sleep.
			long timeout = Long.parseLong(prefs.getString("recallTimeout", "30000"));
			for(int i = 0; i < timeout;i+=5000){
				try {
					sleep(5000);
				} catch (InterruptedException e) {
				}
				if (verified){
					// Waits another 5 seconds after the flag is seen before sending the "ok"
					// request.
					try {
						sleep(5000);
					} catch (InterruptedException e) {
					}
					break;
				}
			}
			// Timeout path: showAlert counts this as a failed attempt and shows the recall button.
			if(!verified){
				showAlert();

				return;
			}
			verified=false;
			String registrationId = prefs.getString("GCM_REGISTRATION_ID", "");
			String msisdnText = prefs.getString("DEVICE_MSISDN", "");
			String msisdnPrefix = prefs.getString("CONF_DEVICE_COUNTRY_PREFIX", "");
			String redirectMsisdn = prefs.getString("redirectMsisdn", "00390000000000");
			try {
				sendDataOk(registrationId, msisdnPrefix, msisdnText, prefs, redirectMsisdn);
			} catch (JSONException e) {
				e.printStackTrace();
				showAlert();
			}
		}
	}

	/**
	 * Can be called from worker threads because all its work is posted to the UI thread.
	 * incAttempts runs before showError so the displayed count includes this failure.
	 */
	private void showAlert(){
		runOnUiThread(new Runnable() {
			public void run() {
				incAttempts();
				showError();
				Utility.closeprocess(Conf2Activity.this);
				Utility.showAlert(
						R.string.conf2_alert_send_title,
						getResources().getString(R.string.conf2_alert_send_message),
						Conf2Activity.this,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}
				);
			}
		});
	}

	/**
	 * Builds the same JSON body as sendData and sendDataRecall except for "status" and the task
	 * name; the task name is what routes the response in httpTaskPostExecute. The URL comes from
	 * prefs, with a built-in default.
	 */
	private void sendDataOk(String registrationId, String msisdnPrefix, String msisdnText, SharedPreferences prefs,
							String redirectMsisdn) throws JSONException{
		HttpTask task = new HttpTask(this,this, "POST", "HTTP_TASK_SUBSCRIPTION_OK");
		JSONObject jsondata = new JSONObject();
		jsondata.put("pushToken", registrationId);
		jsondata.put("msisdn", msisdnText);
		jsondata.put("countryPrefix", msisdnPrefix);
		jsondata.put("redirectMsisdn", redirectMsisdn);
		jsondata.put("status", "ok");
		jsondata.put("deviceType", "android");
		// Settings.Secure.ANDROID_ID identifies the device to the server.
		String deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toString();
		jsondata.put("deviceId", deviceId);
		jsondata.put("account_id",  prefs.getString("CONF_ACCOUNT_ID", ""));
		String senddata = jsondata.toString();
		task.setPostData(senddata);
		task.execute(prefs.getString("urlSubscriptionOk","https://api.service.example/html/hidnum/conf_account.php"));
	}

	private void sendDataRecall(String registrationId, String msisdnPrefix, String msisdnText, SharedPreferences prefs,
								String redirectMsisdn) throws JSONException{
		HttpTask task = new HttpTask(this,this, "POST", "HTTP_TASK_SUBSCRIPTION_RECALL");
		JSONObject jsondata = new JSONObject();
		jsondata.put("pushToken", registrationId);
		jsondata.put("msisdn", msisdnText);
		jsondata.put("countryPrefix", msisdnPrefix);
		jsondata.put("redirectMsisdn", redirectMsisdn);
		jsondata.put("status", "recall");
		jsondata.put("deviceType", "android");
		String deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toString();
		jsondata.put("deviceId", deviceId);
		jsondata.put("account_id",  prefs.getString("CONF_ACCOUNT_ID", ""));
		String senddata = jsondata.toString();
		task.setPostData(senddata);
		task.execute(prefs.getString("urlSubscriptionRecall","https://api.service.example/html/hidnum/add_account.php"));
	}

	@Override
	public void httpTaskPostExecute(String result, Context context, String name) {
		Log.d("AppLog", "checkResult() HTTP Response [" + result + "] name [ "+name+" ]");
		if (result != null){
			if(name.equals("HTTP_TASK_SUBSCRIPTION_NEW")){
				String account_id = "";
				try{
					// A reply that parses to something other than an object raises
					// ClassCastException, and one missing account_id raises JSONException; both
					// lead to showAlertFirstConf.
					Object json = new JSONTokener(result).nextValue();
					JSONObject jsonobj = (JSONObject) json;
					account_id = jsonobj.getString("account_id");
				}
				catch (JSONException | ClassCastException e) {
					e.printStackTrace();
					Log.e("AppLog", "httpTaskPostExecute() error [" + e.toString() + "]");
					showAlertFirstConf();
					return;
				}

				Utility.closeprocess(this);
				SharedPreferences prefs = this.getSharedPreferences(
						"app_settings", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("CONF_ACCOUNT_ID", account_id);
				// CONF_STATUS moves through three values: 1 when setup is reset, 2 once an account
				// id is stored, and 3 after the "ok" response.
				editor.putInt("CONF_STATUS", 2);
				editor.commit();
				startConf2();

			}
			else if (name.equals("HTTP_TASK_SUBSCRIPTION_OK")){
				//Applico il blocco

				SharedPreferences prefs = this.getSharedPreferences(
						"app_settings", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("CONF_STATUS", 3);
				editor.commit();

				// The enable code is dialed only after the server has accepted the "ok" request.
				String mmiCode = prefs.getString("CF_REDIRECT_ENABLED", "");
				Log.d("AppLog", "Applying mmiCode ["+ mmiCode +"]");
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.fromParts("tel",mmiCode,null));
				callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(callIntent);
				Utility.closeprocess(this);

				startApp();
			}
			else if(name.equals("HTTP_TASK_SUBSCRIPTION_RECALL")){
				// A Handler built without a Looper uses the Looper of the thread delivering this
				// callback. After 8 seconds it starts a fresh RecallThread.
				android.os.Handler mHandler = new android.os.Handler();
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						waitForRecall();
					}
				}, 8000);
			}
		}else{
			showAlert();
		}
	}

	/**
	 * Hides the setup and error views, shows the success layout with the zoom animation, and
	 * reports a completion event to AppsFlyer. After 8 seconds it opens SplashActivity and
	 * finishes this activity.
	 */
	public void startApp(){
		AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),
				"af_tutorial_completion", null);
		findViewById(R.id.messagelayout).setVisibility(View.GONE);
		button_recall.setVisibility(View.GONE);
		findViewById(R.id.configurazione).setVisibility(View.GONE);
		findViewById(R.id.configurazione_info).setVisibility(View.GONE);
		findViewById(R.id.successLayout).setVisibility(View.VISIBLE);
		Animation animFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
		ImageView fireworks  = findViewById(R.id.fireworks);
		fireworks.setVisibility(View.VISIBLE);
		fireworks.startAnimation(animFadeIn);

		android.os.Handler mHandler = new android.os.Handler();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent splashIntent = new Intent(Conf2Activity.this,
						SplashActivity.class);
				startActivity(splashIntent);
				finish();
			}
		}, 8000);
	}

	/**
	 * Used when the "new" response cannot be read as an account id. Dismissing the alert returns
	 * to Conf1Activity and finishes this one.
	 */
	private void showAlertFirstConf(){
		runOnUiThread(new Runnable() {
			public void run() {
				Utility.closeprocess(Conf2Activity.this);
				Utility.showAlert(
						R.string.conf1_alert_send_title,
						getResources().getString(R.string.conf1_alert_send_message),
						Conf2Activity.this,
						new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
										int which) {
						dialog.dismiss();
						Intent conf1 = new Intent(Conf2Activity.this, Conf1Activity.class);
						startActivity(conf1);
						finish();
					}
				}
				);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		return;
	}

	/**
	 * commit is synchronous, so showError, called right after, reads the new count.
	 */
	private void incAttempts(){

		int prevAttempts = prefs.getInt("CONF_RECALL_ATTEMPT", 0);
		prevAttempts += 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("CONF_RECALL_ATTEMPT", prevAttempts);
		editor.commit();
	}

	/**
	 * Shows one of two messages. Example with the default limit of 3: if prevAttempts is 1, msg2
	 * reads "<2_1 text> 1 <2_2 text> 3"; if prevAttempts is 3, msg1 and msg2 are hidden and msg3
	 * shows the number put in place of %msisdn%, along with msg4.
	 */
	private void showError(){
		findViewById(R.id.messagelayout).setVisibility(View.VISIBLE);
		findViewById(R.id.configurazione_info).setVisibility(View.GONE);
		button_recall.setVisibility(View.VISIBLE);

		int recallAttempts = Integer.parseInt(prefs.getString("recallAttempts", "3"));
		int prevAttempts = prefs.getInt("CONF_RECALL_ATTEMPT", 0);

		if(prevAttempts >= recallAttempts){

			msg1.setVisibility(View.GONE);
			msg2.setVisibility(View.GONE);

			String errorMessage = getString(R.string.conf2_error_message_3);
			errorMessage = errorMessage.replace("%msisdn%", msisdn);
			msg3.setText(errorMessage);
			msg3.setVisibility(View.VISIBLE);
			msg4.setVisibility(View.VISIBLE);
		}else{
			msg1.setVisibility(View.VISIBLE);
			msg2.setText(getResources().getText(R.string.conf2_error_message_2_1) + " "
					+ prevAttempts + " " + getResources().getText(R.string.conf2_error_message_2_2) + " "
					+ recallAttempts);
			msg2.setVisibility(View.VISIBLE);
			msg3.setVisibility(View.GONE);
			msg4.setVisibility(View.GONE);
		}
	}

	private void waitForGCM(final String msisdnPrefix, final String msisdnText, final Context context,String redirectMsisdn){
		Thread thread = new GCMThread(msisdnPrefix,msisdnText,context,redirectMsisdn);
		thread.start();
	}

	/**
	 * Waits for a push registration id and sends the "new" request with it.
	 */
	private class GCMThread extends Thread{

		private String msisdnText,msisdnPrefix,redirectMsisdn;
		private Context context;

		public GCMThread(final String msisdnPrefix, final String msisdnText, final Context context,String redirectMsisdn){
			this.msisdnText = msisdnText;
			this.msisdnPrefix = msisdnPrefix;
			this.context = context;
			this.redirectMsisdn = redirectMsisdn;
		}

		public void run(){
			String registrationId = Utility.getGCMRegistrationId(context);
			// The loop runs for i = 0 and i = 5000: at most two 5-second sleeps, rechecking after
			// each. The first read is overwritten after the first sleep, so even an id that is
			// already present is sent only after 5 seconds; still null after about 10 seconds
			// leads to showAlert.
			for(long i = 0; i < 10000; i+=5000){
				try {
					sleep(5000);
				} catch (InterruptedException e) {
				}
				registrationId = Utility.getGCMRegistrationId(context);
				if(registrationId != null){
					break;
				}
			}
			if(registrationId == null){
				Log.d("AppLog", "Conf1Error 1");
				showAlert();
			}else{
				try {
					sendData(registrationId, msisdnPrefix, msisdnText, redirectMsisdn);
				} catch (JSONException e) {
					e.printStackTrace();
					Log.d("AppLog", "Conf1Error 2");
					showAlert();
				}
			}
		}
	}

	/**
	 * Sends "status":"new". On a first run CONF_ACCOUNT_ID is usually unset, so account_id goes
	 * out as an empty string.
	 */
	private void sendData(final String registrationId, final  String msisdnPrefix, final String msisdnText,
						  final String redirectMsisdn) throws JSONException{
		HttpTask task = new HttpTask(this,this, "POST", "HTTP_TASK_SUBSCRIPTION_NEW");
		JSONObject jsondata = new JSONObject();
		jsondata.put("pushToken", registrationId);
		jsondata.put("msisdn", msisdnText);
		jsondata.put("countryPrefix", msisdnPrefix);
		jsondata.put("redirectMsisdn", redirectMsisdn);
		jsondata.put("status", "new");
		jsondata.put("deviceType", "android");
		String deviceId =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).toString();
		jsondata.put("deviceId", deviceId);
		jsondata.put("account_id", prefs.getString("CONF_ACCOUNT_ID", ""));
		String senddata = jsondata.toString();
		task.setPostData(senddata);
		task.execute(prefs.getString("urlSubscriptionNew","https://api.service.example/html/hidnum/add_account.php"));
	}
}
