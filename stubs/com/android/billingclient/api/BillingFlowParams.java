/*
 * Stand-in for the Play billing client library (not served in a version with this API): only the
 * members this app calls. No store is behind it, so every user stays unpaid.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        /** No store sells the item, so the flow never reads which one was asked for. */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
