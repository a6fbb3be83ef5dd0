/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.app;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Locale;

/**
 * File helpers that take file:// and content:// Uris alike.
 */
public class Storage {

    public static boolean exists(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath()).exists();
        }
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            return is != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The file name: the last path segment of a file Uri, or the display name a provider gives.
     */
    public static String getName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    String name = c.getString(0);
                    if (name != null) {
                        return name;
                    }
                }
            } catch (RuntimeException ignored) {
            }
        }
        String name = uri.getLastPathSegment();
        return name == null ? "" : name;
    }

    /**
     * The extension of the file name, lower case, without the dot; empty when it has none.
     */
    public static String getExt(Context context, Uri uri) {
        return getExt(getName(context, uri));
    }

    public static String getExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String getTypeByName(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExt(name));
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(name);
        }
        return type == null ? "application/octet-stream" : type;
    }
}
