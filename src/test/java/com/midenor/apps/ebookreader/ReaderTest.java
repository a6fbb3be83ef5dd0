package com.midenor.apps.ebookreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.github.axet.androidlibrary.widgets.TreeRecyclerView;
import com.midenor.apps.ebookreader.activities.BookViewActivity;
import com.midenor.apps.ebookreader.activities.OpenActivity;
import com.midenor.apps.ebookreader.activities.PermissionActivity;
import com.midenor.apps.ebookreader.app.Storage;
import com.midenor.apps.ebookreader.widgets.FBReaderView;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {
    File dir;

    @Before
    public void setUp() {
        dir = AndroidSystem.boot();
        AndroidSystem.setAllFilesAccess(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ActivityController<BookViewActivity> open(Uri uri) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), BookViewActivity.class)
                .setAction("VIEW_CATALOG").putExtra(Intent.EXTRA_STREAM, uri);
        ActivityController<BookViewActivity> c = Robolectric.buildActivity(BookViewActivity.class, i).setup();
        idle();
        return c;
    }

    static FBReaderView reader(Activity a) {
        return a.findViewById(R.id.main_view);
    }

    static String shown(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    static android.view.Menu menu(Activity a) {
        return ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static int paragraph(Activity a) {
        return reader(a).getPosition().getParagraphIndex();
    }

    @Test
    public void opensEachFormatAndShowsItsText() throws Exception {
        File[] books = {Books.txt(dir, "a.txt", 3), Books.rtf(dir, "b.rtf"), Books.fb2(dir, "c.fb2"), Books.epub(dir, "d.epub"), Books.pdf(dir, "e.pdf")};
        String[] texts = {"Paragraph 2 of the story", "Rich second line.", "The river was wide.", "Rain falls.", "Portable words on a page."};
        String[] titles = {"a", "b", "River Tales", "Sky Notes", "Paper Book"};
        String[] authors = {null, null, "Anna Field", "Ben Hill", "Cara Stone"};
        for (int i = 0; i < books.length; i++) {
            BookViewActivity a = open(Uri.fromFile(books[i])).get();
            assertFalse(books[i].getName(), a.isFinishing());
            assertTrue(books[i].getName(), shown(reader(a)).contains(texts[i]));
            assertEquals(titles[i], reader(a).book.info.title);
            assertEquals(authors[i], reader(a).book.info.authors);
        }
    }

    @Test
    public void opensContentUriFromAnotherApp() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/shared/d.epub");
        byte[] bytes = Files.readAllBytes(Books.epub(dir, "x.epub").toPath());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        BookViewActivity a = open(uri).get();
        assertTrue(shown(reader(a)).contains("Stars shine at night."));
    }

    @Test
    public void unreadableOrRefusedBookClosesTheReader() throws Exception {
        assertTrue(open(Uri.fromFile(Books.write(new File(dir, "m.mobi"), "BOOKMOBI"))).get().isFinishing());
        assertTrue(open(Uri.fromFile(Books.write(new File(dir, "broken.epub"), "not a zip"))).get().isFinishing());
        assertTrue(open(Uri.fromFile(new File(dir, "missing.txt"))).get().isFinishing());
    }

    @Test
    public void openActivityForwardsViewAndSendToTheReader() throws Exception {
        Uri uri = Uri.fromFile(Books.txt(dir, "o.txt", 2));
        OpenActivity view = Robolectric.buildActivity(OpenActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        Intent next = shadowOf(view).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uri, next.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(view.isFinishing());

        OpenActivity send = Robolectric.buildActivity(OpenActivity.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri)).setup().get();
        next = shadowOf(send).getNextStartedActivity();
        assertEquals(uri, next.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(open(uri).get().isFinishing());

        AndroidSystem.setAllFilesAccess(false);
        OpenActivity denied = Robolectric.buildActivity(OpenActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertEquals(PermissionActivity.class.getName(), shadowOf(denied).getNextStartedActivity().getComponent().getClassName());
    }

    static void tap(RecyclerView list, View row) {
        long t = SystemClock.uptimeMillis();
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.text);
            rows.add(t.getText() + (t.getTypeface() != null && t.getTypeface().isBold() ? "*" : ""));
        }
        return rows;
    }

    @Test
    public void tableOfContentsShowsTheTreeAndGoesToAChapter() throws Exception {
        BookViewActivity plain = open(Uri.fromFile(Books.txt(dir, "plain.txt", 3))).get();
        assertFalse(menu(plain).findItem(R.id.action_toc).isVisible());

        BookViewActivity a = open(Uri.fromFile(Books.fb2(dir, "toc.fb2"))).get();
        assertTrue(menu(a).findItem(R.id.action_toc).isVisible());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView tree = find(dialog.getWindow().getDecorView(), TreeRecyclerView.class);
        assertEquals(List.of("Part One*", "Part Two"), rows(tree));

        tap(tree, tree.getChildAt(0));
        assertEquals(List.of("Part One*", "Chapter 1", "Chapter 2", "Part Two"), rows(tree));
        tap(tree, tree.getChildAt(0));
        assertEquals(List.of("Part One*", "Part Two"), rows(tree));
        tap(tree, tree.getChildAt(0));

        tree.getChildAt(2).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals("Chapter 2", reader(a).app.getCurrentTOCElement().getText());
        assertTrue(shown(reader(a)).contains("The boat was small."));
    }

    @Test
    public void rightToLeftPageAndScrollModesAndFontSizes() throws Exception {
        BookViewActivity a = open(Uri.fromFile(Books.txt(dir, "modes.txt", 200))).get();
        FBReaderView fb = reader(a);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_rtl));
        idle();
        assertTrue(fb.app.BookTextView.rtlMode);
        assertEquals(View.LAYOUT_DIRECTION_RTL, fb.getChildAt(0).getLayoutDirection());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_page));
        idle();
        TextView page = (TextView) fb.getChildAt(0);
        String text = page.getText().toString();
        assertTrue(text.startsWith("Paragraph 1 "));
        assertFalse(text.contains("Paragraph 200 "));

        a.onOptionsItemSelected(new RoboMenuItem(R.id.size40));
        idle();
        assertEquals(Integer.valueOf(40), fb.book.info.fontsize);
        assertTrue(((TextView) fb.getChildAt(0)).getText().length() < text.length());

        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_Scroll));
        idle();
        assertTrue(fb.getChildAt(0) instanceof RecyclerView);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.size15));
        idle();
        TextView row = (TextView) ((RecyclerView) fb.getChildAt(0)).getChildAt(0);
        assertEquals(15 * a.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);
    }

    @Test
    public void volumeKeysTurnPagesAndBackCloses() throws Exception {
        BookViewActivity a = open(Uri.fromFile(Books.txt(dir, "keys.txt", 200))).get();
        for (FBReaderView.Widgets mode : FBReaderView.Widgets.values()) {
            reader(a).setWidget(mode);
            reader(a).reset();
            idle();
            int start = paragraph(a);
            assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null));
            idle();
            int next = paragraph(a);
            assertTrue(mode + " forward", next > start);
            a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
            idle();
            assertTrue(mode + " back", paragraph(a) < next);
        }
        a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void leavingSavesPositionAndFontAndReopeningReturnsToThem() throws Exception {
        Uri uri = Uri.fromFile(Books.txt(dir, "save.txt", 200));
        ActivityController<BookViewActivity> c = open(uri);
        reader(c.get()).gotoPosition(new org.geometerplus.fbreader.bookmodel.TOCTree.Reference(120));
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.size30));
        idle();
        c.pause().stop().destroy();

        ActivityController<BookViewActivity> again = open(uri);
        assertEquals(120, paragraph(again.get()));
        assertEquals(Integer.valueOf(30), reader(again.get()).book.info.fontsize);
        Storage storage = new Storage(again.get());
        File record = new File(storage.recentUri(storage.load(uri)).getPath());
        long last = new Storage.RecentInfo(again.get(), Uri.fromFile(record)).last;
        again.pause().stop().destroy();
        assertEquals(last, new Storage.RecentInfo(again.get(), Uri.fromFile(record)).last);

        Books.write(record, "{ not json");
        ActivityController<BookViewActivity> broken = open(uri);
        assertEquals(0, paragraph(broken.get()));
        broken.pause();
        assertEquals(0, new Storage.RecentInfo(broken.get(), Uri.fromFile(record)).position.getParagraphIndex());
    }

    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsTheTextUntilClosed() throws Exception {
        FBReaderView fb = reader(open(Uri.fromFile(Books.txt(dir, "pinch.txt", 50))).get());
        float size = ((TextView) ((RecyclerView) fb.getChildAt(0)).getChildAt(0)).getTextSize();
        fb.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        fb.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200));
        for (int step = 1; step <= 5; step++) {
            fb.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - step * 20, 200 + step * 20));
        }
        idle();
        assertTrue(fb.isPinch());
        assertTrue(((TextView) ((RecyclerView) fb.getChildAt(0)).getChildAt(0)).getTextSize() > size);
        fb.pinchClose();
        idle();
        assertFalse(fb.isPinch());
        assertEquals(size, ((TextView) ((RecyclerView) fb.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01);
    }

    @Test
    public void positionsAndContentsRules() throws Exception {
        assertTrue(new ZLTextPosition(3, 1, 2).samePositionAs(new ZLTextPosition(3, 1, 2)));
        assertFalse(new ZLTextPosition(3, 1, 2).samePositionAs(new ZLTextPosition(3, 1, 0)));
        assertFalse(new ZLTextPosition(3, 1, 2).samePositionAs(null));

        BookViewActivity a = open(Uri.fromFile(Books.epub(dir, "rules.epub"))).get();
        FBReaderView fb = reader(a);
        assertEquals("Clouds", fb.app.getCurrentTOCElement().getText());
        assertEquals("Rain", fb.app.Model.TOCTree.subtrees().get(0).subtrees().get(0).getText());
        fb.gotoPosition(fb.app.Model.TOCTree.subtrees().get(0).subtrees().get(0).getReference());
        assertEquals("Rain", fb.app.getCurrentTOCElement().getText());
        fb.gotoPosition(new org.geometerplus.fbreader.bookmodel.TOCTree.Reference(fb.app.Model.paragraphs.size() - 1));
        assertEquals("Stars", fb.app.getCurrentTOCElement().getText());
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
