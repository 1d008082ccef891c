/* Stand-in for Google Play Billing Library 1.x: see BillingClient. */
package com.android.billingclient.api;

public class BillingFlowParams {
    String sku;

    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) { params.sku = sku; return this; }
        /** The stand-in's catalogue holds in-app products only. */
        public Builder setType(String type) { return this; }
        public BillingFlowParams build() { return params; }
    }
}
