/*
 * Asks Google Play Billing whether the user owns the in-app product Const.Item_SKU_Product and
 * stores the result as the user type in SharedPrefs. checkAndUpdateAppUserType builds a new client
 * with a purchases listener, then starts the connection. Once setup succeeds, it queries in-app
 * purchases and writes FreeUser when there are none, or PaidUser when a purchased item matches.
 * The listener applies the same match to purchase updates delivered later. All writes happen in
 * billing callbacks, so the stored type may change after the method has returned.
 */
package com.midenor.apps.ebookreader.utility;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;

import java.util.List;

public class BillingHelper {

    Context mContext;
    BillingClient billingClient;
    SharedPrefs mPrefs;

    public BillingHelper(Context context) {
        mContext = context;
        mPrefs = new SharedPrefs(context);
    }

    public void checkAndUpdateAppUserType() {
        BillingClient.Builder builder = BillingClient.newBuilder(mContext);
        // The Billing Library requires pending purchases to be enabled before build() succeeds.
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                // A null list brings no update, so the stored user type stays as it was.
                if (list != null) {
                    Utility.logCatMsg("list Size... " + list.size());
                    for (Purchase purchase : list) {
                        Utility.logCatMsg("purchase... " + purchase.getSkus().size());
                        for (int i = 0; i < purchase.getSkus().size(); i++) {
                            Utility.logCatMsg("item... " + purchase.getSkus().get(i));
                            // Only the PURCHASED state counts; a pending purchase of the same
                            // product leaves the stored type unchanged.
                            if (purchase.getSkus().get(i).equals(Const.Item_SKU_Product)
                                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                mPrefs.setAppUserType(Const.PaidUser);
                                Utility.logCatMsg("already purchase item... paid user");
                            }
                        }
                    }
                }
            }
        });
        // Every call creates a new client and replaces the field, so each check opens its own
        // connection.
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // On any response other than OK, nothing is written and the previous user type
                // stays.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Utility.logCatMsg("check Is Free Or Paid");
                    // Returns the purchases the Play Store has cached for in-app products,
                    // synchronously inside this callback.
                    Purchase.PurchasesResult inapp = billingClient.queryPurchases("inapp");
                    List<Purchase> purchases = inapp.getPurchasesList();
                    if (purchases != null) {
                        Utility.logCatMsg(" Purchase list size " + purchases.size());
                        // Only an empty list downgrades to FreeUser; a non-empty list with no
                        // matching purchased item writes nothing.
                        if (purchases.size() == 0) {
                            Utility.logCatMsg("No Purchases is done by user.... Change user status to free ");

                            mPrefs.setAppUserType(Const.FreeUser);
                        } else
                            for (Purchase purchase : purchases) {

                                Utility.logCatMsg("purchase... " + purchase.getSkus().size());
                                // Example: a PURCHASED purchase with SKUs [other, ebook_reader]
                                // fails at index 0 and matches at index 1, so PaidUser is stored.
                                for (int i = 0; i < purchase.getSkus().size(); i++) {
                                    Utility.logCatMsg("item... " + purchase.getSkus().get(i));
                                    if (purchase.getSkus().get(i).equals(Const.Item_SKU_Product)
                                            && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                        mPrefs.setAppUserType(Const.PaidUser);
                                        Utility.logCatMsg("User Purchases  Item named ' " + purchase.getSkus().get(i) + " ' item .... so change user status to paid");
                                    }
                                }
                            }


                    }

                }
            }
        });
    }

}
