/*
 * Stand-in for the Play billing client, which talks only to the app store's billing service that
 * does not exist here. It answers unpaid: setup is OK, no purchases are owned, product details are
 * given for the requested products, and a purchase flow ends as if the user cancelled it. Only a
 * test's own call to BillingClient.buyOnNextFlow or BillingClient.own changes that.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    /** The price the store stand-in quotes for every product. */
    static final String PRICE = "US$1.99";

    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static String buyOnNextFlow;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the user owns the product from now on. */
    public static synchronized Purchase own(String sku) {
        Purchase p = new Purchase(sku, "token-" + sku + "-" + (owned.size() + 1));
        owned.put(sku, p);
        return p;
    }

    /** For tests only: the next purchase flow ends with the product bought. */
    public static synchronized void buyOnNextFlow(String sku) {
        buyOnNextFlow = sku;
    }

    /** For tests only: forget all purchases. */
    public static synchronized void reset() {
        owned.clear();
        buyOnNextFlow = null;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public boolean isReady() {
        return ready;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(owned.values()));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, sku, PRICE));
        }
        new Handler(Looper.getMainLooper()).post(() ->
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> purchases = null;
        synchronized (BillingClient.class) {
            if (owned.containsKey(sku)) {
                result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
            } else if (sku.equals(buyOnNextFlow)) {
                buyOnNextFlow = null;
                purchases = Collections.singletonList(own(sku));
                result = new BillingResult(BillingResponseCode.OK, "");
            } else {
                result = new BillingResult(BillingResponseCode.USER_CANCELED, "User cancelled");
            }
        }
        BillingResult answer = result;
        List<Purchase> list = purchases;
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(answer, list));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase p : owned.values()) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) {
                    p.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        int answer = code;
        new Handler(Looper.getMainLooper()).post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(answer, "")));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }
}
