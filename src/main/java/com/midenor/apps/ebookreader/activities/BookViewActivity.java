/*
 * Shows an e-book. onCreate reads a Uri from the launching intent's EXTRA_STREAM, loads and reads
 * it through Storage, and hands the result to an FBReaderView in continuous-scroll mode; any
 * RuntimeException during loading closes the screen. The options menu switches between paging and
 * scrolling, toggles right-to-left, sets fixed font sizes and opens a table-of-contents dialog
 * filled by the nested adapter. onPause writes the reading position into the book's recent info,
 * onDestroy closes the opened book, and the volume keys scroll the text.
 */
package com.midenor.apps.ebookreader.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.axet.androidlibrary.widgets.TreeListView;
import com.github.axet.androidlibrary.widgets.TreeRecyclerView;
import com.midenor.apps.ebookreader.app.Storage;
import com.midenor.apps.ebookreader.utility.Utility;
import com.midenor.apps.ebookreader.widgets.FBReaderView;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.util.List;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.text.view.ZLTextView;

public class BookViewActivity extends AppCompatActivity {

     Storage storage;
    FBReaderView fb;
     Storage.Book book;
     Storage.FBook fbook;
     Runnable invalidateOptionsMenu;

    /**
     * Builds a tree of TreeNodes from the book's TOC entries and marks the entry the reader is
     * currently in, together with its ancestors.
     */
    public class TOCAdapter extends  TreeRecyclerView.TreeAdapter<TOCHolder> {

        /**
         * Entry the reader is in; it is matched to nodes by paragraph index, not by identity.
         */
        TOCTree current;

        public TOCAdapter(List<TOCTree> list, TOCTree value) {
            current = value;
            loadTOC(root, list);
            load();
        }

         /**
          * Depth-first copy of the TOC. A match selects its node and expands the parent. After a
          * node's children are loaded, an expanded node is also selected and expands its own
          * parent, so the marking climbs the tree. Example: if current is 2.1, node 2 is expanded;
          * node 2 is then selected and its parent is expanded.
          */
         void loadTOC(TreeListView.TreeNode parent, List<TOCTree> list) {
            for (TOCTree elm : list) {
                TreeListView.TreeNode node = new TreeListView.TreeNode(parent, elm);
                parent.nodes.add(node);
                if (equals(elm, current)) {
                    node.selected = true;
                    parent.expanded = true;
                }
                if (elm.hasChildren()) {
                    loadTOC(node, elm.subtrees());
                    if (node.expanded) {
                        node.selected = true;
                        parent.expanded = true;
                    }
                }
            }
        }

        /**
         * Linear scan of the visible rows for the first one whose paragraph index matches current;
         * returns -1 when none does.
         */
        public int getCurrent() {
             for (int i = 0; i < getItemCount(); i++) {
                 TreeListView.TreeNode t = getItem(i);
                 if (equals((TOCTree) t.tag, current)) {
                     return i;
                 }
             }
             return -1;
        }

        @Override
        public TOCHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(BookViewActivity.this).inflate(R.layout.toc_item, null);
            return new TOCHolder(view);
        }

        @Override
        public void onBindViewHolder(final TOCHolder holder, int position) {
           final TreeListView.TreeNode n = getItem(holder.getAdapterPosition(this));
           final TOCTree tag = (TOCTree) n.tag;
            ImageView expand = holder.itemView.findViewById(R.id.expand);
            // INVISIBLE rather than GONE keeps the icon's space, so leaf text lines up with
            // entries that have children.
            if (n.nodes.isEmpty()) {
                expand.setVisibility(View.INVISIBLE);
            } else {
                expand.setVisibility(View.VISIBLE);
            }
            expand.setImageResource(n.expanded ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
            // Indents 20 px per level, so a level-3 entry starts 60 px in.
            holder.itemView.setPadding(n.level * 20, 0, 0, 0);
            // Selected rows, the current entry and its ancestors, are bold with an unfiltered
            // icon; all others get a grey icon.
            if (n.selected) {
                holder.textView.setTypeface(null, Typeface.BOLD);
                holder.icon.setColorFilter(null);
            } else {
                holder.icon.setColorFilter(Color.GRAY);
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
            holder.textView.setText(tag.getText());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row is looked up again at click time, so the entry comes from the
                    // holder's current position.
                    TOCTree t = (TOCTree) getItem(holder.getAdapterPosition(TOCAdapter.this)).tag;
                    // Only leaf entries jump and close the dialog; clicks on entries with children
                    // do not navigate here.
                    if (!t.hasChildren()) {
                        fb.gotoPosition(t.getReference());
                        // tocdialog is assigned in showTOC before the dialog is shown, so it is
                        // set by the time a row can be clicked.
                        tocdialog.dismiss();
                    }
                }
            });
        }

        /**
         * Null entries or null references never match, so a missing current element leaves every
         * row unselected.
         */
        boolean equals(TOCTree a, TOCTree b) {
            if (a == null || b == null) {
                return false;
            }
            TOCTree.Reference ar = a.getReference();
            TOCTree.Reference br = b.getReference();
            if (ar == null || br == null) {
                return false;
            } else if (ar.ParagraphIndex == br.ParagraphIndex) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static class TOCHolder extends TreeRecyclerView.TreeHolder {
        ImageView icon;
        TextView textView;

        public TOCHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.image);
            textView = itemView.findViewById(R.id.text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_book);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("View ");
        setSupportActionBar(toolbar);
        storage = new Storage(this);
        fb = findViewById(R.id.main_view);
        // Starts in continuous scrolling, the same mode the Scroll menu item restores.
        fb.setWidget(FBReaderView.Widgets.CONTINUOUS);
        fb.setWindow(getWindow());
        fb.setActivity(this);
        if (getIntent() != null) {
            // The book arrives as a Uri in EXTRA_STREAM. A failure in load, read or loadBook is
            // logged and the screen finishes.
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            try {
                book = storage.load(uri);
                fbook = storage.read(book);
                fb.loadBook(fbook);
            } catch (RuntimeException e) {
                Utility.logCatMsg("Error "+ e.getMessage());
                finish();
            }
        }
        if(fb.isPinch()) {
            fb.pinchClose();
            Utility.logCatMsg("true");
        }
    }

    void updateToolbar() {
        if (invalidateOptionsMenu != null) {
            invalidateOptionsMenu.run();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The theme is reapplied on every resume.
        updateTheme();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on pause stores the position every time the screen leaves the foreground.
        savePosition();
    }

    /**
     * Builds new recent info from the view's loaded book with the current position. If a recent
     * file already exists, it compares against it and skips the write when nothing changed;
     * otherwise it keeps the stored font sizes and last value. A stored file that cannot be parsed
     * is logged, and the new info is still saved.
     */
    void savePosition() {
        if (book == null)
            return;
        // Reads the book from the view rather than the field; nothing is saved before a book is
        // loaded.
        Storage.FBook fbook = fb.book;
        if (fbook == null)
            return;
        Storage.RecentInfo ri = new Storage.RecentInfo(fbook.info);
        ri.position = fb.getPosition();
        Uri uri = storage.recentUri(book);
        if (com.github.axet.androidlibrary.app.Storage.exists(this, uri)) {
            try {
                Storage.RecentInfo old = new Storage.RecentInfo(this, uri);
                // A null font size or bookmark set in the new info counts as matching what is
                // stored, and a stored null position always forces a write.
                if (old.position != null && ri.position.samePositionAs(old.position) && (ri.fontsize == null || old.fontsize != null && ri.fontsize.equals(old.fontsize)) && ri.equals(old.fontsizes) && (ri.bookmarks == null || old.bookmarks != null && ri.bookmarks.equals(old.bookmarks))) // nothing to update
                    return;
                // When the last value differs, the stored recent file is moved into the storage
                // path before merging.
                if (book.info.last != old.last)
                    storage.move(uri, storage.getStoragePath());
                ri.merge(old.fontsizes, old.last);
            } catch (RuntimeException e) {
                Utility.logCatMsg("Unable to load JSON" + e.getMessage());
            }
        }
        // Reached when no recent file exists, when something changed, or when the stored JSON
        // failed to load.
        book.info = ri;
        storage.save(book);
        Utility.logCatMsg( "savePosition " + ri.position);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the field after closing means a repeated destroy does not close the book again.
        if (fbook != null) {
            fbook.close();
            fbook = null;
        }
        book = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The TOC item is consumed here; every other item also falls through to super, whose
        // result is returned.
        if (item.getItemId() == R.id.action_toc) {
            showTOC();
            return true;
        }
        if (item.getItemId() == R.id.action_rtl) {
            // Flips right-to-left on the reader's text view, resets the view so the text is laid
            // out again, and refreshes the toolbar.
            ZLTextView view = fb.app.BookTextView;
            view.rtlMode = !view.rtlMode;
            fb.reset();
            updateToolbar();
        }
        else  if (item.getItemId() == R.id.action_page) {
            // A reset follows each widget switch so the new mode takes effect.
            fb.setWidget(FBReaderView.Widgets.PAGING);
            fb.reset();
        }
        else if (item.getItemId() == R.id.action_Scroll) {
            fb.setWidget(FBReaderView.Widgets.CONTINUOUS);
            fb.reset();
        }
        else  if (item.getItemId() == R.id.size15) {
            // The font-size items map to fixed sizes from 15 to 55 in steps of 5.
            fb.setFontsizeFB(15);
        }
        else   if (item.getItemId() == R.id.size20) {
            fb.setFontsizeFB(20);
        }
        else   if (item.getItemId() == R.id.size25) {
            fb.setFontsizeFB(25);
        }
        else if (item.getItemId() == R.id.size30) {
            fb.setFontsizeFB(30);
        }
        else if (item.getItemId() == R.id.size35) {
            fb.setFontsizeFB(35);
        }
        else  if (item.getItemId() == R.id.size40) {
            fb.setFontsizeFB(40);
        }
        else  if (item.getItemId() == R.id.size45) {
            fb.setFontsizeFB(45);
        }
        else  if (item.getItemId() == R.id.size50) {
            fb.setFontsizeFB(50);
        }
        else  if (item.getItemId() == R.id.size55) {
            fb.setFontsizeFB(55);
        }
        return super.onOptionsItemSelected(item);
    }


    public void updateTheme() {
        fb.updateTheme();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view, menu);
        // The TOC item is hidden when the tree has no children, and left as inflated when the view
        // or tree is missing.
        MenuItem item = menu.findItem(R.id.action_toc);
        if (fb != null && fb.app.Model.TOCTree != null)
            item.setVisible(this.fb.app.Model.TOCTree.hasChildren());
        return true;
    }

    /**
     * Shared with the adapter's click handler, which dismisses it after a jump.
     */
    AlertDialog tocdialog;

    /**
     * Builds the dialog from the top-level TOC entries, with the reader's current element as the
     * one to highlight; the cancel button only closes the dialog.
     */
    void showTOC() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TOCTree value = fb.app.getCurrentTOCElement();
        final TOCAdapter a = new TOCAdapter(fb.app.Model.TOCTree.subtrees(), value);
        final TreeRecyclerView tree = new TreeRecyclerView(this);
        tree.setAdapter(a);
        builder.setView(tree);
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        tocdialog = builder.create();
        tocdialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // Scrolls so the current entry sits one row below the top. Example: current at row
                // 5 selects row 4. Rows 0 and 1, and -1 when not found, give no scroll because of
                // the i > 0 check.
                int i = a.getCurrent() - 1;
                if (i > 0)
                    tree.setSelection(i);
            }
        });
        tocdialog.show();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys run the reader's scroll-forward and scroll-backward actions and consume
        // the event.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            fb.app.runAction("volumeKeyScrollForward");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            fb.app.runAction("volumeKeyScrollBackward");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen but reports the key as not handled.
            finish();
            return false;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key-ups are consumed to match the consumed key-downs; all other keys pass
        // through.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        return false;
    }

}
