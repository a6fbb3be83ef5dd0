/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.fbreader.fbreader;

import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.zlibrary.text.view.ZLTextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The reader's application object: the open book, its text view and the named actions.
 */
public class FBReaderApp {
    public BookModel Model = new BookModel();
    public final ZLTextView BookTextView = new ZLTextView();
    private final Map<String, Runnable> actions = new HashMap<>();

    public void addAction(String id, Runnable action) {
        actions.put(id, action);
    }

    public void runAction(String id) {
        Runnable action = actions.get(id);
        if (action != null) {
            action.run();
        }
    }

    /**
     * The last entry, in reading order, that starts at or before the text view's position.
     */
    public TOCTree getCurrentTOCElement() {
        if (Model == null) {
            return null;
        }
        return find(Model.TOCTree, BookTextView.getStartCursor().getParagraphIndex(), null);
    }

    private TOCTree find(TOCTree tree, int paragraph, TOCTree best) {
        for (TOCTree t : tree.subtrees()) {
            if (t.getReference() == null || t.getReference().ParagraphIndex > paragraph) {
                return best;
            }
            best = find(t, paragraph, t);
        }
        return best;
    }
}
