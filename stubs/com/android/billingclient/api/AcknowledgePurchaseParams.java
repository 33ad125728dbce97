/* Stand-in for Play Billing's AcknowledgePurchaseParams: the token of the purchase to acknowledge. */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder b() {
        return new Builder();
    }

    public static final class Builder {
        private String purchaseToken;

        /** Sets the purchase token. */
        public Builder b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams a() {
            // Builds even when no token was set; the library throws IllegalArgumentException for a
            // missing purchase token.
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
