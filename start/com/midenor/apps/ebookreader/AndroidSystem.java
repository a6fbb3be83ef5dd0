package com.midenor.apps.ebookreader;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Binder;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The part of Android that the system does on a device and Robolectric leaves out: the
 * manifest's lifecycle provider, the MediaStore stand-in, the external storage volume and the
 * all-files access setting.
 */
public class AndroidSystem {

    /**
     * Sets up the providers and an empty external storage; returns its folder.
     */
    public static File boot() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, app.getPackageName() + ".lifecycle-process");
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), app.getPackageName());
        File external = ShadowEnvironment.addExternalDir("sdcard-" + System.nanoTime());
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        setAllFilesAccess(false);
        forgetFileProviderRoots();
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Each boot stands for a new process, whose file provider reads its roots (external storage
     * among them) afresh.
     */
    static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What the user sets on the all-files access settings page.
     */
    public static void setAllFilesAccess(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
