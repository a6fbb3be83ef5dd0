/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of contents entry, its paragraph and its sub-entries; the root has no text.
 */
public class TOCTree {
    private final List<TOCTree> subtrees = new ArrayList<>();
    private String text;
    private Reference reference;

    public TOCTree() {
    }

    public TOCTree(TOCTree parent, String text, int paragraphIndex) {
        this.text = text;
        this.reference = new Reference(paragraphIndex);
        parent.subtrees.add(this);
    }

    public String getText() {
        return text;
    }

    public Reference getReference() {
        return reference;
    }

    public boolean hasChildren() {
        return !subtrees.isEmpty();
    }

    public List<TOCTree> subtrees() {
        return subtrees;
    }

    public static class Reference {
        public final int ParagraphIndex;

        public Reference(int paragraphIndex) {
            ParagraphIndex = paragraphIndex;
        }
    }
}
