/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A RecyclerView adapter whose rows show an image made off the main thread by
 * downloadImageTask; a row shows its progress bar until its image is ready.
 */
public abstract class CacheImagesRecyclerAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    public static final String TAG = CacheImagesRecyclerAdapter.class.getSimpleName();

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Object, CacheImagesAdapter.DownloadImageTask> views = new HashMap<>();

    public CacheImagesRecyclerAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Starts making the item's image for the row view; the row shows progress until then.
     */
    public void downloadTask(final Object item, final Object view) {
        final CacheImagesAdapter.DownloadImageTask task = new CacheImagesAdapter.DownloadImageTask(item, view);
        views.put(view, task);
        downloadTaskUpdate(task, item, view);
        executor.execute(() -> {
            Bitmap bm = downloadImageTask(task);
            handler.post(() -> {
                task.bm = bm;
                task.done = true;
                if (views.get(task.view) == task) {
                    views.remove(task.view);
                    downloadTaskUpdate(task, task.item, task.view);
                }
            });
        });
    }

    /**
     * Drops the row's pending task, so a late result does not land on a reused row.
     */
    public void downloadTaskClean(Object view) {
        views.remove(view);
    }

    public void downloadTaskUpdate(CacheImagesAdapter.DownloadImageTask task, Object item, Object view) {
    }

    /**
     * Shows progress while the task runs, and its image once it is done.
     */
    public void updateView(CacheImagesAdapter.DownloadImageTask task, ImageView image, ProgressBar progress) {
        boolean running = task != null && !task.done;
        progress.setVisibility(running ? View.VISIBLE : View.GONE);
        if (task != null && task.done && task.bm != null) {
            image.setImageBitmap(task.bm);
        }
    }

    public abstract Bitmap downloadImageTask(CacheImagesAdapter.DownloadImageTask task);
}
