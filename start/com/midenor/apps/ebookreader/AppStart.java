package com.midenor.apps.ebookreader;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import com.midenor.apps.ebookreader.activities.MainActivity;
import com.midenor.apps.ebookreader.activities.SplashScreenActivity;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric the way Android would, doing the system's part and no more: the
 * manifest's provider and the MediaStore stand-in, the files of -Dstart.dir in external storage,
 * the launcher activity, the clock past the splash, all-files access granted when the app asks,
 * and each started activity followed to the main screen. It prints each screen and saves a
 * screenshot of it under target/screens. It is not a test and asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    int shots;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File external = AndroidSystem.boot();
        File from = new File(System.getProperty("start.dir", "."));
        File[] files = from.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    Files.copy(f.toPath(), new File(external, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        System.out.println("All-files access at start: " + Environment.isExternalStorageManager());
        Activity activity = show(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        for (int steps = 0; steps < 10 && !(activity instanceof MainActivity); steps++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(next.getAction())) {
                System.out.println("Settings: all-files access granted");
                AndroidSystem.setAllFilesAccess(true);
                shadowOf(activity).receiveResult(next, Activity.RESULT_OK, null);
                continue;
            }
            activity = show(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            if (activity.findViewById(R.id.btnAllowPermission) != null) {
                activity.findViewById(R.id.btnAllowPermission).performClick();
            }
        }
        if (activity instanceof MainActivity) {
            TextView count = activity.findViewById(R.id.fileSizeTv);
            for (int i = 0; i < 100 && count.getText().length() == 0; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("MainActivity shows " + count.getText() + " files");
            shot(activity);
        }
    }

    Activity show(Activity activity) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        shot(activity);
        return activity;
    }

    void shot(Activity activity) throws IOException {
        View v = activity.getWindow().getDecorView();
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            return;
        }
        Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bm));
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        try (FileOutputStream os = new FileOutputStream(f)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot: " + f);
    }
}
