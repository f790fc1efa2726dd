/*
 * Wraps the Play Billing client for subscriptions: each constructor opens a connection and, once
 * setup reports OK, runs one of two modes. The six-argument form checks whether its subscription
 * is already active and otherwise looks it up among the configured plans and launches the
 * purchase. The four-argument form checks every plan, records purchase history and plan prices,
 * and decides whether a get-started screen is needed. Outcomes go to a GooglePlayResponse delegate
 * as status strings, purchase and trial events go to AppsFlyer, and the connection is ended after
 * each report. Shared preferences named app_settings hold the history flag, plan prices and the
 * purchased SKU.
 */
package uk.co.torrino.app.woozthat.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Registered as the purchases listener of its own client, so the outcome of any billing flow it
 * launches comes back to onPurchasesUpdated on this object.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Receives status strings such as OK, NOT_OK or 3 together with the billing response code;
     * stays null when the single-argument constructor is used.
     */
    private GooglePlayResponse response_delegate = null;
    private BillingClient mBillingClient;
    /**
     * Maps a SKU type to its plan ids; only the SUBS key is filled, from the comma-split plan
     * string, and the map stays null under the single-argument constructor.
     */
    private HashMap<String, List<String>> SKUS;
    private Activity mActivity;
    private String availablePlans;
    private Context context;
    /**
     * Subscription this instance buys; only the six-argument constructor sets it, and
     * onPurchasesUpdated matches incoming purchases against it.
     */
    private String skuId;
    /**
     * Chooses the event onPurchasesUpdated tracks: a trial start when true, a purchase with
     * revenue when false.
     */
    private boolean freeTrialEnabled;
    /**
     * Numeric price and currency code of the SKU last passed to startPurchaseFlow, reported as
     * revenue; both are empty strings until that method runs.
     */
    private String priceDetails = "";
    private String currency = "";


    /**
     * Only opens a connection and logs the setup result; delegate, plans, context and SKU stay
     * unset, so no purchase or start-mode logic runs from here.
     */
    public BillingManager(Activity activity) {
        mActivity = activity;

        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                // 0 is the billing library's OK response code.
                if (responseCode == 0) {
                    Log.i("MangoAdv", "onBillingSetupFinished() response: " + responseCode);
                } else {
                    Log.w("MangoAdv", "onBillingSetupFinished() error code: " + responseCode);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("MangoAdv", "onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Purchase mode: availablePlans is split on commas without trimming, so "monthly,yearly" gives
     * the plans monthly and yearly, and skuId names the one to buy.
     */
    public BillingManager(GooglePlayResponse delegate, Activity activity, String availablePlans, Context context, String skuId, boolean freeTrialEnabled) {
        this.response_delegate = delegate;
        this.availablePlans = availablePlans;
        this.context = context;
        this.skuId = skuId;
        this.freeTrialEnabled = freeTrialEnabled;
        String[] plansArray = this.availablePlans.split(",");
        SKUS = new HashMap<String, List<String>>();
        SKUS.put(BillingClient.SkuType.SUBS, Arrays.asList(plansArray));
        mActivity = activity;

        // The listener is this object, so purchase results reach onPurchasesUpdated;
        // enablePendingPurchases is needed by the billing library before build.
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {

                int responseCode = billingResult.getResponseCode();

                // All further work waits for setup to finish, because queryPurchases and the SKU
                // lookup need a connected client.
                if (responseCode == 0) {
                    Log.i("MangoAdv", "BillingManager onBillingSetupFinished() response: " + responseCode);
                    /**
                     *
                     * Check if sku passed to the class is available in active purchases,
                     * otherwise start the purchase flow for it
                     *
                     * */

                    if (BillingManager.this.isPurchaseActive(BillingClient.SkuType.SUBS, skuId)) {
                        // An existing subscription counts as success: the delegate gets OK with
                        // the setup code and the connection closes without opening a purchase
                        // screen.
                        response_delegate.subFlowFinish("OK", responseCode);
                        BillingManager.this.destroy();
                    } else {
                        try {
                            // Continues asynchronously: the store lookup either launches the
                            // purchase, whose result arrives in onPurchasesUpdated, or reports
                            // NOT_OK itself.
                            BillingManager.this.ifSkuIdAvailableInStoreStartFlow(skuId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }


                } else {
                    Log.w("MangoAdv", "BillingManager onBillingSetupFinished() error code: " + responseCode);
                    // Setup failure reports the status 3 here, unlike the NOT_OK used by start
                    // mode, with the failing code as the second argument.
                    response_delegate.subFlowFinish("3", responseCode);
                    BillingManager.this.destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("MangoAdv", "BillingManager onBillingServiceDisconnected()");
            }
        });
    }

    /**
     * Start mode: decides whether the user already holds any of the comma-separated plans and
     * reports through isGetStartedToshow, using subFlowFinish only when setup fails.
     */
    public BillingManager(GooglePlayResponse delegate, Activity activity, String availablePlans, Context context) {
        this.response_delegate = delegate;
        this.availablePlans = availablePlans;
        this.context = context;
        String[] plansArray = this.availablePlans.split(",");
        SKUS = new HashMap<String, List<String>>();
        SKUS.put(BillingClient.SkuType.SUBS, Arrays.asList(plansArray));

        mActivity = activity;
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).enablePendingPurchases().build();

        /**
         * TRIGGERED ONLY ON START MODE:
         *
         * 1) First of all we'll check if there is an active Purchase for the account
         * 2) if an active purchase exist we'll show the app to the user (executing callback get_started)
         *
         * 3) if the purchase history has not been checked yet (flag in the app prefs) we'll query it once
         *    and track every record found
         * 4) if an active purchase doesn't exist we'll store the plan prices and send the user to the get started screen
         *
         * */

        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();

                if (responseCode == 0) {
                    Log.i("MangoAdv", "BillingManager onBillingSetupFinished() response: " + responseCode);
                    // Every plan is checked even after a match, so each one's state is logged;
                    // founded ends true if any plan is active.
                    Boolean founded = false;
                    for (int i = 0; i < plansArray.length; i++) {
                        if (BillingManager.this.isPurchaseActive(BillingClient.SkuType.SUBS, plansArray[i])) {
                            Log.d("MangoAdv", "Founded active purchase [ " + plansArray[i].toString() + "]");
                            founded = true;
                        } else {
                            Log.d("MangoAdv", "Plans [" + plansArray[i] + "] is no active");
                        }
                    }

                    // Purchase history is queried only once, then the flag is stored in shared prefs
                    SharedPreferences settings = context.getSharedPreferences("app_settings", 0);
                    // The flag is written right after the history query is started, not in its
                    // callback, so the query runs at most once while this preference is kept, even
                    // if no response arrives.
                    boolean checked = settings.getBoolean("CONF_CHECK_PURCHASE_HISTORY", false);
                    if (checked == false) {
                        // Each history record is sent to AppsFlyer as a re-engagement event, with
                        // the SKU as content type and the purchase token as content id.
                        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
                            @Override
                            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                                Log.d("MangoAdv", "Response code :" + billingResult.getResponseCode());
                                // A null record list tracks nothing; the response code is only
                                // logged.
                                if (purchaseHistoryRecordList != null) {
                                    for (PurchaseHistoryRecord purchase : purchaseHistoryRecordList) {
                                        Log.d("MangoAdv", "Founded purchased [ " + purchase.toString() + "]");

                                        Map<String, Object> eventValue = new HashMap<>();
                                        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, purchase.getSku());
                                        eventValue.put(AFInAppEventParameterName.CONTENT_ID, purchase.getPurchaseToken());
                                        AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), AFInAppEventType.RE_ENGAGE, eventValue);
                                    }
                                }
                            }
                        });
                        settings.edit().putBoolean("CONF_CHECK_PURCHASE_HISTORY", true).apply();
                    }

                    //Check if there is some active purchase
                    if (founded == false) {

                        /**
                         * If we don't have active purchase the app goes to get started,
                         * storing the prices of the available plans first
                         *
                         * */


                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // All configured plans are queried in one request, so a single response
                        // carries every price.
                        params.setSkusList(Arrays.asList(plansArray)).setType(BillingClient.SkuType.SUBS);
                        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                int responseCode = billingResult.getResponseCode();

                                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        Log.i("MangoAdv", "BillingManager - Found sku in Google play store Store: " + skuDetails.getSku() + " - " + skuDetails.getTitle() + " - " + skuDetails.getPrice() + " - " + skuDetails.getDescription() + " - " + skuDetails.getType());
                                        // Each price is stored as the store's display string under
                                        // the SKU id plus _PRICE, so plan monthly is saved as
                                        // monthly_PRICE.
                                        settings.edit().putString(skuDetails.getSku() + "_PRICE", skuDetails.getPrice()).apply();
                                    }
                                }

                                // NOT_OK is reported even when the price query fails, so the
                                // get-started screen is chosen with or without stored prices.
                                response_delegate.isGetStartedToshow("NOT_OK");
                                BillingManager.this.destroy();
                            }
                        });

                    } else {
                        // An active plan means the get-started screen is skipped and no prices are
                        // fetched.
                        response_delegate.isGetStartedToshow("OK");
                        BillingManager.this.destroy();
                    }


                } else {
                    Log.w("MangoAdv", "BillingManager onBillingSetupFinished() error code: " + responseCode);
                    response_delegate.subFlowFinish("NOT_OK", responseCode);
                    BillingManager.this.destroy();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w("MangoAdv", "BillingManager onBillingServiceDisconnected()");
            }
        });


    }

    public String getSkuId() {
        return skuId;
    }

    public GooglePlayResponse getResponse_delegate() {
        return response_delegate;
    }

    public String getAvailablePlans() {
        return availablePlans;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the plan ids stored for a SKU type; any type other than SUBS yields null.
     */
    public List<String> getSkus(@BillingClient.SkuType String type) {
        return SKUS.get(type);
    }

    /**
     * Start a purchase flow
     */
    public void startPurchaseFlow(final SkuDetails skuDetails) {
        Log.i("MangoAdv", "BillingManager - inside startPurchaseFlow - skuId [" + skuId + "]");

        //keep only the numeric price value, with a dot as decimal separator
        String subscriptionPrice = skuDetails.getPrice().replaceAll("[^\\d.,]", "");
        // For a price shown as €4,99 the filter leaves 4,99 and this line turns it into 4.99.
        subscriptionPrice = subscriptionPrice.replace(",", ".");

        // Price and currency are kept in fields because the purchase result arrives later in
        // onPurchasesUpdated, which reads them from there.
        priceDetails = subscriptionPrice;
        currency = skuDetails.getPriceCurrencyCode();

        // When the client is disconnected and reconnecting fails, the billing screen is not
        // launched and no result is reported.
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                // The outcome, including a user cancel, comes back through onPurchasesUpdated
                // rather than from this call.
                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
            }
        });
    }

    /**
     * Forwards the store's response unchanged to the caller's listener once a connection is
     * available; a null skuList is only logged and still passed to the params builder.
     */
    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        /**
         * Creating a runnable from the request to use it inside our connection retry policy below
         */
        startServiceConnectionIfNeeded(new Runnable() {
            @Override
            public void run() {
                try {
                    if (skuList == null) {
                        Log.i("MangoAdv", "BillingManager ItemType [" + itemType + "] skuList vuota!");
                    } else {
                        Log.i("MangoAdv", "BillingManager ItemType [" + itemType + "] skuList " + skuList.toString());
                    }

                    SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();

                    mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            listener.onSkuDetailsResponse(billingResult, skuDetailsList);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions from building the params or starting the query are logged, and
                    // the caller's listener is then never called.
                    Log.e("MangoAdv", "BillingManager " + e.getMessage());
                }
            }
        });
    }


    /**
     * If Billing Client was disconnected, we try to connect once and if success, we run the runnable
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
        // Runs the action at once on a ready client; otherwise it makes a single connection
        // attempt and runs the action only if setup returns OK, else drops it after a logged
        // warning.
        if (mBillingClient.isReady()) {
            if (executeOnSuccess != null) {
                executeOnSuccess.run();
            }
        } else {
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    int responseCode = billingResult.getResponseCode();

                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.i("MangoAdv", "BillingManager onBillingSetupFinished() response: " + responseCode);

                        if (executeOnSuccess != null) {
                            executeOnSuccess.run();
                        }

                    } else {
                        Log.w("MangoAdv", "BillingManager onBillingSetupFinished() error code: " + responseCode);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    Log.w("MangoAdv", "BillingManager onBillingServiceDisconnected()");
                }
            });
        }
    }


    /**
     * Uses the client's synchronous queryPurchases and returns true on the first purchase whose
     * SKU equals skuId exactly; a null list returns false. The constructors call it only after
     * setup reports OK.
     */
    public Boolean isPurchaseActive(String type, String skuId) {

        Purchase.PurchasesResult purchaseHistory = mBillingClient.queryPurchases(type);


        List<Purchase> purchases = purchaseHistory.getPurchasesList();

        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                Purchase purchaseItem = purchases.get(i);
                Log.d("MangoAdv", "BillingManager Purchase " + purchaseItem.getSku());
                Date purchaseDate = new Date(purchaseItem.getPurchaseTime());
                SimpleDateFormat dt = new SimpleDateFormat("dd:MM:yy HH:mm:ss");
                if (purchaseItem.getSku().equals(skuId)) {
                    Log.d("MangoAdv", "BillingManager Purchase for the skuId [" + skuId + "] is ACTIVE in this account");
                    return true;
                }
            }
        } else {
            Log.d("MangoAdv", "BillingManager NO Active SUBS Purchase in this account");
        }

        return false;
    }

    /**
     * Looks up skuId among the configured subscription plans and returns its details, or null when
     * returnList holds no entry.
     */
    public SkuDetails isSkuIdAvailableInStore(final String skuId) throws JSONException {
        // A final list lets the anonymous listener pass back its match, since a captured local
        // variable can't be reassigned.
        final List<SkuDetails> returnList = new ArrayList<SkuDetails>();
        Log.i("MangoAdv", "BillingManager - inside isSkuIdAvailableInStore - skuId [" + skuId + "]");

        SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                Log.i("MangoAdv", "BillingManager - isSkuIdAvailableInStore response code [" + responseCode + "] skuDetailsList [" + String.valueOf(skuDetailsList) + "]");
                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.i("MangoAdv", "BillingManager Found sku: " + skuDetails.getSku() + " - " + skuDetails.getTitle() + " - " + skuDetails.getPrice() + " - " + skuDetails.getDescription() + " - " + skuDetails.getType());
                        // Only the first entry whose id equals skuId is kept.
                        if (skuDetails.getSku().equals(skuId)) {
                            returnList.add(skuDetails);
                            break;
                        }
                    }
                }
            }
        };

        querySkuDetailsAsync(BillingClient.SkuType.SUBS, getSkus(BillingClient.SkuType.SUBS), responseListener);

        if (returnList.size() > 0) {
            Log.i("MangoAdv", "isSkuIdAvailableInStore aaaa");
            return returnList.get(0);
        }

        Log.i("MangoAdv", "isSkuIdAvailableInStore " + returnList);
        return null;
    }


    /**
     * Queries every configured plan, not just skuId, then launches the purchase for the matching
     * entry; when the response is OK but has no match, it reports NOT_OK and closes the
     * connection.
     */
    public void ifSkuIdAvailableInStoreStartFlow(final String skuId) throws JSONException {
        Log.i("MangoAdv", "BillingManager - inside ifSkuIdAvailableInStoreStartFlow - skuId [" + skuId + "]");

        SkuDetailsResponseListener responseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                    Boolean founded = false;
                    for (SkuDetails skuDetails : skuDetailsList) {
                        Log.i("MangoAdv", "BillingManager - Found sku in Google play store Store: " + skuDetails.getSku() + " - " + skuDetails.getTitle() + " - " + skuDetails.getPrice() + " - " + skuDetails.getDescription() + " - " + skuDetails.getType());
                        if (skuDetails.getSku().equals(skuId)) {
                            founded = true;
                            Log.i("MangoAdv", "BillingManager - Starting purchase flow for skuId[" + skuId + "]");
                            // From here the result is reported by onPurchasesUpdated, which also
                            // closes the connection.
                            BillingManager.this.startPurchaseFlow(skuDetails);
                        }
                    }
                    if (founded == false) {
                        Log.e("MangoAdv", "BillingManager - No found skuId [" + skuId + "] in store");
                        BillingManager.this.response_delegate.subFlowFinish("NOT_OK", responseCode);
                        BillingManager.this.destroy();
                    }

                }
            }
        };

        querySkuDetailsAsync(BillingClient.SkuType.SUBS, getSkus(BillingClient.SkuType.SUBS), responseListener);

    }

    /**
     * Ends the client connection; this class calls it right after each delegate notification.
     */
    public void destroy() {
        Log.i("MangoAdv", "mBillingClient.endConnection...");
        mBillingClient.endConnection();
    }


    /**
     * Reports OK for the OK and ITEM_ALREADY_OWNED codes and NOT_OK for any other code, then ends
     * the connection.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        int responseCode = billingResult.getResponseCode();

        String purchase_orderId = "";
        String purchase_sku = "";

        // Picks the purchase whose SKU matches skuId ignoring case; with several matches the last
        // wins, and with none both values stay empty strings.
        if (purchases != null) {
            for (int i = 0; i < purchases.size(); i++) {
                if (purchases.get(i).getSku().equalsIgnoreCase(skuId)) {
                    purchase_sku = purchases.get(i).getSku();
                    purchase_orderId = purchases.get(i).getOrderId();
                }
            }
        }

        Log.d("MangoAdv", "BillingManager onPurchasesUpdated() - purchase_sku [" + purchase_sku + "] -  purchase_orderId [" + purchase_orderId + "]");


        // An already owned subscription counts as success but skips storing and tracking.
        if (responseCode == BillingClient.BillingResponseCode.OK || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                SharedPreferences settings = context.getSharedPreferences("app_settings", 0);
                // The purchased SKU is saved under SKU in app_settings; an empty string is written
                // when no matching purchase was found.
                settings.edit().putString("SKU", purchase_sku).apply();
                Map<String, Object> eventValue = new HashMap<String, Object>();

                eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, purchase_sku);
                eventValue.put(AFInAppEventParameterName.CONTENT_ID, purchase_orderId);
                // A trial start carries no revenue; a paid purchase adds the price and currency
                // saved by startPurchaseFlow, which stay empty strings if that method never ran.
                if (freeTrialEnabled == true) {
                    AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), AFInAppEventType.START_TRIAL, eventValue);
                } else {
                    Log.d("MangoAdv", "Price Details :" + priceDetails);
                    eventValue.put(AFInAppEventParameterName.REVENUE, priceDetails);
                    eventValue.put(AFInAppEventParameterName.CURRENCY, currency);
                    AppsFlyerLib.getInstance().trackEvent(mActivity.getApplicationContext(), AFInAppEventType.PURCHASE, eventValue);
                }
            }
            Log.d("MangoAdv", "BillingManager onPurchasesUpdated() - Status SUCCESS !");
            response_delegate.subFlowFinish("OK", responseCode);
        } else {
            Log.w("MangoAdv", "Error on purchase process, BillingResponse [ " + responseCode + " ]");
            response_delegate.subFlowFinish("NOT_OK", responseCode);
        }

        // Closes the connection after any outcome, including user cancels and errors.
        this.destroy();
    }

}
