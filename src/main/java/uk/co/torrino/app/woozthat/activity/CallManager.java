/*
 * Drives an overlay shown while an anonymous call rings. alertIncomingCall opens
 * IncomingCallActivity only when a call-forwarding setting is stored, and showIncomingCall places
 * a banner over the dialer whose button ends the call through the telephony service, reached by
 * reflection. showIdentifying then swaps the banner content and starts a countdown that removes
 * it. hideIncomingCall removes the banner and also drops the singleton, so the next call starts
 * with fresh flags and a full timeout. The banner view is static, so methods check it for null
 * before using it, and the Handler binds to the thread that builds the instance.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.LightingColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.lang.reflect.Method;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.http.HttpTask;
import uk.co.torrino.app.woozthat.http.HttpTaskResponse;
import uk.co.torrino.app.woozthat.utility.Constants;

public class CallManager implements HttpTaskResponse , Constants{
    /**
     * Static, so it outlives the instance reset in hideIncomingCall. Null means no banner is
     * attached.
     */
    private static RelativeLayout bannerLayout;
    /**
     * Cleared by hideIncomingCall, so the next getInstance() builds a new object with reset
     * fields.
     */
    private static CallManager instance;
    private WindowManager.LayoutParams bannerParams;
    private WindowManager wm;

    private boolean isIdentifying;
    private ProgressBar pb;
    private boolean identified;
    /**
     * Countdown budget in milliseconds. Each tick subtracts 1000 and nothing restores it, so only
     * a new instance starts again at ten seconds.
     */
    int max_identifying_timeout = 10000;
    final Handler handler = new Handler();
    /**
     * Set when the user taps the identify button and read back through isRejectedCall(). It
     * returns to false only when a new instance is created.
     */
    private boolean isRejectedCall=false;

    /**
     * synchronized so that two threads arriving while instance is null cannot each create an
     * object.
     */
    public static synchronized CallManager getInstance(){
    	Log.d("MangoAdv", "getInstance() [" + instance + "]");
    	if ( instance == null ) instance = new CallManager();
    	return instance;
    }

    public void alertIncomingCall(Context context){
    	Log.d("MangoAdv", "alertIncomingCall()");
    	// Any non-empty stored CF_REDIRECT_ENABLED value counts as enabled. A missing or empty
    	// value skips both the toast and the activity.
    	SharedPreferences prefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    	String cf_redirect = prefs.getString("CF_REDIRECT_ENABLED", "");
        if ( cf_redirect != null && !cf_redirect.equals("")){
		    Toast.makeText(context, "Anonymous call received, reject to identify", Toast.LENGTH_LONG).show();
		    Intent in = new Intent(context, IncomingCallActivity.class);
			// NEW_TASK lets a non-Activity context start the screen, and EXCLUDE_FROM_RECENTS
			// keeps it out of the recent-apps list.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			in.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(in);
        }
    }

    public void showIncomingCall(Context context){
    	Log.d("MangoAdv", "showIncomingCall()");
        this.wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY.
        int overlayType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )  overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        // NOT_TOUCH_MODAL, so touches outside the banner still reach the dialer.
        this.bannerParams = new WindowManager.LayoutParams( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSPARENT);
        // The banner is full width and one fifth of the display height, placed its own height
        // below the top. On a 1920 px tall display it is 384 px high and starts at y = 384.
        this.bannerParams.height = displayHeight / 5;
        this.bannerParams.width = displayWidth;
        this.bannerParams.x = 0;
        this.bannerParams.y = this.bannerParams.height;
        // This replaces the TRANSPARENT format passed to the constructor with TRANSLUCENT.
        this.bannerParams.format = PixelFormat.TRANSLUCENT;
        this.bannerParams.gravity = Gravity.TOP;
        bannerLayout = new RelativeLayout(context);
            bannerLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            View intro_view = LayoutInflater.from(context).inflate(R.layout.alert_layout, bannerLayout, false);
            Button mAlertOk = intro_view.findViewById(R.id.button_alert_ok);
            mAlertOk.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Log.d("MangoAdv", "OnClick() IDENTIFY");
						// The flag is set before disconnecting, so it stays true even if ending
						// the call fails.
						isRejectedCall = true;
						CallManager.getInstance().disconnectCall(context);
                    }
                }
            );
            // Pulses the button between 100% and 110% around its bottom-right corner, with no
            // tint.
            doButton(mAlertOk, false, 1.1f);
            bannerLayout.addView(intro_view);
            try {
                // A refused overlay, for example without overlay permission, is logged and forgotten.
                this.wm.addView(bannerLayout, this.bannerParams);
            } catch (Exception e) {
                Log.e("MangoAdv", "Unable to add CustomView:" + e.toString());
                // Dropping the reference makes later show, identify and hide calls skip the
                // banner.
                bannerLayout = null;
            }

    }

    /**
     * Removes the banner only if one is attached, but always clears the singleton, even when there
     * is no banner.
     */
    public void hideIncomingCall(Context context){
    	Log.d("MangoAdv", "hideIncomingCall()");
    	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    	if ( bannerLayout != null){
	    	wm.removeView(bannerLayout);
			bannerLayout = null;
    	}
       	instance = null;
    }

    /**
     * Builds a service-manager object with ServiceManagerNative.asInterface, looks up the binder
     * registered as "phone", wraps it with the ITelephony stub's asInterface, and invokes endCall.
     * Any failure, such as a missing class or a denied call, is caught and recorded as a
     * preference flag instead.
     */
    public void disconnectCall(final Context context){
    	Log.d("MangoAdv", "disconnectCall()");
    	try {
            // Resolve ITelephony and ServiceManager classes via reflection
            Class<?> classTelephony = Class.forName("com.android.internal.telephony.ITelephony");
            // Takes the first public member class of ITelephony as the stub that provides
            // asInterface.
            Class<?> classTelephonyStub = classTelephony.getClasses()[0];
            Class<?> classManager = Class.forName("android.os.ServiceManager");
            Class<?> classManagerNative = Class.forName("android.os.ServiceManagerNative");

            // Get the method 'getService' from ServiceManager
            Method methodGetService = classManager.getMethod("getService",String.class);
            // Get ServiceManagerNative Binder
            Method methodASInterface = classManagerNative.getMethod("asInterface",IBinder.class);

            Binder tmpBinder = new Binder();
            // A local Binder with a null owner is passed to asInterface, and getService is invoked
            // on whatever object it returns.
            tmpBinder.attachInterface(null, "fake");
            Object serviceManagerNativeObject = methodASInterface.invoke(null,tmpBinder);
            IBinder retbinder = (IBinder) methodGetService.invoke(serviceManagerNativeObject, "phone");
            Method serviceMethod = classTelephonyStub.getMethod("asInterface", IBinder.class);
            Object telephonyObject  = serviceMethod.invoke(null, retbinder);
            Method endCall = classTelephony.getMethod("endCall");
            endCall.invoke(telephonyObject);
		} catch (Exception e) {
			SharedPreferences prefs = context.getSharedPreferences("app_settings",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			// The flag is only ever set here and is written asynchronously with apply(). It stays
			// true across later successful calls.
			editor.putBoolean("CONF_DISCONNETING_CALL_EXCEPTION", true);
			editor.apply();
			e.printStackTrace();
		}
    }


    /**
     * Works only while a banner is attached. It replaces the banner's content with the identifying
     * layout and starts the countdown. With no banner, nothing is shown and no countdown runs.
     */
    public void showIdentifying(Context context){
    	Log.d("MangoAdv", "showIdentifying()");
    	if ( bannerLayout != null ){
    		bannerLayout.removeAllViews();
            View intro_view = LayoutInflater.from(context).inflate(R.layout.identifying_layout, bannerLayout, false);
            Button mAlertOk = intro_view.findViewById(R.id.button_alert_ok);
            final CheckBox checkBox = intro_view.findViewById(R.id.checkbox_dont_show_again);
            mAlertOk.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                	Log.d("MangoAdv", "OnClick() OK");
                	Log.d("MangoAdv", "CheckBox isChecked [" + checkBox.isChecked() + "]");
                	// The preference is stored only when the box is ticked. commit() writes it
                	// synchronously before the banner is removed.
                	if (checkBox.isChecked()){
                		SharedPreferences prefs = v.getContext().getSharedPreferences("app_settings",Context.MODE_PRIVATE);
                		SharedPreferences.Editor editor = prefs.edit();
                		editor.putBoolean("CONF_IDENTIFYING_DONT_SHOW_AGAIN", true);
                		editor.commit();
                	}
                	// The countdown keeps running afterwards. Its next tick sees a null banner and
                	// calls hideIncomingCall again, which then removes nothing.
                	CallManager.getInstance().hideIncomingCall(context);
                }
            });
            doButton(mAlertOk, false, 1.1f);
            bannerLayout.addView(intro_view);
            startCounter(context);
    	}
    }

    public void hideProgressBar(){
    	Log.d("MangoAdv", "hideProgressBar()");
    	pb.clearAnimation();
    	pb.setVisibility(View.GONE);
    }

    /**
     * The first tick runs at once with val 10, and each later tick follows one second after the
     * one before. The tick at ten seconds reads val 0 and removes the banner. That is eleven ticks
     * in all, from 10 down to 0. If the banner disappears earlier, the next tick calls
     * hideIncomingCall straight away.
     */
    private void startCounter(final Context context) {
        Log.d("MangoAdv", "startCounter()");
        this.handler.postDelayed(new Runnable() {
            public void run() {
            	int val =  max_identifying_timeout/1000;
            	max_identifying_timeout-=1000;
                Log.v("MangoAdv","Identification countdown seconds ["+val+"] delay ["+max_identifying_timeout+"]");
                if ( val > 0 && bannerLayout != null){
                	handler.postDelayed(this, 1000);
                } else{
                	CallManager.getInstance().hideIncomingCall(context);
                }
            }
        }, 0);
    }

    public boolean isIdentifying(){
    	return this.isIdentifying;
    }

    /**
     * When setColor is true and the view has a background, the background is tinted with a
     * LightingColorFilter that uses the same value as multiplier and addend. The pulse starts
     * either way.
     */
    private void doButton(View btn, boolean setColor, float scaleBy) {
		Drawable btnBackground = btn.getBackground();
		if (btnBackground != null && setColor) {
			int color = 0x304591;
			btnBackground.setColorFilter(new LightingColorFilter(color, color));
		}
		initAnimation(btn, 1.0f, 1.0f, scaleBy);
	}

    /**
     * The pulse matches the about dialog's but with a configurable peak. With scaleBy 1.1 and both
     * pivots 1.0, the view grows from 100% to 110% toward the top left over 1.5 s, shrinks back,
     * and repeats.
     */
    private void initAnimation(final View btn, float pivotX, float pivotY, float scaleBy) {
		Log.v("MangoAdv", "initAnimation()");
		final ScaleAnimation out = new ScaleAnimation(1.0f, scaleBy, 1.0f, scaleBy, ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
		out.setDuration(1500);

		final ScaleAnimation in = new ScaleAnimation(scaleBy, 1.0f, scaleBy, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, pivotX, ScaleAnimation.RELATIVE_TO_SELF, pivotY);
		in.setDuration(1500);

		out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				btn.startAnimation(in);
			}
		});
		in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				btn.startAnimation(out);
			}
		});
		btn.startAnimation(out);
	}

    private void checkResult(Context context){
    	SharedPreferences prefs = context.getSharedPreferences("app_settings",Context.MODE_PRIVATE);
    	String msisdn = prefs.getString("DEVICE_MSISDN", "");
    	// A request needs both a false identified flag and a stored DEVICE_MSISDN that is not
    	// blank after trimming.
    	if ( !identified && !msisdn.trim().equals("")){
    		if (isConnected(context)){
    		    String url = "LegacyURL?msisdn=" + msisdn;
    		    Log.d("MangoAdv", "checkResult() URL [" + url + "]");
    	    	// The callback is the current singleton, which after a reset is not necessarily
    	    	// this object.
    	    	HttpTask httpTask = new HttpTask(CallManager.getInstance(), context, "GET", "HTTP_TASK_LEGACY_IDENTIFICATION");
    		    httpTask.execute(url);
    		} else Log.d("MangoAdv", "checkResult() No connection available");
    	}
    }

	/**
	 * Only logs the response. The context and task type are not used.
	 */
	@Override
	public void httpTaskPostExecute(String result, Context context,
			String taskType) {
		Log.d("MangoAdv", "checkResult() HTTP Response [" + result + "]");
		
	}

	/**
	 * Reports true when getActiveNetworkInfo returns any non-null network.
	 */
	@SuppressWarnings("deprecation")
	private boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

	public boolean isRejectedCall() {
		return isRejectedCall;
	}

}
