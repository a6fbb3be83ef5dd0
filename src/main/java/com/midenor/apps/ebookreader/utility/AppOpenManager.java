/*
 * Loads and shows an AdMob app-open ad when the app process as a whole returns to the foreground.
 * The constructor hooks into per-activity callbacks, which track the latest started activity, and
 * into the process lifecycle, whose ON_START runs showAdIfAvailable. That method shows the cached
 * ad only if one exists, is under four hours old and none is already on screen; otherwise it
 * starts fetchAd. Dismissing an ad clears the cache and fetches a replacement, so at most one ad
 * is held at a time.
 */
package com.midenor.apps.ebookreader.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.midenor.apps.ebookreader.activities.MainActivity;
import com.midenor.apps.ebookreader.activities.PermissionActivity;
import com.midenor.apps.ebookreader.activities.SplashScreenActivity;
import com.midenor.apps.ebookreader.app.BookApplication;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.util.Date;
import java.util.List;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * The single cached ad; null means there is nothing to show and allows fetchAd to start a new
     * load.
     */
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final BookApplication myApplication;
    private Activity currentActivity;
    /**
     * Static, so the showing state is shared by every instance in the process.
     */
    private static boolean isShowingAd = false;
    /**
     * Epoch milliseconds at which the current ad finished loading; zero until the first load
     * succeeds.
     */
    private long loadTime = 0;

    public AppOpenManager(BookApplication myApplication) {
        this.myApplication = myApplication;
        // Activity callbacks keep currentActivity up to date, which showAdIfAvailable and
        // isActivityRunning need.
        this.myApplication.registerActivityLifecycleCallbacks(this);
        // The process observer gets ON_START once per return to the foreground, not once per
        // activity start.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }

    public void showAdIfAvailable() {
        if (!isShowingAd && isAdAvailable()) {
            Log.d("AppOpenManager", "Will show ad.");


            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Set the reference to null so isAdAvailable() returns false.
                    AppOpenManager.this.appOpenAd = null;
                    isShowingAd = false;

                    fetchAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // Set only once the ad is really on screen, so a failed show leaves the flag
                    // false and a later start can try again.
                    isShowingAd = true;
                }
            };
            appOpenAd.setFullScreenContentCallback(fullScreenContentCallback);
            // The ad is skipped when any of these three activities is the top activity of a
            // running task; the cached ad is kept for the next ON_START.
            if (!isActivityRunning(SplashScreenActivity.class) && !isActivityRunning(PermissionActivity.class) && !isActivityRunning(MainActivity.class)) {
                appOpenAd.show(currentActivity);
            }

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            // Also reached while an ad is showing; fetchAd then returns at once because the cached
            // ad is still available.
            fetchAd();
        }
    }


    protected Boolean isActivityRunning(Class activityClass) {
        ActivityManager activityManager = (ActivityManager) currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // On current Android versions, getRunningTasks reports only the calling app's own tasks,
        // which is all this check needs.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);

        for (ActivityManager.RunningTaskInfo task : tasks) {
            // Only each task's top activity is compared, case-insensitively, against the canonical
            // class name, so an activity lower in the back stack never matches.
            if (activityClass.getCanonicalName().equalsIgnoreCase(task.topActivity.getClassName()))
                return true;
        }
        return false;
    }

    public void fetchAd() {
        // Have unused ad, no need to fetch another.
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        // Called when an app open ad has loaded.
                        super.onAdLoaded(appOpenAd);
                        appOpenAd = ad;
                        // Records the load moment that isAdAvailable later uses to expire the ad.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Called when an app open ad has failed to load.
                        super.onAdFailedToLoad(loadAdError);
                    }

                };
        AdRequest request = getAdRequest();
        // Requests a portrait ad for the unit ID held in the string resource; the result arrives
        // asynchronously through loadCallback.
        AppOpenAd.load(
                myApplication,
                myApplication.getString(R.string.admob_open_ad),
                request,
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
                loadCallback);


    }

    /**
     * Creates and returns ad request.
     */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }


    public boolean isAdAvailable() {
        // An ad counts as usable for four hours after it loads; older ads are treated as absent
        // and get refetched.
        return appOpenAd != null && wasLoadTimeLessThanNHoursAgo(4);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the reference when any activity is destroyed, not only the current one; the next
        // onActivityStarted sets it again.
        currentActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }


    private boolean wasLoadTimeLessThanNHoursAgo(long numHours) {
        // Example: with an ad loaded 3 hours ago the difference is 10,800,000 ms, which is below 4
        // × 3,600,000 = 14,400,000, so the result is true. With loadTime still 0, the difference
        // is the whole epoch time and the result is false.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }


}
