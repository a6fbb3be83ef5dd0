/*
 * Sells a single one-time in-app product that switches the app to its paid user type. onCreate
 * builds and connects a billing client; after a successful connection, loadAllSKUs queries the
 * product, shows its price and wires the remove-ad button to open the store purchase flow. The
 * store reports the outcome to onPurchasesUpdated, which hands each completed purchase to
 * acknowledgePurchase. Only after an acknowledgement succeeds does the code store the paid user
 * type in SharedPrefs and show a dialog whose button restarts MainActivity. An already-owned
 * response also stores the paid type, but skips acknowledgement and the dialog.
 */
package com.midenor.apps.ebookreader.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.Const;
import com.midenor.apps.ebookreader.utility.Utility;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.util.ArrayList;
import java.util.List;

public class RemoveAdActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Created in setupBillingClient and used by loadAllSKUs, the purchase button and
     * acknowledgePurchase, so all of these depend on onCreate having run first.
     */
    BillingClient billingClient;
    /**
     * Stores the user type; set to Const.PaidUser after a successful acknowledgement or an
     * already-owned response.
     */
    SharedPrefs prefs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remove_ad);

        prefs = new SharedPrefs(this);
        // Connecting is asynchronous, so the product query waits for the setup callback instead of
        // running here.
        setupBillingClient();
        // Cancel closes the screen without buying anything.
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    void setupBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // The billing library requires this call before build(); purchases that come back in the
        // PENDING state are only logged by onPurchasesUpdated.
        builder.enablePendingPurchases();
        // Registers this activity as the listener, so purchase-flow results arrive in
        // onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup runs the product query; with any other code the price is
                // never shown and the buy button gets no handler, so the user can only cancel.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs();
                } else {
                    Utility.logCatMsg("onBillingSetupFinished with Error : " + "Response " + billingResult.getResponseCode() + " message " + billingResult.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection is only logged; this code never tries to reconnect.
                Utility.logCatMsg("onBillingServiceDisconnected");
            }

        });
    }


    void loadAllSKUs() {
        // A one-element list: the only product queried is Const.Item_SKU_Product, as a one-time
        // INAPP item.
        List<String> skuList = new ArrayList<>();
        skuList.add(Const.Item_SKU_Product);
        // If the client is not connected, nothing else happens and the progress bar stays visible.
        if (billingClient.isReady()) {
            final SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // runOnUiThread runs the block at once when already on the UI thread
                            // and posts it there otherwise, so the view updates below happen on
                            // the UI thread either way.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Utility.logCatMsg("onSkuDetailsResponse result "+ skuDetailsList.size());
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                                        // An OK response with no entries means the store returned
                                        // nothing for this product; the method returns and the
                                        // progress bar stays visible.
                                        if (skuDetailsList.isEmpty()) {
                                            return;
                                        } else {
                                            for (SkuDetails skuDetails : skuDetailsList) {
                                                Utility.logCatMsg("title "+skuDetails.getTitle() + " product " + skuDetails.getSku() + " price "+skuDetails.getPrice());
                                                Utility.logCatMsg("sku : " + skuDetails.getSku() + " value : " + Const.Item_SKU_Product);
                                                // Entries are matched by SKU string; any other
                                                // product is only logged.
                                                if (skuDetails.getSku().equals(Const.Item_SKU_Product)) {
                                                    Utility.logCatMsg("if");
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Utility.logCatMsg("run");
                                                            findViewById(R.id.progressBar).setVisibility(View.GONE);
                                                            ((TextView) findViewById(R.id.priceTv)).setText("just in "+skuDetails.getPrice());
                                                            // The buy button gets its click handler only here,
                                                            // after the product details have loaded.
                                                            findViewById(R.id.btnRemoveAd).setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    final BillingFlowParams.Builder billingFlowParamsBuilder =
                                                                            BillingFlowParams.newBuilder();
                                                                    // The flow needs the SkuDetails object from this
                                                                    // query; the click handler captures it.
                                                                    billingFlowParamsBuilder.setSkuDetails(skuDetails);
                                                                    final BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();
                                                                    // Opens the store purchase screen; the result is not
                                                                    // returned here but delivered later to
                                                                    // onPurchasesUpdated.
                                                                    billingClient.launchBillingFlow(RemoveAdActivity.this, billingFlowParams);
                                                                }
                                                            });
                                                        }
                                                    });
                                                } else {
                                                    Utility.logCatMsg("else");
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }

                    }
            );
        } else {
            Utility.logCatMsg("Billing Client is not ready");
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchaseList) {
        int response = billingResult.getResponseCode();
        // OK with a null list fails this test and also matches neither branch below, so it ends up
        // in the final error log.
        if (response == BillingClient.BillingResponseCode.OK && purchaseList != null) {
            for (Purchase purchase : purchaseList) {
                Utility.logCatMsg("purchase detail..  getPurchaseState : " + purchase.getPurchaseState()+" purchase " + purchase.toString());
                // Only PURCHASED items are acknowledged; PENDING items are logged and left as they
                // are.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    acknowledgePurchase(purchase.getPurchaseToken());
                } else {
                    Utility.logCatMsg("purchase not completed, state : " + purchase.getPurchaseState());
                }
            }
        } else if (response == BillingClient.BillingResponseCode.USER_CANCELED) {
            Utility.logCatMsg("user cancel the purchase flow");
        } else if (response == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            // Already owned: marks the user as paid locally, without acknowledging a purchase or
            // showing the congratulation dialog.
            Utility.Toast(this,"You are already premium member ");
            prefs.setAppUserType(Const.PaidUser);
        } else {
            Utility.logCatMsg("Error onPurchasesUpdated :  Response Code " + billingResult.getResponseCode() + " Debug Message " + billingResult.getDebugMessage());
        }
    }

    /**
     * Google Play refunds purchases that stay unacknowledged, so every completed purchase is sent
     * here with its token.
     */
    void acknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // On failure the method returns before anything is saved, so the user type stays
                // unchanged and no dialog appears.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Utility.logCatMsg("Error onAcknowledgePurchaseResponse :  Response Code " + billingResult.getResponseCode() + " Debug Message " + billingResult.getDebugMessage());
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(RemoveAdActivity.this);
                builder.setTitle("Congratulations");
                builder.setMessage("Now you are a premium member and can enjoy ad-free app.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // CLEAR_TOP removes any activities above an existing MainActivity;
                        // finishAffinity then closes this activity and the ones below it in the
                        // task that share its affinity.
                        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainIntent);
                        // Activity.finishAffinity exists from API 16 onward; older versions go
                        // through ActivityCompat.
                        if (Build.VERSION.SDK_INT >= 16)
                            finishAffinity();
                        else
                            ActivityCompat.finishAffinity(RemoveAdActivity.this);
                    }
                });
                builder.create().show();
                // Saved right after show(), before the user taps Ok, so the paid status is kept
                // however the dialog is closed.
                prefs.setAppUserType(Const.PaidUser);
            }
        });
    }
}
