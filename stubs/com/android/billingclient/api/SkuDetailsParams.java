/*
 * Stand-in for the Play billing client, which talks only to the app store's billing service that
 * does not exist here. It answers unpaid: setup is OK, no purchases are owned, product details are
 * given for the requested products, and a purchase flow ends as if the user cancelled it. Only a
 * test's own call to BillingClient.buyOnNextFlow or BillingClient.own changes that.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;

    SkuDetailsParams(List<String> skus) {
        this.skus = skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus);
        }
    }
}
