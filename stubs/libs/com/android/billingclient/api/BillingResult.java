/*
 * Stand-in for the Google Play Billing library (com.android.billingclient), which is not served at
 * the version the app calls. Only the members BillingManager uses; the store is PlayStoreStandIn.
 */
package com.android.billingclient.api;

public class BillingResult {

    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
