/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A book read by the engine: its paragraphs, its contents tree and its metadata.
 */
public class BookModel {
    public final List<String> paragraphs = new ArrayList<>();
    public final TOCTree TOCTree = new TOCTree();
    public String title;
    public String authors;

    public void addParagraph(String text) {
        String t = text.replaceAll("\\s+", " ").trim();
        if (!t.isEmpty()) {
            paragraphs.add(t);
        }
    }
}
