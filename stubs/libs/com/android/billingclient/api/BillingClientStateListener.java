/*
 * Stand-in for the Google Play Billing library (com.android.billingclient), which is not served at
 * the version the app calls. Only the members BillingManager uses; the store is PlayStoreStandIn.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
