/*
 * Tests for the library list on the main screen, which shows books after they have been opened in
 * the reader. setUp opens a PDF in the reader and tears it down. It then waits until the library
 * has one row with its cover drawn, and keeps that book's Storage entry for comparison. choose
 * long-presses the row and taps an item of the popup menu. The tests use item 0 to rename, 1 to
 * open elsewhere, 2 to share and 3 to delete.
 */
package com.midenor.apps.ebookreader;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.midenor.apps.ebookreader.activities.BookViewActivity;
import com.midenor.apps.ebookreader.activities.MainActivity;
import com.midenor.apps.ebookreader.app.Storage;
import com.midenor.apps.ebookreader.utility.Singleton;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    File dir;
    MainActivity main;
    /**
     * The main screen's library RecyclerView; after setUp it holds exactly one row.
     */
    RecyclerView list;
    /**
     * First entry Storage lists, holding the book's url and info that the tests compare against.
     */
    Storage.Book book;

    @Before
    public void setUp() throws Exception {
        dir = AndroidSystem.boot();
        AndroidSystem.setAllFilesAccess(true);
        Singleton.getInstance().clear();
        // Only the reader opening the file puts it in storage; the activity is run through to
        // destroy before the main screen is built.
        ReaderTest.open(Uri.fromFile(Books.pdf(dir, "paper.pdf"))).pause().stop().destroy();
        main = MainScreenTest.main();
        list = main.findViewById(R.id.libraryList);
        // The row and its cover drawable may arrive after the first frame, so this polls until
        // both are present.
        MainScreenTest.waitFor(() -> list.getChildCount() == 1
                && ((ImageView) list.getChildAt(0).findViewById(R.id.book_cover)).getDrawable() != null);
        book = new Storage(main).list().get(0);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    void choose(int item) {
        list.getChildAt(0).performLongClick();
        // The menu is the latest popup window; its ListView is found by searching the popup's
        // content view.
        ListView items = ReaderTest.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        // No view is passed; the position and the id are both the menu index.
        items.performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }



    @Test
    public void openedBookIsListedWithItsCoverAndOpensAgain() {
        View row = list.getChildAt(0);
        assertEquals("Paper Book", text(row, R.id.book_title));
        assertEquals("Cara Stone", text(row, R.id.book_authors));
        assertEquals(View.GONE, row.findViewById(R.id.book_progress).getVisibility());
        assertTrue(Storage.coverFile(main, book).length() > 0);
        row.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(book.url, open.getParcelableExtra(Intent.EXTRA_STREAM));
        // Opening the stored url again shows the PDF's page text in the reader.
        assertTrue(ReaderTest.shown(ReaderTest.reader(ReaderTest.open(book.url).get())).contains("Portable words"));
    }

    @Test
    public void aBookTheReaderRefusedIsNotListed() throws Exception {
        // A .cbz file holding only "PK" is refused by the reader, so storage still lists just the
        // one PDF.
        ReaderTest.open(Uri.fromFile(Books.write(new File(dir, "comic.cbz"), "PK"))).pause().stop().destroy();
        assertEquals(1, new Storage(main).list().size());
    }

    @Test
    public void renameSavesAndShowsTheTitle() {
        choose(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = ReaderTest.find(dialog.getWindow().getDecorView(), EditText.class);
        // The rename box starts filled with the current title.
        assertEquals("Paper Book", edit.getText().toString());
        edit.setText("Kept Notes");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Kept Notes", text(list.getChildAt(0), R.id.book_title));
        // The new title is in the visible row and also saved back to storage.
        assertEquals("Kept Notes", new Storage(main).list().get(0).info.title);
    }



    @Test
    public void openAndShareCarryTheFileNameAndType() {
        choose(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(book.url, open.getData());
        assertEquals("application/pdf", open.getType());
        assertEquals("Paper Book.pdf", open.getStringExtra(Intent.EXTRA_TITLE));

        choose(2);
        // Sharing goes through a chooser, so the send intent is taken from its EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(book.url, share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("application/pdf", share.getType());
        assertEquals("Paper Book.pdf", share.getStringExtra(Intent.EXTRA_TITLE));
    }

    @Test
    public void deleteRemovesTheBookFromStorageAndList() {
        choose(3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(book.url.getPath()).exists());
        assertTrue(new Storage(main).list().isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
