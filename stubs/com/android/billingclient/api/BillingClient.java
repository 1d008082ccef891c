/*
 * Stand-in for Google Play Billing Library 1.x (only 4.0 and later are served, with another API):
 * only the members that IAPManager calls. It stands for the store on this machine: a catalogue of
 * products, the purchases the user owns, and a billing flow that ends unpaid unless a test has called
 * payNextFlow.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** The store's products by SKU, and the purchases owned, as a test or the example gives them. */
    public static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    public static final List<Purchase> owned = new ArrayList<>();
    private static Purchase nextPayment = null;

    /** A test's own call: the next billing flow is paid with this purchase, which is then owned. */
    public static void payNextFlow(Purchase purchase) { nextPayment = purchase; }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        /**
         * Builds even with no listener set, where the library's build throws
         * IllegalArgumentException.
         */
        public BillingClient build() { return new BillingClient(listener); }
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) { this.listener = listener; }

    /**
     * Reports OK synchronously, inside this call, where the library binds to the Play service and
     * calls back later.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResponse.OK);
    }

    public void endConnection() { ready = false; }

    /**
     * Answers before returning, where the library answers later on the main thread.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            if (catalogue.containsKey(sku)) found.add(catalogue.get(sku));
        }
        responseListener.onSkuDetailsResponse(BillingResponse.OK, found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new ArrayList<>(owned));
    }

    /**
     * Calls the listener before returning and shows no purchase screen, where the library's result
     * arrives after the store's UI closes.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        if (!catalogue.containsKey(params.sku)) return BillingResponse.ITEM_UNAVAILABLE;
        Purchase paid = nextPayment;
        nextPayment = null;
        if (paid == null) {
            listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
        } else {
            owned.add(paid);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(paid);
            listener.onPurchasesUpdated(BillingResponse.OK, purchases);
        }
        return BillingResponse.OK;
    }

    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned.remove(purchase);
                consumeListener.onConsumeResponse(BillingResponse.OK, purchaseToken);
                return;
            }
        }
        consumeListener.onConsumeResponse(BillingResponse.ITEM_NOT_OWNED, purchaseToken);
    }
}
