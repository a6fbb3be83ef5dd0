/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members this app
 * calls. Loads answer on the main thread with a plain placeholder ad; show() reports the ad shown
 * and then dismissed, as if the user closed it at once.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * What the interstitial and app-open placeholders share: a load answered on the main thread,
 * and a show that is reported shown, then dismissed.
 */
public abstract class FullScreenAd {
    /** How many full-screen ads were shown, for tests to see. */
    public static int shownCount;
    /** Set by a test: the next show fails, as when the ad has expired or the screen is gone. */
    public static boolean failNextShow;

    private FullScreenContentCallback callback;

    protected static <T> void answer(T ad, AdLoadCallback<T> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(ad));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        FullScreenContentCallback c = callback;
        if (c == null) {
            return;
        }
        if (failNextShow) {
            failNextShow = false;
            c.onAdFailedToShowFullScreenContent(new AdError());
            return;
        }
        shownCount++;
        c.onAdShowedFullScreenContent();
        new Handler(Looper.getMainLooper()).post(c::onAdDismissedFullScreenContent);
    }
}
