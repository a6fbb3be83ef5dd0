/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.widgets;

import android.graphics.Bitmap;

public class CacheImagesAdapter {

    /**
     * One image made off the main thread for one item; bm is set once it is done.
     */
    public static class DownloadImageTask {
        public final Object item;
        public Object view;
        public Bitmap bm;
        public volatile boolean done;

        public DownloadImageTask(Object item, Object view) {
            this.item = item;
            this.view = view;
        }
    }
}
