/*
 * Stand-in for the Google Play Billing library (com.android.billingclient), which is not served at
 * the version the app calls. Only the members BillingManager uses; the store is PlayStoreStandIn.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The store behind the BillingClient stand-in. It starts unpaid: no products, no purchases, and a
 * billing flow that the user leaves without buying. Only a test's own calls change that.
 */
public class PlayStoreStandIn {

    static final List<SkuDetails> products = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static boolean buyer;

    public static void offer(SkuDetails details) {
        products.add(details);
    }

    public static void own(Purchase purchase) {
        owned.add(purchase);
    }

    /**
     * Whether the user goes through with the next billing flows.
     */
    public static void setBuyer(boolean completesPurchases) {
        buyer = completesPurchases;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        buyer = false;
    }

    static Purchase buy(SkuDetails details) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", details.getSku())
                    .put("type", details.getType())
                    .put("orderId", "GPA.standin-" + (owned.size() + 1))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseToken", "token-" + details.getSku() + "-" + System.nanoTime());
            Purchase purchase = new Purchase(json.toString(), "");
            owned.add(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
