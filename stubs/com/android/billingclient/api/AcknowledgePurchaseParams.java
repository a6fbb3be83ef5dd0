/*
 * Stand-in for the Play billing client, which talks only to the app store's billing service that
 * does not exist here. It answers unpaid: setup is OK, no purchases are owned, product details are
 * given for the requested products, and a purchase flow ends as if the user cancelled it. Only a
 * test's own call to BillingClient.buyOnNextFlow or BillingClient.own changes that.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
    final String purchaseToken;

    AcknowledgePurchaseParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
