/*
 * Stand-in for part of com.github.axet.androidlibrary, which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.github.axet.androidlibrary.widgets;

import java.util.ArrayList;
import java.util.List;

public class TreeListView {

    /**
     * A node of a tree shown as rows: its children, its depth and whether it is open or chosen.
     */
    public static class TreeNode {
        public TreeNode parent;
        public Object tag;
        public List<TreeNode> nodes = new ArrayList<>();
        public boolean expanded;
        public boolean selected;
        public int level;

        public TreeNode() {
            expanded = true;
        }

        public TreeNode(TreeNode parent, Object tag) {
            this.parent = parent;
            this.tag = tag;
            this.level = parent.level + 1;
        }
    }
}
