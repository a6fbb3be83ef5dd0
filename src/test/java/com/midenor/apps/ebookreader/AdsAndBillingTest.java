/*
 * Robolectric tests that run the splash, main, remove-ads and file-list screens and check when
 * full-screen, native and banner ads appear. They also check how a purchase turns the stored user
 * type from free to paid. setUp boots the device and grants all-files access. It resets the
 * billing client, the Singleton and the ad's show count and failure flag, so a count asserted in
 * one test starts from zero. idle and next advance the main looper and report which activity a
 * screen started. removeAds, list and read build screens and tap rows for the tests below them.
 */
package com.midenor.apps.ebookreader;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.FullScreenAd;
import com.midenor.apps.ebookreader.activities.BookViewActivity;
import com.midenor.apps.ebookreader.activities.FilesListViewActivity;
import com.midenor.apps.ebookreader.activities.MainActivity;
import com.midenor.apps.ebookreader.activities.PermissionActivity;
import com.midenor.apps.ebookreader.activities.RemoveAdActivity;
import com.midenor.apps.ebookreader.activities.SplashScreenActivity;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.Const;
import com.midenor.apps.ebookreader.utility.MainConstant;
import com.midenor.apps.ebookreader.utility.Singleton;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsAndBillingTest {
    /**
     * Folder returned by AndroidSystem.boot, where each test writes the books it needs.
     */
    File dir;
    /**
     * Preferences over the application context. Tests set the user type here before building a
     * screen, and read it back after the screen has acted.
     */
    SharedPrefs prefs;

    /**
     * These statics live across tests, so they are reset before each test: the billing client's
     * purchases, the Singleton, the ad's show counter and its one-shot failure flag.
     */
    @Before
    public void setUp() {
        dir = AndroidSystem.boot();
        AndroidSystem.setAllFilesAccess(true);
        BillingClient.reset();
        Singleton.getInstance().clear();
        FullScreenAd.shownCount = 0;
        FullScreenAd.failNextShow = false;
        prefs = new SharedPrefs(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the tasks already queued on the main looper without moving the clock forward; delayed
     * work needs idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the class name of the next activity a started, or null if it started none. Each call
     * takes that intent off the queue, so a second call sees the one after it.
     */
    static String next(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void splashChecksPurchasesShowsTheInterstitialAndMovesOn() {
        // On a first launch the user is free. Four seconds of looper time is enough for the splash
        // to show one interstitial and hand over to the main screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(Const.FreeUser, prefs.getAppUserType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, FullScreenAd.shownCount);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        // With the next show set to fail, the count stays at 1, but the splash still moves on to
        // the main screen.
        FullScreenAd.failNextShow = true;
        SplashScreenActivity failed = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(1, FullScreenAd.shownCount);
        assertEquals(MainActivity.class.getName(), next(failed));

        // Owning the product makes the launch store PaidUser. With file access revoked, the splash
        // goes to the permission screen instead of the main screen.
        BillingClient.own(Const.Item_SKU_Product);
        AndroidSystem.setAllFilesAccess(false);
        SplashScreenActivity paid = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertEquals(Const.PaidUser, prefs.getAppUserType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(PermissionActivity.class.getName(), next(paid));
        // This launch loaded its ad before the purchase check; the next one, paid, gets none.
        int shown = FullScreenAd.shownCount;
        SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(shown, FullScreenAd.shownCount);
        assertEquals(PermissionActivity.class.getName(), next(again));
    }

    /**
     * A free user sees the native ad's layout filled with the placeholder ad. A paid user gets the
     * layout hidden and the remove-ads menu item hidden.
     */
    @Test
    public void mainScreenShowsTheNativeAdToFreeUsersOnly() {
        MainActivity free = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.VISIBLE, free.findViewById(R.id.nativeLayout).getVisibility());
        assertTrue(ReaderTest.shown(free.findViewById(R.id.my_template)).contains("Placeholder ad"));

        // Set before building, so the new activity reads the paid type during setup.
        prefs.setAppUserType(Const.PaidUser);
        MainActivity paid = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, paid.findViewById(R.id.nativeLayout).getVisibility());
        assertFalse(ReaderTest.menu(paid).findItem(R.id.removeAd).isVisible());
    }

    @Test
    public void mainMenuStartsItsIntents() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertTrue(ReaderTest.menu(a).findItem(R.id.removeAd).isVisible());
        // Each menu item queues exactly one started intent, and each assertion takes it off the
        // queue, so the calls and checks must stay in this order.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.removeAd));
        assertEquals(RemoveAdActivity.class.getName(), next(a));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.privacyPolicy));
        assertEquals(Uri.parse(a.getString(R.string.privacyPolicy)), shadowOf(a).getNextStartedActivity().getData());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.moreApps));
        assertEquals("market://search?q=pub:" + a.getString(R.string.moreAppsLink), shadowOf(a).getNextStartedActivity().getData().toString());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.rateUs));
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getData().toString());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shareApp));
        // Sharing goes through a chooser; the actual send intent, with the store link as its text,
        // is the chooser's EXTRA_INTENT.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + a.getPackageName()));
    }

    /**
     * Idles after setup so that posted work, such as filling in the price and hiding the progress
     * bar, has run before the caller reads the views.
     */
    static RemoveAdActivity removeAds() {
        RemoveAdActivity a = Robolectric.buildActivity(RemoveAdActivity.class).setup().get();
        idle();
        return a;
    }

    /**
     * Three launches in a row. With nothing queued, the purchase flow buys nothing. With a buy
     * queued, the user becomes paid and the purchase is acknowledged. A free user who already owns
     * the product is told so and ends up paid again.
     */
    @Test
    public void removeAdsBuysOnlyWhenTheStoreSaysSo() {
        prefs.setAppUserType(Const.FreeUser);
        RemoveAdActivity cancelled = removeAds();
        assertEquals("just in US$1.99", ((TextView) cancelled.findViewById(R.id.priceTv)).getText().toString());
        assertEquals(View.GONE, cancelled.findViewById(R.id.progressBar).getVisibility());
        // No purchase is queued, so the click leaves the user free and opens no dialog.
        cancelled.findViewById(R.id.btnRemoveAd).performClick();
        idle();
        assertEquals(Const.FreeUser, prefs.getAppUserType());
        assertNull(ShadowDialog.getLatestDialog());

        // The queued buy completes on the next click's flow, which then shows the congratulations
        // dialog.
        BillingClient.buyOnNextFlow(Const.Item_SKU_Product);
        RemoveAdActivity bought = removeAds();
        bought.findViewById(R.id.btnRemoveAd).performClick();
        idle();
        assertEquals(Const.PaidUser, prefs.getAppUserType());
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ReaderTest.shown(done.getWindow().getDecorView()).contains("Congratulations"));
        assertTrue(BillingClient.newBuilder(bought).build().queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().get(0).isAcknowledged());

        // The product is still owned from the previous step; only the stored type is put back to
        // free.
        prefs.setAppUserType(Const.FreeUser);
        RemoveAdActivity owned = removeAds();
        owned.findViewById(R.id.btnRemoveAd).performClick();
        idle();
        assertEquals("You are already premium member ", ShadowToast.getTextOfLatestToast());
        assertEquals(Const.PaidUser, prefs.getAppUserType());

        // The cancel button closes the remove-ads screen.
        owned.findViewById(R.id.cancel).performClick();
        assertTrue(owned.isFinishing());
    }

    /**
     * Goes through the main screen's text-files button and builds the list from the intent it
     * started, so the list gets the same fileType extra the button sends.
     */
    static FilesListViewActivity list() throws Exception {
        MainActivity main = MainScreenTest.main();
        main.findViewById(R.id.textFilesIV).performClick();
        FilesListViewActivity a = Robolectric.buildActivity(FilesListViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return a;
    }

    /**
     * Taps the first row, then idles so the interstitial and the start of the reader both run
     * before the caller checks them.
     */
    static void read(FilesListViewActivity a) {
        ((RecyclerView) a.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
        idle();
    }

    /**
     * Counter trace with a cleared Singleton: read 1 shows an ad and sets the counter to 1. Reads
     * 2 and 3 show none and leave the counter at 0. Read 4 shows the second ad. A paid user gets
     * neither the banner nor an interstitial. A free user with no active network gets no banner.
     */
    @Test
    public void fileListShowsBannerAndInterstitialToFreeUsersOnline() throws Exception {
        Books.txt(dir, "ad.txt", 2);
        FilesListViewActivity a = list();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adLayout).getVisibility());
        assertTrue(ReaderTest.shown(a.findViewById(R.id.adView)).contains("Ad"));
        read(a);
        assertEquals(1, FullScreenAd.shownCount);
        assertEquals(BookViewActivity.class.getName(), next(a));
        assertEquals(1, Singleton.getInstance().getInterstitialAdCounter());
        read(a);
        read(a);
        assertEquals(1, FullScreenAd.shownCount);
        assertEquals(0, Singleton.getInstance().getInterstitialAdCounter());
        read(a);
        assertEquals(2, FullScreenAd.shownCount);

        // Clears the Singleton left by the free run, so the paid list starts over with its own
        // state.
        prefs.setAppUserType(Const.PaidUser);
        Singleton.getInstance().clear();
        FilesListViewActivity paid = list();
        assertEquals(View.GONE, paid.findViewById(R.id.adLayout).getVisibility());
        read(paid);
        assertEquals(2, FullScreenAd.shownCount);
        assertEquals(BookViewActivity.class.getName(), next(paid));

        prefs.setAppUserType(Const.FreeUser);
        Singleton.getInstance().clear();
        // A null active network is treated as offline, and the banner layout stays hidden.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(View.GONE, list().findViewById(R.id.adLayout).getVisibility());
    }
}
