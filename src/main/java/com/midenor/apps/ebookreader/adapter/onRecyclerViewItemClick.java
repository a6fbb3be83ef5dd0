/*
 * Callback through which the adapter reports row taps and option-icon taps.
 */
package com.midenor.apps.ebookreader.adapter;

import android.view.View;

import com.midenor.apps.ebookreader.model.ModelFile;

public interface onRecyclerViewItemClick {
    void onItemClick(Object item);
    void onMenuItemClick(int position,ModelFile item, View view);
}
