/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * The text view's state: where the shown text starts and its direction.
 */
public class ZLTextView {
    public boolean rtlMode;
    private ZLTextPosition start = new ZLTextPosition(0, 0, 0);

    public ZLTextPosition getStartCursor() {
        return start;
    }

    public void gotoPosition(ZLTextPosition position) {
        start = position;
    }
}
