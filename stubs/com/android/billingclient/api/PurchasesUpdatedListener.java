/*
 * Stand-in for the Play billing client, which talks only to the app store's billing service that
 * does not exist here. It answers unpaid: setup is OK, no purchases are owned, product details are
 * given for the requested products, and a purchase flow ends as if the user cancelled it. Only a
 * test's own call to BillingClient.buyOnNextFlow or BillingClient.own changes that.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
