package com.midenor.apps.ebookreader.app;

import android.app.Application;

import com.midenor.apps.ebookreader.utility.AppOpenManager;

/**
 * The application: it starts the app-open ad manager, which follows the app's activities.
 */
public class BookApplication extends Application {
    AppOpenManager appOpenManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appOpenManager = new AppOpenManager(this);
    }
}
