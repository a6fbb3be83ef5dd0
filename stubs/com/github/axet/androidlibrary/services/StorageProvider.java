/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.services;

import android.content.Intent;
import android.net.Uri;

import com.github.axet.androidlibrary.app.Storage;

/**
 * Intents that hand a file to other apps under a chosen name and type.
 */
public class StorageProvider {
    private static final StorageProvider provider = new StorageProvider();

    public static StorageProvider getProvider() {
        return provider;
    }

    public Intent openIntent(Uri uri, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, Storage.getTypeByName(name));
        intent.putExtra(Intent.EXTRA_TITLE, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public Intent shareIntent(Uri uri, String subject, String type, String name) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Intent.createChooser(intent, subject);
    }
}
