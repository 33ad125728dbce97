/* Stand-in for Play Billing's BillingFlowParams: the product to buy, which the stand-in store does not read. */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Drops the product, unlike the library, which keeps it for the purchase flow.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams a() {
            return new BillingFlowParams();
        }
    }
}
