/*
 * First-run setup screen that reads the network's MCC and MNC, picks a country entry and an
 * operator entry from JSON lists, and saves the chosen operator's call-forwarding codes with the
 * user's number. Each list comes from a JSON array string in the "app_settings" preferences when
 * that key exists, otherwise from string-array resources whose items are JSON strings. onCreate
 * binds the views, runs auto-detection, which fills the country, the prefix and the redirect
 * number, and then fills and preselects the operator spinner. The continue button checks the
 * number and asks for confirmation. The save button writes everything to preferences, syncs an
 * address book contact for the redirect number and opens Conf2Activity.
 */
package uk.co.torrino.app.woozthat.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import uk.co.torrino.app.woozthat.R;
import uk.co.torrino.app.woozthat.utility.AddressBook;
import uk.co.torrino.app.woozthat.utility.Constants;
import uk.co.torrino.app.woozthat.utility.Utility;

public class Conf1Activity extends AppCompatActivity implements Constants {

	Button button_save;
	
	/**
	 * Set to false once onCreate has finished the first fill of the operator spinner.
	 */
	private boolean initSelection = true;

	/**
	 * mcc is the first three characters of networkOperator and mnc is the rest; both stay null
	 * when the telephony service reports an empty operator.
	 */
	private String networkOperator, mcc, mnc;

	private EditText msisdn, intPrefix;
	private Spinner spinner_operator;

	/**
	 * JSON object text of the selected operator entry, written by updateSpinnerOperator and by the
	 * spinner listener, set to null when nothing is selected, and parsed on save.
	 */
	private String configuration;
	/**
	 * Stays null until a country entry matches in updateSpinnerCountry, and that null is what lets
	 * the default-country entry apply there.
	 */
	private String countryRedirectMsisdn;
	/**
	 * Used lowercased to build the operator list key, e.g. "Italy" gives "operator_italy_array".
	 */
	private String country;
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v("MangoAdv", "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conf1_layout);
		// These preferences hold optional list overrides and receive the saved configuration.
		prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
		// This default must be set before doAutoDetect, because updateSpinnerCountry falls back to
		// the entry with this name.
		country = "Italy";

		final Conf1Activity activity = this;		
		try {
			// The order matters: intPrefix must be bound before doAutoDetect writes the prefix,
			// and doSpinnerOperator must install the adapter that updateSpinnerOperator later
			// casts and fills.
			doTextIntPrefix();
			doInputPhoneNumber();			
			doSpinnerCountry();
			doSpinnerOperator();			
			doButtonSubmit();
			doAutoDetect();
			
			final View.OnClickListener buttonOnClickGroup = new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					String msisdnTxt =  msisdn.getText().toString().trim();				

					// Only 9 to 11 plain digits pass, e.g. "123456789" passes, while a leading "+"
					// or any space fails.
					if (msisdnTxt.equals("") || (!msisdnTxt.matches("^[0-9]{9,11}$"))) {
						Utility.showAlert(R.string.conf1_alert_msisdn_title, "" + activity.getResources().getString(R.string.conf1_alert_msisdn_message), activity, new DialogInterface.OnClickListener() {								
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
					}
					else {
						String msgConfirmMsisdn = "" + activity.getResources().getString(R.string.conf1_confirm_msisdn_message) + " " + msisdnTxt + " ?";

						Utility.showConfirm(msgConfirmMsisdn, activity, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								try {
									switch(id) {
									// Hide the continue button and data form and show the save step.
									case DialogInterface.BUTTON_POSITIVE:                                                                     
										button_save.setVisibility(View.VISIBLE);
										v.setVisibility(View.GONE);					
										activity.findViewById(R.id.data_layout).setVisibility(View.GONE);
										activity.findViewById(R.id.confirm_layout).setVisibility(View.VISIBLE);	
										break;       

									// Leave the form as it is so the number can be edited.
									case DialogInterface.BUTTON_NEGATIVE:
										dialog.dismiss();
										break;

									default:
										break;
									}
								} 
								catch (Exception e) {
									e.printStackTrace();
								}
							}                    
						});									
					}			
				}			
			};
			
			findViewById(R.id.button_prosegui).setOnClickListener(buttonOnClickGroup);
			// This runs after doAutoDetect so that the detected country and mnc drive which list
			// is loaded and which index is preselected.
			updateSpinnerOperator(country);
			initSelection = false;
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private void doButtonSubmit() {
		Log.v("MangoAdv", "doButtonSubmit()");
		
		final Conf1Activity activity = this;
		button_save = findViewById(R.id.button_save);
		final View.OnClickListener buttonOnClickGroup = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					String devicePhoneNumber = msisdn.getText().toString().trim();
					String devicePrefix = intPrefix.getText().toString().trim();

					Log.d("MangoAdv", "Saving configuration ["  + configuration + "]");
					// Any exception here, including a missing key, lands in the catch below, so
					// nothing is saved and no navigation happens.
					JSONObject jo = (JSONObject) new JSONTokener(configuration).nextValue();
					final String cfEnabledPrefix = jo.getString("cfOnBusyONprefix");
					final String cfEnabledPostfix = jo.getString("cfOnBusyONpostfix");
					// The enabling code is plain concatenation, e.g. prefix "P", number "N" and
					// postfix "S" give "PNS".
					final String countryCodeMsisdn = cfEnabledPrefix + activity.countryRedirectMsisdn + cfEnabledPostfix;					
					Log.v("MangoAdv", "countryRedirect ["  + activity.countryRedirectMsisdn + "]");

					final String cfDisabled = jo.getString("cfOnBusyOFF");

					final String cfStatus = jo.getString("cfOnBusySTATUS");

					// The contact is only touched when the redirect number differs from the one
					// saved last time.
					String oldRedirectMsisdn = prefs.getString("redirectMsisdn", "");

					if (!oldRedirectMsisdn.equals(activity.countryRedirectMsisdn)) {
						// On the first save, a contact named after the app is added unless
						// getContactId finds one for the number, which it reports with an empty
						// id.
						if (oldRedirectMsisdn.equals("")) {
							String contactId = AddressBook.getContactId(activity.countryRedirectMsisdn, activity);
							if (contactId.trim().equals("")) { 
								AddressBook.addContact(getString(R.string.app_name), countryRedirectMsisdn, activity);
							}
						}
						else {
							// When the redirect number has changed, the contact of the old number
							// is deleted if found, and a contact with the new number is added
							// either way.
							String contactId = AddressBook.getContactId(oldRedirectMsisdn, activity);
							if (contactId.trim().equals("")) { 
								AddressBook.addContact(getString(R.string.app_name), countryRedirectMsisdn, activity);
							}
							else {
								AddressBook.deleteContact(contactId, activity);
								AddressBook.addContact(getString(R.string.app_name), countryRedirectMsisdn, activity);
							}
						}
					}

					// The contact changes above happen before these writes, so a failure from here
					// on leaves them in place.
					final SharedPreferences.Editor editor = prefs.edit();
					editor.putString("CONF_MCC", mcc);
					
					Log.d("MangoAdv", "Operator Name :" +   spinner_operator.getSelectedItem().toString() );					
					editor.putString("CONF_OPERATOR", spinner_operator.getSelectedItem().toString());
					editor.putString("redirectMsisdn", countryRedirectMsisdn);
					editor.putString("CONF_CF_REDIRECT_ENABLED_PREFIX", cfEnabledPrefix);
					editor.putString("CONF_CF_REDIRECT_ENABLED_POSTFIX", cfEnabledPostfix);
					editor.putString("CF_REDIRECT_ENABLED", countryCodeMsisdn);
					editor.putString("CF_REDIRECT_DISABLED", cfDisabled);
					editor.putString("CF_REDIRECT_STATUS", cfStatus);
					Log.d("MangoAdv", "Saving phonenumber [" + devicePhoneNumber + "]");
					editor.putString("DEVICE_MSISDN", devicePhoneNumber);
					editor.putString("CONF_DEVICE_COUNTRY_PREFIX", devicePrefix);
					// commit writes before returning, so Conf2Activity starts after the values are
					// stored.
					editor.commit();
					activity.startActivity(new Intent(activity, Conf2Activity.class));
					// finish removes this screen, so Back from Conf2Activity does not return here.
					activity.finish();
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}			
		};
		
		button_save.setOnClickListener( buttonOnClickGroup );
	}
	///////////////////////////////////////////////////////////////////////////////////////

	private void doSpinnerCountry() throws JSONException {
		Log.v("MangoAdv", "doSpinnerCountry()");
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	private void doSpinnerOperator() {
		Log.v("MangoAdv", "doSpinnerOperator()");
		
		this.spinner_operator = findViewById(R.id.spinner_operator);

		final AdapterView.OnItemSelectedListener operatorOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {					
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// The position is used as an index into the same source that updateSpinnerOperator
				// used to fill the adapter, so both must choose preferences or resources the same
				// way.
				if (prefs.contains("operator_" + country.toLowerCase() + "_array")) {
					try {
						JSONArray countryPartners = (JSONArray) new JSONTokener(prefs.getString("operator_" + country.toLowerCase() + "_array" , "")).nextValue();
						configuration = countryPartners.get(position).toString();
					} 
					catch (JSONException je) {
						je.printStackTrace();
						Log.d("MangoAdv", "doSpinnerOperator() error [" + je.toString());
					}
				}
				else {
					// A country with no such array resource makes getIdentifier return 0, and
					// getStringArray then throws.
					int operatorArrayRid = getResources().getIdentifier("operator_" + country.toLowerCase() + "_array", "array", selectedItemView.getContext().getPackageName());
					String[] countryPartners = getResources().getStringArray(operatorArrayRid);
					configuration = countryPartners[position];           		
	
				}
				((TextView) parentView.getChildAt(0)).setTextColor(ContextCompat.getColor(Conf1Activity.this, R.color.primaryTextColor));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				configuration = null;
				}
		};
				
		this.spinner_operator.setOnItemSelectedListener(operatorOnItemSelectedListener);
		
		// The adapter starts empty, and updateSpinnerOperator fills it later.
		ArrayAdapter<String> spinnerArrayAdapterOperator = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		spinnerArrayAdapterOperator.setDropDownViewResource(R.layout.operator_spinner_item);
		this.spinner_operator.setAdapter(spinnerArrayAdapterOperator);				
		spinnerArrayAdapterOperator.notifyDataSetChanged();  
	}	
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	private void updateSpinnerOperator(String countryValue) throws JSONException {
    	Log.v("MangoAdv", "updateSpinnerOperator() [" + countryValue + "]");
    	
    	ArrayAdapter<String> spinnerArrayAdapterOperator = (ArrayAdapter<String>) spinner_operator.getAdapter();
        // A null or blank country only clears the list and leaves configuration unchanged.
        if (null != countryValue && !countryValue.trim().equals("")) {
        	spinnerArrayAdapterOperator.clear();
    		// The first operator is chosen when no mnc list contains the detected mnc, including
    		// when mnc is null.
    		int selectedIndex = 0;
            if (prefs.contains("operator_" + countryValue.toLowerCase() + "_array")) {
            	JSONArray countryPartners = (JSONArray) new JSONTokener(prefs.getString("operator_" + countryValue.toLowerCase() + "_array" , "")).nextValue();
    			for (int i = 0; i < countryPartners.length(); i++) {
   					JSONObject actualPartner = (JSONObject) countryPartners.get(i);
   					String actualPartnerName = actualPartner.getString("name");
   					Log.v("MangoAdv", "Adding spinner operator [" + actualPartnerName + "]");
   					spinnerArrayAdapterOperator.add(actualPartnerName);
   					JSONArray mncArray = actualPartner.getJSONArray("mnc");
   					for (int j = 0; j < mncArray.length(); j++) {
   						// This break leaves only the mnc loop, so the outer loop goes on and the
   						// last matching operator wins, e.g. A with ["01"] and B with ["01","10"]
   						// and mnc "01" select index 1.
   						if (mncArray.getString(j).equals(mnc)) {
       						selectedIndex = i;
       						break;   						
   						}
   					}
    			}
                // configuration is taken from the same index that is passed to setSelection below.
                configuration = countryPartners.get(selectedIndex).toString();  				                
            }
	    	else {
				int operatorArrayRid = getResources().getIdentifier("operator_" + countryValue.toLowerCase() + "_array", "array", getPackageName());
				String[] countryPartners = getResources().getStringArray(operatorArrayRid);
				for (int i = 0; i < countryPartners.length; i++) {
	   				// Resource items are separate JSON strings parsed one by one, while the
	   				// preferences variant is a single JSON array.
	   				JSONObject actualPartner = (JSONObject) new JSONTokener(countryPartners[i]).nextValue();
	   				String actualPartnerName = actualPartner.getString("name");
	   				Log.v("MangoAdv", "Adding spinner operator [" + actualPartnerName + "]");
	   				spinnerArrayAdapterOperator.add(actualPartnerName);
					JSONArray mncArray = actualPartner.getJSONArray("mnc");
					for (int j = 0; j < mncArray.length(); j++) {
						if (mncArray.getString(j).equals(mnc)) {
   							selectedIndex = i;
       						break;   						
   						}
   					}
	    		}
				configuration = countryPartners[selectedIndex];
			}
	    	Log.v("MangoAdv", "Selecting index [" + selectedIndex + "]");
	    	spinner_operator.setSelection(selectedIndex);
    	}
        else {
        	spinnerArrayAdapterOperator.clear();
        }
        spinnerArrayAdapterOperator.notifyDataSetChanged();		
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	
	private void updateSpinnerCountry() throws JSONException {
		Log.v("MangoAdv", "updateSpinnerCountry()");
		// Entries are matched on MCC and the first match wins; until one matches, country, prefix and
		// redirect number come from the default country's entry.
		if (prefs.contains("country_array")) {
	    	JSONArray countries = (JSONArray) new JSONTokener(prefs.getString("country_array" ,"")).nextValue();
	        for (int i = 0; i < countries.length(); i++) {
	        	JSONObject actualCountry = (JSONObject) countries.get(i);
				// Since && binds tighter than ||, an entry matches when its mcc equals mcc, or
				// when no redirect is set yet and its name equals country. If the default entry
				// comes before the MCC match, its values are applied first and then replaced. If
				// the MCC match comes first, the loop breaks before reaching the default. With a
				// null mcc, only the default entry can match.
				if (actualCountry.getString("mcc").equals(mcc) || countryRedirectMsisdn == null && actualCountry.getString("name").equals(country)) {
					Log.v("MangoAdv", "Selecting index [" + i + "]");
					country = actualCountry.getString("name");
					intPrefix.setText(actualCountry.getString("prefix"));
					// Once this is non-null, later entries can match only by mcc.
					countryRedirectMsisdn = actualCountry.getString("redirectMsisdn");
					if (actualCountry.getString("mcc").equals(mcc)) break;  				
				}
	        } 
		}
		else {
	    	String[] countries = getResources().getStringArray(R.array.country_array);        
	        for (int i = 0; i < countries.length; i++) {
        		JSONObject actualCountry = (JSONObject) new JSONTokener(countries[i]).nextValue();
        		// The resource items go through the same matching rules as the preferences array
        		// above.
        		if (actualCountry.getString("mcc").equals(mcc) || countryRedirectMsisdn == null && actualCountry.getString("name").equals(country)) {
        			Log.v("MangoAdv", "Selecting index [" + i + "]");
        			country = actualCountry.getString("name");
        			intPrefix.setText(actualCountry.getString("prefix"));
        			countryRedirectMsisdn = actualCountry.getString("redirectMsisdn");
        			if (actualCountry.getString("mcc").equals(mcc)) break;  				                 		
    	        }
        	} 	
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private void doAutoDetect() throws JSONException {
		Log.v("MangoAdv", "doAutoDetect()");				
        
		TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// The value is MCC followed by MNC as one digit string, and it can be empty when the
		// device is not registered on a network.
		networkOperator = tMgr.getNetworkOperator();	
		
		Log.d("MangoAdv", "MCC+MNC [" + networkOperator + "]");                                                  

		if (null != networkOperator && !networkOperator.trim().equals("")) {
			mcc = networkOperator.substring(0, 3);
			// The MNC is whatever follows the three-digit MCC, so it can be two or three digits
			// long.
			mnc = networkOperator.substring(3);
		}
		// This runs even without detection, so the default country still sets the prefix and the
		// redirect number.
		updateSpinnerCountry();
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private void doTextIntPrefix() {	
		this.intPrefix = findViewById(R.id.text_phonenumberprefix);
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private void doInputPhoneNumber() {
		this.msisdn = findViewById(R.id.input_phonenumber);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
