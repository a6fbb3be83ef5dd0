/*
 * Offers a short toast on the given context, and debug logging under one tag shared by the app.
 */
package com.midenor.apps.ebookreader.utility;

import android.content.Context;
import android.util.Log;

public class Utility {

    public static void Toast(Context context, String message) {
        android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void logCatMsg(String message) {
        Log.d("EbookReader", message);
    }
}
