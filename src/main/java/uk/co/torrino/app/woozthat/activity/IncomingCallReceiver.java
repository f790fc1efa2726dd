/*
 * Watches phone call states to handle calls from a stored redirect number and from anonymous
 * (empty or null) numbers. Each broadcast reaches onReceive, but only the first one registers a
 * PhoneStateListener, which is kept in a static field. That listener uses the doneHook/doneIdle
 * flags and lastState to react once when a call rings, once when it goes idle, and once when a
 * ringing call is answered. It reads its rules from the "app_settings" SharedPreferences and
 * passes the actions to the CallManager singleton.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import uk.co.torrino.app.woozthat.utility.Constants;

public class IncomingCallReceiver extends BroadcastReceiver implements Constants {

    Context context;

    /**
     * Static, so every receiver instance sees the same listener and only the first broadcast in
     * the process registers one.
     */
    private static PhoneStateListener phoneStateListener;

    
    @Override
    public void onReceive(final Context context, Intent intent) {

        try {

	        	Log.d("MangoAdv", "Call Event ... BroadcastReceiver");


	        	// The anonymous listener below uses the final context parameter, not this field,
	        	// so it keeps the context of the broadcast that created it.
	        	this.context=context;

	        	final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    
	        	// Later broadcasts skip registration, so a second listener is never added while
	        	// this one exists.
	        	if (phoneStateListener==null){
			        // Create a new PhoneStateListener
			        phoneStateListener = new PhoneStateListener() {
			    
			        	// doneHook is set when a call starts and doneIdle when it ends, so each
			        	// ring/idle pair is handled once even if the same state is reported again.
			        	private boolean doneHook,doneIdle;
			        	
			        	// Starts at -1, a value that matches no call state, so the first event is
			        	// never taken as following RINGING.
			        	private int lastState = -1;
			    
			        	public void onCallStateChanged(int state, String incomingNumber) {

			        		Log.d("MangoAdv", "Call Event ... state ["+state+"] number ["+incomingNumber+"] previous state ["+lastState+"]");

			        		// && binds tighter than ||, so this is (OFFHOOK after RINGING) or
			        		// RINGING, guarded by !doneHook; a normal call enters here on RINGING
			        		// and its later OFFHOOK falls to the answer branch.
			        		if((state == TelephonyManager.CALL_STATE_OFFHOOK && lastState==TelephonyManager.CALL_STATE_RINGING ||
			        		   state == TelephonyManager.CALL_STATE_RINGING) && !doneHook){
			        		        	doneHook = true;
			        		        	doneIdle = false;

			        		        	Log.d("MangoAdv", "Call Event 1");

			        					final SharedPreferences settings = context.getSharedPreferences("app_settings", 0);
			        		        	// A default number is used when none is stored; contains()
			        		        	// below also matches numbers that carry extra prefix
			        		        	// digits.
			        		        	final String redirectMsisdn = settings.getString("redirectMsisdn","00390000000000");
			        		        	final int confStatus = settings.getInt("CONF_STATUS", 0);

										Log.d("MangoAdv", "Call Event 2");

										if (incomingNumber!=null && incomingNumber.contains(redirectMsisdn)){
			        		        			
												Log.d("MangoAdv", "Subscription Verification Incoming call arrival intercepted");

												// The call is disconnected whatever confStatus is;
												// only status 2 marks the verification as done.
												if (confStatus==2){
			        		        				Conf2Activity.verified=true;
			        		        			} else {
													Log.d("MangoAdv", "Ignoring Subscription Verification Incoming call, conf status ["+confStatus+"]");
												}

												CallManager.getInstance().disconnectCall(context);

												// Returning here skips the lastState update at the
												// end, so lastState keeps its earlier value.
												return;

			        		        	} else {

											Log.d("MangoAdv", "Call Event 3");

			        		        		if (incomingNumber==null || incomingNumber.trim().equals("")) {

												Log.d("MangoAdv", "Anonymous Incoming call arrival intercepted");

												// An empty default means a missing appStatus never
												// equals "active", so nothing is rejected or shown.
												String appStatus = settings.getString("appStatus", "");

				        		        		// se sono anonymous
			        		        		
					        		        	if (!CallManager.getInstance().isIdentifying() && 
					        		        			appStatus.equals("active") && 
					        		        			confStatus==3) 
					        		        	{
					        		        		// se autoreject -> rifiuto la chiamata 
					        		        		if (settings.getBoolean("CONF_AUTO_REJECT", false)){
					        		        			CallManager.getInstance().disconnectCall(context);
					        		        		} else {
					        		        			// altrimenti visualizzo la schermata che avvisa di una chiamata in arrivo
														CallManager.getInstance().showIncomingCall(context);
					        		        		}					        		        		
					        		        	}
			        		        		
			        		        		// chiamata anonima identificata
			        		        		} else if (CallManager.getInstance().isIdentifying()) {

												Log.d("MangoAdv", "Anonymous Identified Incoming Recall arrival intercepted");

											}
						        				
			        		        	}

										Log.d("MangoAdv", "Call Event 4");

			        		        
				        		    // chiamata dispositivo in idle
			        		        } else if(state == TelephonyManager.CALL_STATE_IDLE && doneHook && !doneIdle){
										doneIdle = true;
										doneHook = false;

										final SharedPreferences settings = context.getSharedPreferences("app_settings", 0);
										final String redirectMsisdn = settings.getString("redirectMsisdn","00390000000000");
		                			
					        			// chiamata di verifica dell'abbonamento
					        			if (incomingNumber!=null && incomingNumber.contains(redirectMsisdn)){
					        				Log.d("MangoAdv", "Subscription Verification Incoming call release intercepted");
					        				// As with the ringing case, this return leaves
					        				// lastState unchanged.
					        				return;
					        			} else {
					        		
			        		        		// se sono anonymous
			        		        		//---------------------
											if (incomingNumber==null || incomingNumber.trim().equals("")) {

												Log.d("MangoAdv", "Anonymous Incoming call release intercepted");

												// The screen is hidden if the user chose not to see
												// it again or if the call was not rejected;
												// otherwise the identifying screen is shown.
												if (settings.getBoolean("CONF_IDENTIFYING_DONT_SHOW_AGAIN", false) == true || !CallManager.getInstance().isRejectedCall()) {
													CallManager.getInstance().hideIncomingCall(context);
												} else {
													CallManager.getInstance().showIdentifying(context);
												}

												// chiamata anonima identificata
				        		        	} else if (CallManager.getInstance().isIdentifying()) {

												Log.d("MangoAdv", "Anonymous Identified Incoming Recall release intercepted");

											}

					        		}
								        		         
				        		// chiamata dispositivo risposta
			        		} else if(state == TelephonyManager.CALL_STATE_OFFHOOK && lastState==TelephonyManager.CALL_STATE_RINGING && doneHook){
			        		        if (incomingNumber==null || incomingNumber.trim().equals("")){
										Log.d("MangoAdv", "Anonymous Incoming call answer intercepted");

										CallManager.getInstance().hideIncomingCall(context);
			        		        }			                
							}	        	

							// Remembers the state so the next event can tell whether OFFHOOK
							// followed RINGING.
							lastState = state;
			        	}			        	

			        };    

			        // Register listener for LISTEN_CALL_STATE
			        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	        	}
	    	
	    } catch (Exception ex1) { ex1.printStackTrace(); }

    }

}
