/*
 * Stand-in for Android's MediaStore provider (authority "media"), which the system runs on a
 * device. It answers MediaStore.Files queries over the files under external storage: each query
 * walks the folder into an in-memory SQLite table (_id, _data, _display_name, _size,
 * date_modified in seconds) and runs the caller's projection, selection and sort order on it.
 * Runs and tests register it with Robolectric.setupContentProvider(MediaProvider.class, "media");
 * the app's manifest does not declare it.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class MediaProvider extends ContentProvider {
    static final String TABLE = "files";
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, _size INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        db.delete(TABLE, null, null);
        db.beginTransaction();
        try {
            scan(Environment.getExternalStorageDirectory());
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
            } else {
                ContentValues v = new ContentValues();
                v.put("_data", f.getAbsolutePath());
                v.put("_display_name", f.getName());
                v.put("_size", f.length());
                v.put("date_modified", f.lastModified() / 1000);
                db.insert(TABLE, null, v);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
