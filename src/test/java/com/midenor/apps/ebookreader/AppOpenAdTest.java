/*
 * Checks that an app-open ad shows when the app returns to the foreground with the reader on top
 * of its task, and not when the main screen is on top. task sets the one running task that
 * ActivityManager reports. background pauses and stops the reader and lets a second of looper time
 * pass, and the test then starts and resumes it as a return to the app.
 */
package com.midenor.apps.ebookreader;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.ads.FullScreenAd;
import com.midenor.apps.ebookreader.activities.BookViewActivity;
import com.midenor.apps.ebookreader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alone in its class, so that its process lifecycle starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public class AppOpenAdTest {

    /**
     * Replaces ActivityManager's task list with a single task whose base and top activities are
     * the given classes.
     */
    static void task(Class<?> base, Class<?> top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(RuntimeEnvironment.getApplication(), base);
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), top);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(List.of(task));
    }

    static void background(ActivityController<?> c) {
        c.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Trace: the first launch shows nothing (0). A return with the reader on top shows one ad (1).
     * A return with the main screen on top adds none (still 1).
     */
    @Test
    public void appOpenAdShowsWhenTheAppReturnsToTheReader() throws Exception {
        // Boots here, since this class has no setUp and only one test.
        File dir = AndroidSystem.boot();
        Intent read = new Intent(RuntimeEnvironment.getApplication(), BookViewActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Books.txt(dir, "open.txt", 3)));
        task(MainActivity.class, BookViewActivity.class);
        ActivityController<BookViewActivity> c = Robolectric.buildActivity(BookViewActivity.class, read).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, FullScreenAd.shownCount);

        background(c);
        c.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FullScreenAd.shownCount);

        task(MainActivity.class, MainActivity.class);
        background(c);
        c.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FullScreenAd.shownCount);
    }
}
