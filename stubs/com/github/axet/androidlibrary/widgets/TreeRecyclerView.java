/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of the open rows of a tree; tapping a row with children opens or closes it.
 */
public class TreeRecyclerView extends RecyclerView {

    public TreeRecyclerView(Context context) {
        super(context);
        setLayoutManager(new LinearLayoutManager(context));
        final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View child = findChildViewUnder(e.getX(), e.getY());
                if (child == null || !(getAdapter() instanceof TreeAdapter)) {
                    return false;
                }
                int position = getChildAdapterPosition(child);
                if (position != NO_POSITION) {
                    ((TreeAdapter<?>) getAdapter()).toggle(position);
                }
                return false;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
    }

    public void setSelection(int position) {
        scrollToPosition(position);
    }

    public abstract static class TreeAdapter<T extends TreeHolder> extends RecyclerView.Adapter<T> {
        public TreeListView.TreeNode root = new TreeListView.TreeNode();
        List<TreeListView.TreeNode> items = new ArrayList<>();

        /**
         * Lists the rows again: every child of an open node, depth first.
         */
        public void load() {
            items.clear();
            add(root);
            notifyDataSetChanged();
        }

        void add(TreeListView.TreeNode node) {
            for (TreeListView.TreeNode n : node.nodes) {
                items.add(n);
                if (n.expanded) {
                    add(n);
                }
            }
        }

        public void toggle(int position) {
            TreeListView.TreeNode n = getItem(position);
            if (!n.nodes.isEmpty()) {
                n.expanded = !n.expanded;
                load();
            }
        }

        public TreeListView.TreeNode getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    public static class TreeHolder extends RecyclerView.ViewHolder {
        public TreeHolder(View itemView) {
            super(itemView);
        }

        public int getAdapterPosition(TreeAdapter<?> adapter) {
            return getAdapterPosition();
        }
    }
}
