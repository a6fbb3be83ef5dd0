/*
 * Shows a list of ModelFile entries as rows, each with the file name, a blank detail line and an
 * icon picked by file type. Row taps and option-icon taps are passed to a listener registered
 * through setOnRecyclerViewItemClick. getFilter hands a CustomFilter the filter list and this
 * adapter. The displayed list and the filter list start out as the same list reference.
 */
package com.midenor.apps.ebookreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.midenor.apps.ebookreader.model.ModelFile;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.MainConstant;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Backs getItemCount and onBindViewHolder, so its contents decide what is shown and at which
     * position.
     */
    public List<ModelFile> mRecyclerViewItems ;
    public List<ModelFile> mRecyclerViewFileterItems ;
    /**
     * Listener for both click handlers; it must be set before any row is tapped, because the
     * handlers call it without checking it.
     */
    onRecyclerViewItemClick onRecyclerViewItemClick;
    /**
     * A constructor that initializes the RecyclerViewAdapter with Context and
     * the RecyclerView items
     */
    public RecyclerViewAdapter(Context context, List<ModelFile> recyclerViewItems,
                               ArrayList<String> favoriteList) {
        new SharedPrefs(context);
        mRecyclerViewItems = recyclerViewItems;
        // Only the reference is stored, so both fields point at the caller's list until one is
        // reassigned.
        this.mRecyclerViewFileterItems = recyclerViewItems;
    }
    @Override
    public int getItemViewType(int position) {
        mRecyclerViewItems.get(position);
        // Every row reports type 0, so onCreateViewHolder inflates one layout whatever viewType it
        // receives.
        return 0;
    }

    /**
     * Created lazily on the first getFilter call and reused afterwards, keeping the list reference
     * it was given then.
     */
    CustomFilter filter ;
    @Override
    public Filter getFilter() {
        if(filter == null)
            filter = new CustomFilter(mRecyclerViewFileterItems,this);
        return filter;
    }

    /**
     * This method creates the RecyclerView.ViewHolder for a list row.
     *
     * @param viewGroup ViewGroup container for the item
     * @param viewType type of view to be inflated
     * @return viewHolder to be inflated
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the row itself while the
        // parent still supplies layout params.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.tracking_info_row, viewGroup, false);
        return new MenuItemViewHolder(view);

    }

    /**
     * Updates the RecyclerView.ViewHolder contents with the item at the given position
     * and sets up its click listeners.
     *
     * @param viewHolder The type of RecyclerView.ViewHolder to populate
     * @param position Item position in the adapter
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        getItemViewType(position);
        // The cast holds because onCreateViewHolder only ever returns MenuItemViewHolder.
        final MenuItemViewHolder itemHolder = (MenuItemViewHolder) viewHolder;
        final ModelFile menuItem = mRecyclerViewItems.get(position);
        // For a null entry nothing is rebound, so a recycled holder keeps its earlier text, icon
        // and listeners.
        if (menuItem != null) {
                itemHolder.fileNameTv.setText(menuItem.getFileName());
                itemHolder.fileDetailTv.setText("");
            // A file type matching none of the four constants leaves whatever icon the recycled
            // view last showed.
            if(menuItem.getFileType() == MainConstant.FileTypePDF){
                itemHolder.fileIcon.setImageResource(R.drawable.pdf);
            }else if(menuItem.getFileType() == MainConstant.FileTypeEbook){
                itemHolder.fileIcon.setImageResource(R.drawable.ic_ebook);
            }else if(menuItem.getFileType() == MainConstant.FileTypeRtf){
                itemHolder.fileIcon.setImageResource(R.drawable.ic_rtf);
            }else if(menuItem.getFileType() == MainConstant.FileTypeTxt){
                itemHolder.fileIcon.setImageResource(R.drawable.ic_text);
            }
            itemHolder.fileLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRecyclerViewItemClick.onItemClick(menuItem);
                }
            });

            // The position passed on is the one from this bind, captured by the listener when the
            // row was bound.
            itemHolder.optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRecyclerViewItemClick.onMenuItemClick(position, menuItem,view);
                }
            });
        }
    }
    /**
     * The number of items in the menu collection
     *
     * @return size of collection
     */
    @Override
    public int getItemCount() {
        return mRecyclerViewItems.size();
    }

    /**
     * Custom implementation of a RecyclerView.ViewHolder for use in this
     * RecyclerView
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder {
        private TextView fileNameTv;
        private TextView fileDetailTv;
        private ImageView optionView;
        private ImageView fileIcon;
        private ImageView favoriteFile;
        LinearLayout fileLayout;

        /**
         * Looks up each child view once per inflated row, so later binds only set values on stored
         * references.
         */
        MenuItemViewHolder(View itemView) {
            super(itemView);

            fileNameTv = itemView.findViewById(R.id.fileNameTv);
            fileDetailTv = itemView.findViewById(R.id.fileDetailTv);
            optionView = itemView.findViewById(R.id.optionView);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            favoriteFile = itemView.findViewById(R.id.favoriteFile);
            fileLayout = itemView.findViewById(R.id.fileLayout);
        }

    }
    /**
     * Replaces any earlier listener; rows already bound call the new one because their handlers
     * read this field when clicked.
     */
    public void setOnRecyclerViewItemClick(onRecyclerViewItemClick onRecyclerViewItemClick){
        this.onRecyclerViewItemClick = onRecyclerViewItemClick;
    }
}
