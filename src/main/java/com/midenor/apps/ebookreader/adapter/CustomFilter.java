/*
 * Filters on a worker thread and shows the result on the UI thread. performFiltering builds a new
 * list of matches from the list given at construction, and publishResults swaps it in as the
 * adapter's items and refreshes the view.
 */
package com.midenor.apps.ebookreader.adapter;

import android.widget.Filter;

import com.midenor.apps.ebookreader.model.ModelFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the files whose name contains the typed text, ignoring case; an empty text keeps all.
 */
public class CustomFilter extends Filter {
    private final List<ModelFile> filterList;
    private final RecyclerViewAdapter adapter;

    public CustomFilter(List<ModelFile> filterList, RecyclerViewAdapter adapter) {
        this.filterList = filterList;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        List<ModelFile> filtered = new ArrayList<>();
        // A null constraint counts as empty. Both sides are lowercased with Locale.ROOT so
        // matching does not depend on the device language, e.g. "Book" matches "my book.pdf".
        String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
        // Iterates over a copy rather than over the shared list itself.
        for (ModelFile file : new ArrayList<>(filterList)) {
            if (text.isEmpty() || file.getFileName().toLowerCase(Locale.ROOT).contains(text)) {
                filtered.add(file);
            }
        }
        results.count = filtered.size();
        results.values = filtered;
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Only the adapter's items are replaced; filterList stays whole, so every later search
        // starts from the full list.
        adapter.mRecyclerViewItems = (List<ModelFile>) results.values;
        adapter.notifyDataSetChanged();
    }
}
