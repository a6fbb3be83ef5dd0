/*
 * Puts the launch of another screen behind storage access. checkAndLunchActivity saves the target
 * intent in a field. If access is already held, it starts that intent and closes this screen;
 * otherwise it asks for access. On Android 11 and later it opens the system all-files-access
 * settings with request code 222, and onActivityResult launches the saved intent once access is
 * granted. On older versions it requests runtime read/write permissions with code 34, and
 * onRequestPermissionsResult calls checkAndLunchActivity again.
 */
package com.midenor.apps.ebookreader.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.midenor.apps.ebookreader.utility.Utility;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

public abstract class BaseActivity extends AppCompatActivity {
     /**
      * Target intent kept between the access request and the callback that finally starts it, so
      * it must be set before any request goes out.
      */
     Intent intent;

    /**
     * On Android 11 and later, only all-files access counts. From 6.0 to 10, read-external-storage
     * must be granted. Below 6.0 permissions come with installation, so the result is true.
     */
    protected boolean hasPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            return false;
        }
        return true;
    }

    @SuppressLint("NewApi")
    protected void checkAndLunchActivity(Intent intent) {
        // Saved before branching, because both result callbacks launch this field rather than the
        // argument.
        this.intent = intent;
        if (!hasPermissions()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                //Android is 11 (R) or above
                try {
                    // The package URI opens this app's own toggle rather than the general list.
                    Intent intent2 = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent2, 222);
                } catch (Exception e) {
                    //fall back to the general all files access screen
                    Intent intent1 = new Intent();
                    intent1.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent1, 222);
                }
            } else {
                //below android 11
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 34);
            }
        } else {
            // Finishing after the hand-off removes this screen from the back stack.
            startActivity(intent);
            finish();
        }
    }

    @Override // androidx.fragment.app.FragmentActivity
    public void onRequestPermissionsResult(int i, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Other request codes and an empty result array are ignored.
        if (i != 34 || grantResults.length <= 0) {
            return;
        }
        // Only the first result, read access, decides. Re-entering checkAndLunchActivity re-checks
        // access before launching.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkAndLunchActivity(intent);
        } else {
            Utility.Toast(this, getResources().getString(R.string.permission_denied_message2));
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.logCatMsg("onActivityResult  requestCode :" + requestCode);
        // Both settings intents use 222, so either route returns here.
        if (requestCode == 222) {
            if (Environment.isExternalStorageManager()) {
                startActivity(intent);
                finish();
            } else {
                Utility.Toast(this, "Allow permission for storage access!");
            }
        }
    }
}
