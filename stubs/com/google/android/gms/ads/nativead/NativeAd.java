/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Loads answer on the main thread with a plain placeholder ad; show() reports the ad shown
 * and then dismissed, as if the user closed it at once.
 */
package com.google.android.gms.ads.nativead;

public class NativeAd {
    public String getHeadline() {
        return "Placeholder ad";
    }

    public String getBody() {
        return "Ads are not served here.";
    }

    public String getCallToAction() {
        return "Learn more";
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
