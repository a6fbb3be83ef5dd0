/*
 * Entry point for files handed in by other apps. After a permission check, it forwards the URI
 * from an ACTION_VIEW intent's data, or from an ACTION_SEND intent's EXTRA_STREAM, to
 * BookViewActivity with the "VIEW_CATALOG" action, the same form FilesListViewActivity uses. It
 * then closes itself.
 */
package com.midenor.apps.ebookreader.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.midenor.apps.ebookreader.utility.Utility;

public class OpenActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Without permission the user is sent to PermissionActivity, and this activity finishes
        // before reading the intent, so the incoming file is not opened.
        if (!hasPermissions()) {
            Intent intent = new Intent(this, PermissionActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            Utility.logCatMsg("action " + action);
            if (Intent.ACTION_VIEW.equals(action)) {
                Uri uri = intent.getData();
                if (uri != null) {
                    Utility.logCatMsg("uri...");
                    startActivity(new Intent(OpenActivity.this, BookViewActivity.class)
                            .setAction("VIEW_CATALOG")
                            .putExtra(Intent.EXTRA_STREAM, uri));
                }
                finish();
            } else if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null) {
                    Utility.logCatMsg("uri...");
                    startActivity(new Intent(OpenActivity.this, BookViewActivity.class)
                            .setAction("VIEW_CATALOG")
                            .putExtra(Intent.EXTRA_STREAM, uri));
                }
                finish();
            } else {
                finish();
            }
        }
    }
}
