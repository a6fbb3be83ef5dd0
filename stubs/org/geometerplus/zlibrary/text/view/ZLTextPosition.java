/*
 * Plain stand-in for the FBReader book engine, which no registry here serves: the members this
 * app calls. It reads txt, rtf, fb2, epub and pdf books into paragraphs, metadata and a table of
 * contents; the app's own FBReaderView draws them.
 */
package org.geometerplus.zlibrary.text.view;

/**
 * A place in a book: a paragraph, an element in it and a character in that element.
 */
public class ZLTextPosition {
    private final int paragraphIndex;
    private final int elementIndex;
    private final int charIndex;

    public ZLTextPosition(int paragraphIndex, int elementIndex, int charIndex) {
        this.paragraphIndex = paragraphIndex;
        this.elementIndex = elementIndex;
        this.charIndex = charIndex;
    }

    public int getParagraphIndex() {
        return paragraphIndex;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    public int getCharIndex() {
        return charIndex;
    }

    public boolean samePositionAs(ZLTextPosition other) {
        return other != null && paragraphIndex == other.paragraphIndex
                && elementIndex == other.elementIndex && charIndex == other.charIndex;
    }

    @Override
    public String toString() {
        return paragraphIndex + ":" + elementIndex + ":" + charIndex;
    }
}
