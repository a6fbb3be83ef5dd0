/*
 * Displays an opened book's paragraphs either as a scrolling list or as one page of text, both
 * taken from the engine model's paragraph list. loadBook stores the book, moves the engine's text
 * view to the saved position and calls reset. reset rebuilds the child view for the current mode
 * and returns to that paragraph through show. Scrolling, page turns and contents jumps write the
 * first visible paragraph back into the engine's text view, so a change of mode or font size
 * resumes there. Pinching scales the text by a zoom factor kept apart from the saved size.
 */
package com.midenor.apps.ebookreader.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.midenor.apps.ebookreader.app.Storage;

import org.geometerplus.fbreader.bookmodel.TOCTree;
import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;

import java.util.List;

/**
 * The reader's view of an opened book. CONTINUOUS scrolls the paragraphs; PAGING shows the
 * paragraphs that fit the view from the current one. The engine's text view keeps the position.
 */
public class FBReaderView extends FrameLayout {
    /**
     * Text size in sp when the book's info has no saved size.
     */
    public static final int DEFAULT_FONTSIZE = 20;
    static final int TEXT = Color.rgb(0x21, 0x21, 0x21);
    static final int PAPER = Color.rgb(0xFB, 0xF8, 0xF0);

    public enum Widgets {CONTINUOUS, PAGING}

    public final FBReaderApp app = new FBReaderApp();
    public Storage.FBook book;
    /**
     * Takes effect on the next reset; setWidget alone does not rebuild the view.
     */
    Widgets widget = Widgets.CONTINUOUS;
    Window window;
    Activity activity;
    int fontsize = DEFAULT_FONTSIZE;
    /**
     * Pinch multiplier, held between 1 and 4, and never saved with the book. Shown size is
     * fontsize times zoom, e.g. 20 × 1.5 = 30 sp.
     */
    float zoom = 1;
    /**
     * At most one of scroll and page is non-null; reset clears both before creating the one for
     * the mode.
     */
    RecyclerView scroll;
    TextView page;
    /**
     * Index one past the last paragraph on the page, set by layoutPage. A forward turn starts the
     * next page there.
     */
    int pageEnd;
    final ScaleGestureDetector pinch;

    public FBReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The engine's volume-key actions turn a page or scroll by a screen.
        app.addAction("volumeKeyScrollForward", () -> turn(true));
        app.addAction("volumeKeyScrollBackward", () -> turn(false));
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each gesture step compounds on the current zoom, then clamps, e.g. zoom 3.5 with
                // factor 1.2 gives 4.2, held at 4.
                zoom = Math.max(1, Math.min(4, zoom * detector.getScaleFactor()));
                applyTextSize();
                return true;
            }
        });
    }

    public void setWidget(Widgets widget) {
        this.widget = widget;
    }

    public void setWindow(Window window) {
        this.window = window;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the book from its saved position, in its saved font size.
     */
    public void loadBook(Storage.FBook book) {
        this.book = book;
        app.Model = book.model;
        // A book with no saved position starts at paragraph 0.
        app.BookTextView.gotoPosition(book.info.position != null ? book.info.position : new ZLTextPosition(0, 0, 0));
        fontsize = book.info.fontsize != null ? book.info.fontsize : DEFAULT_FONTSIZE;
        // reset reads the position just set, so gotoPosition has to come before it.
        reset();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    List<String> paragraphs() {
        return app.Model.paragraphs;
    }

    /**
     * Where the reader is: the first paragraph shown.
     */
    public ZLTextPosition getPosition() {
        // Only the paragraph index is relied on; show and the scroll listener always write element
        // and char as 0.
        return app.BookTextView.getStartCursor();
    }

    public void gotoPosition(TOCTree.Reference reference) {
        show(reference.ParagraphIndex);
    }

    void show(int paragraph) {
        // With no paragraphs there is nothing to show, and the clamp below would produce -1.
        if (paragraphs().isEmpty()) {
            return;
        }
        // Out-of-range targets are pulled into the book, e.g. 250 in a 200-paragraph book becomes
        // 199.
        paragraph = Math.max(0, Math.min(paragraph, paragraphs().size() - 1));
        app.BookTextView.gotoPosition(new ZLTextPosition(paragraph, 0, 0));
        if (scroll != null) {
            ((LinearLayoutManager) scroll.getLayoutManager()).scrollToPositionWithOffset(paragraph, 0);
        } else if (page != null) {
            // layoutPage reads the start cursor just set above.
            layoutPage();
        }
    }

    /**
     * Lays the book out again in the current widget, direction and font size, at the current
     * position.
     */
    public void reset() {
        // Nothing can be laid out before loadBook.
        if (book == null) {
            return;
        }
        // Read from the engine before the old views go, so the new view returns to the same
        // paragraph.
        int position = getPosition().getParagraphIndex();
        removeAllViews();
        scroll = null;
        page = null;
        setLayoutDirection(app.BookTextView.rtlMode ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        if (widget == Widgets.CONTINUOUS) {
            scroll = new RecyclerView(getContext());
            scroll.setLayoutManager(new LinearLayoutManager(getContext()));
            scroll.setAdapter(new ParagraphAdapter());
            scroll.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                    int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
                    if (first != RecyclerView.NO_POSITION) {
                        // Keeps the engine position on the first visible row, which getPosition
                        // and the next reset rely on.
                        app.BookTextView.gotoPosition(new ZLTextPosition(first, 0, 0));
                    }
                }
            });
            addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            page = newTextView();
            page.setEllipsize(null);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            page.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                // Page filling depends on the view's size, so it reruns only when width or height
                // change. Otherwise the relayout caused by layoutPage's own setText would start
                // another fill.
                if (r - l != or - ol || b - t != ob - ot) {
                    // Posted so the fill runs after this layout pass, when the new size is in
                    // place.
                    post(this::layoutPage);
                }
            });
        }
        updateTheme();
        // The first fill may find the page unmeasured and show one paragraph; the layout listener
        // refills it once sized.
        show(position);
    }

    TextView newTextView() {
        TextView t = new TextView(getContext());
        // 12 dp at the sides and 6 dp at top and bottom.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize * zoom);
        t.setTextColor(TEXT);
        boolean rtl = app.BookTextView.rtlMode;
        t.setTextDirection(rtl ? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
        t.setGravity(rtl ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT);
        return t;
    }

    /**
     * Fills the page with the paragraphs from the current one that fit its height; the first
     * always shows, even when it alone is taller.
     */
    void layoutPage() {
        if (page == null) {
            return;
        }
        int start = app.BookTextView.getStartCursor().getParagraphIndex();
        int height = pageHeight();
        // end is exclusive and starts one past start, so at least one paragraph always shows.
        int end = start + 1;
        // Before measurement the width and height are 0, and only the first paragraph is set.
        if (pageWidth() > 0 && height > 0) {
            // Adds one paragraph at a time while the joined text still fits. E.g. with a 1000 px
            // page and 400 px paragraphs, two fit (800) and a third (1200) does not, so end =
            // start + 2.
            while (end < paragraphs().size() && textHeight(start, end + 1) <= height) {
                end++;
            }
        }
        pageEnd = end;
        // Joined with single newlines, the same way textHeight measures, so the measured height is
        // what gets shown.
        page.setText(TextUtils.join("\n", paragraphs().subList(start, end)));
    }

    int pageWidth() {
        return page.getWidth() - page.getPaddingLeft() - page.getPaddingRight();
    }

    int pageHeight() {
        return page.getHeight() - page.getPaddingTop() - page.getPaddingBottom();
    }

    /**
     * The height the paragraphs from start to end take on the page.
     */
    int textHeight(int start, int end) {
        String text = TextUtils.join("\n", paragraphs().subList(start, end));
        // Measures with the page's own paint, width and spacing settings.
        return new StaticLayout(text, page.getPaint(), pageWidth(), Layout.Alignment.ALIGN_NORMAL,
                page.getLineSpacingMultiplier(), page.getLineSpacingExtra(), page.getIncludeFontPadding()).getHeight();
    }

    /**
     * Turns to the next or previous page, or scrolls by a screen.
     */
    void turn(boolean forward) {
        if (scroll != null) {
            // One view height per turn; the scroll listener then updates the position.
            scroll.scrollBy(0, forward ? scroll.getHeight() : -scroll.getHeight());
        } else if (page != null) {
            int start = app.BookTextView.getStartCursor().getParagraphIndex();
            if (forward) {
                // On the last page a forward turn does nothing.
                if (pageEnd < paragraphs().size()) {
                    show(pageEnd);
                }
            } else if (start > 0) {
                int height = pageHeight();
                int from = start - 1;
                // Walks back from the paragraph before start while the run up to start still fits.
                // E.g. start 10, where 7–9 fit but 6–9 do not, gives 7. The earlier page may not
                // match where that page began before.
                while (from > 0 && textHeight(from - 1, start) <= height) {
                    from--;
                }
                show(from);
            }
        }
    }

    /**
     * Sets the text size and keeps it in the book's info.
     */
    public void setFontsizeFB(int size) {
        fontsize = size;
        if (book != null) {
            // Stored in the book's info so Storage.save keeps it; zoom is left as it is.
            book.info.fontsize = size;
        }
        reset();
    }

    void applyTextSize() {
        // The page resizes in place and is refilled, since a different number of paragraphs may
        // fit.
        if (page != null) {
            page.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize * zoom);
            layoutPage();
        } else if (scroll != null) {
            // Rebinding every row applies the new size in onBindViewHolder.
            scroll.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Applies the reader's colours: dark text on paper.
     */
    public void updateTheme() {
        setBackgroundColor(PAPER);
        if (window != null) {
            // The window background matches, so any area outside this view shows the same paper
            // colour.
            window.getDecorView().setBackgroundColor(PAPER);
        }
        if (page != null) {
            page.setTextColor(TEXT);
        }
    }

    public boolean isPinch() {
        // Back to exactly 1 after pinchClose or when a pinch is clamped at the lower bound.
        return zoom != 1;
    }

    public void pinchClose() {
        zoom = 1;
        applyTextSize();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event. While a pinch runs, events stop here so the list or page
        // does not also scroll or take taps.
        pinch.onTouchEvent(ev);
        if (pinch.isInProgress()) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * One TextView row per paragraph, in book order.
     */
    class ParagraphAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView t = newTextView();
            t.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(t) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            TextView t = (TextView) holder.itemView;
            // Set on every bind because rows are reused, and a zoom change relies on this to reach
            // rows already created.
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize * zoom);
            t.setText(paragraphs().get(position));
        }

        @Override
        public int getItemCount() {
            return paragraphs().size();
        }
    }
}
