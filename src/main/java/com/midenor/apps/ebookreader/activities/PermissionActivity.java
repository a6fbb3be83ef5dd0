/*
 * Screen that asks for storage access before the app goes on. Its button passes a MainActivity
 * intent to the base class's checkAndLunchActivity, whose code decides how access is requested.
 */
package com.midenor.apps.ebookreader.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.midenor.ebookreader.allbookredaer.pdfreader.R;

public class PermissionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        findViewById(R.id.btnAllowPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                checkAndLunchActivity(intent);
            }
        });
        // From Android 11 (API 30) on, the texts describe all-files access instead of the layout's
        // default wording.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            TextView tvTitle = findViewById(R.id.permissionTitleTv);
            TextView tvSubHanding = findViewById(R.id.subHandingTv);
            tvTitle.setText("All File Access Permission Required");
            tvSubHanding.setText("eBook  reader app required Access Permission Required in order to show show all document and ebook format files.");
        }
    }
}
