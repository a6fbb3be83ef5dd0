/*
 * Shows a splash screen, then moves on to PermissionActivity or MainActivity, first showing an
 * interstitial ad to free or new users. onCreate starts ad loading when the user type allows it,
 * schedules a navigation runnable for 3.5 seconds later, and starts a BillingHelper check of the
 * user type. When the runnable fires, it shows the ad if one has loaded by then; otherwise it
 * navigates directly. After a shown ad closes, its full-screen callback does the navigation
 * instead. A back press cancels the scheduled runnable, and the flags isMoveToNext and isAdLoad
 * are shared by the runnable, onBackPressed and onResume.
 */
package com.midenor.apps.ebookreader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.BillingHelper;
import com.midenor.apps.ebookreader.utility.Const;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

public class SplashScreenActivity extends BaseActivity  {

    SharedPrefs prefs;
    Handler mHandler;
    Runnable mRunable;
    /**
     * Holds a loaded ad; cleared when the ad shows, fails to show or fails to load, so a non-null
     * value at the end of the delay means an ad is ready.
     */
    InterstitialAd mInterstitialAd;
    /**
     * Cleared on back press; the runnable checks it as a second guard alongside removeCallbacks.
     */
    boolean isMoveToNext = true;
    /**
     * onResume navigates and finishes only while this flag is true.
     */
    boolean isAdLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        setContentView(R.layout.activity_splash);
        prefs = new SharedPrefs(SplashScreenActivity.this);
        mHandler = new Handler();
        initInterstitial();
        mRunable = new Runnable() {
            @Override
            public void run() {
                if(isMoveToNext) {
                    if(mInterstitialAd != null) {
                        // Navigation is left to onAdDismissedFullScreenContent, which runs after
                        // the user closes the ad.
                        mInterstitialAd.show(SplashScreenActivity.this);
                    } else {
                        // The permission branch starts PermissionActivity without finishing the
                        // splash screen, unlike the MainActivity branch.
                        if(!hasPermissions()) {
                            startActivity(new Intent(getBaseContext(), PermissionActivity.class));
                        } else {
                            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                            finish();
                        }
                    }
                }
            }
        };
        // An ad must finish loading within these 3500 ms to be shown; one that loads at 4 s is
        // stored but the runnable has already navigated directly.
        mHandler.postDelayed(mRunable,3500);

        BillingHelper billingHelper = new BillingHelper(this);
        billingHelper.checkAndUpdateAppUserType();
    }

    @Override
    public void onBackPressed() {
        isMoveToNext = false;
        // Removes the pending runnable so leaving with back does not also open the next screen.
        mHandler.removeCallbacks(mRunable);
        super.onBackPressed();
    }


    @Override
    protected void onResume() {
        // When isAdLoad is false, resuming only runs the normal activity resume.
        if(isAdLoad) {
            if(!hasPermissions()) {
                startActivity(new Intent(getBaseContext(), PermissionActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
        }
        super.onResume();
    }

    private void initInterstitial() {

        // Any other user type sends no request, so mInterstitialAd stays null and the runnable
        // navigates straight away.
        if(prefs.getAppUserType() == Const.FreeUser || prefs.getAppUserType() == Const.NewUser) { // check if the user type is NewUser/FreeUser then show interstital ad

            AdRequest adRequest = new AdRequest.Builder().build();
            // The ad unit id comes from string resources; loading is asynchronous and reports
            // through the callbacks below.
            InterstitialAd.load(this,getString(R.string.interstitial_id_admob), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                            // The callback is attached before the runnable can call show(), so
                            // dismissal or failure drives the navigation.
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    // Called when fullscreen content is dismissed.
                                    super.onAdDismissedFullScreenContent();
                                    mInterstitialAd = null;
                                    // Makes the same permission-or-main choice as the runnable,
                                    // again finishing only on the MainActivity path.
                                    if(!hasPermissions()) {
                                        startActivity(new Intent(getBaseContext(), PermissionActivity.class));
                                    } else {
                                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                                        finish();
                                    }
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    // Called when fullscreen content failed to show.
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    mInterstitialAd = null;
                                    // Moves on as if the ad had been dismissed.
                                    onAdDismissedFullScreenContent();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // Called when fullscreen content is shown.
                                    super.onAdShowedFullScreenContent();
                                    // Cleared once the ad is on screen, so the ad object is not
                                    // shown a second time.
                                    mInterstitialAd = null;
                                }
                            });
                        }
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // After a load failure the runnable finds null and navigates without
                            // an ad.
                            mInterstitialAd = null;
                        }
                    });

        }
    }

}
