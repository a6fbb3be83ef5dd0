/*
 * Tests the main screen's document scan, its category buttons, the file list with its search and
 * row menu, opening a document picked from another app, and the storage permission path. setUp
 * writes a fixed tree: notes.txt, letter.rtf and an empty empty.fb2 at the top, deep/sky.epub,
 * deep/er/Paper.PDF, and a table.docx holding plain text. waitFor, main and list are shared with
 * the other test classes. files turns the Singleton's scanned list into one sorted string that can
 * be compared whole.
 */
package com.midenor.apps.ebookreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.midenor.apps.ebookreader.activities.BookViewActivity;
import com.midenor.apps.ebookreader.activities.FilesListViewActivity;
import com.midenor.apps.ebookreader.activities.MainActivity;
import com.midenor.apps.ebookreader.activities.PermissionActivity;
import com.midenor.apps.ebookreader.activities.SplashScreenActivity;
import com.midenor.apps.ebookreader.model.ModelFile;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.MainConstant;
import com.midenor.apps.ebookreader.utility.Singleton;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    File dir;

    /**
     * Neither empty.fb2 nor table.docx appears in EXPECTED, so the first scan leaves them out
     * while finding the nested epub and PDF.
     */
    @Before
    public void setUp() throws Exception {
        dir = AndroidSystem.boot();
        AndroidSystem.setAllFilesAccess(true);
        Singleton.getInstance().clear();
        Books.txt(dir, "notes.txt", 2);
        new File(dir, "deep/er").mkdirs();
        Books.pdf(new File(dir, "deep/er"), "Paper.PDF");
        Books.rtf(dir, "letter.rtf");
        Books.epub(new File(dir, "deep"), "sky.epub");
        Books.write(new File(dir, "empty.fb2"), "");
        Books.write(new File(dir, "table.docx"), "not a book");
    }

    /**
     * Polls up to 100 times with a 50 ms sleep, about five seconds. After each sleep it idles the
     * main looper so results posted there get delivered. The final assertTrue fails the test if
     * the condition never came true.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * The data layout turning visible is taken as the first scan having filled the Singleton.
     */
    static MainActivity main() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.dataLayout).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * A TreeMap keeps names sorted, so toString is stable. If two files share a name, the type of
     * the one seen last wins.
     */
    static TreeMap<String, Integer> files() {
        TreeMap<String, Integer> m = new TreeMap<>();
        for (ModelFile f : Singleton.getInstance().getFiles()) {
            m.put(f.getFileName(), f.getFileType());
        }
        return m;
    }

    /**
     * The four documents the first scan finds, each with the type number the scan gave it.
     */
    static final String EXPECTED = "{Paper.PDF=2, letter.rtf=3, notes.txt=4, sky.epub=1}";

    /**
     * Four files at first. After more.txt is added and a refresh runs, the count reads 5 and the
     * refresh spinner is off.
     */
    @Test
    public void mainScreenListsDocumentsOnOpenAndOnSwipe() throws Exception {
        MainActivity a = main();
        assertEquals(EXPECTED, files().toString());
        assertEquals("4", ((TextView) a.findViewById(R.id.fileSizeTv)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.dataLayout).getVisibility());

        Books.txt(dir, "more.txt", 1);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeContainer);
        // The refresh listener is read from the private mListener field so that onRefresh can be
        // called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(() -> "5".equals(((TextView) a.findViewById(R.id.fileSizeTv)).getText().toString()));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void reloadScansStorage() throws Exception {
        MainActivity a = main();
        // Written in the nested folder and with an uppercase extension, so the reload must walk
        // subfolders and match .TXT.
        Books.txt(new File(dir, "deep/er"), "late.TXT", 1);
        a.findViewById(R.id.relaodIV).performClick();
        waitFor(() -> "6".equals(((TextView) a.findViewById(R.id.fileSizeTv)).getText().toString()));
        // The scan reads the folders itself and, unlike MediaStore, keeps empty files.
        assertEquals("{Paper.PDF=2, empty.fb2=1, late.TXT=4, letter.rtf=3, notes.txt=4, sky.epub=1}", files().toString());
    }

    /**
     * Each button starts the list with its type constant as a string extra. While a reload is
     * running, a category tap starts nothing and shows a wait toast.
     */
    @Test
    public void categoriesOpenTheFileListAndWaitWhileLoading() throws Exception {
        MainActivity a = main();
        int[] ids = {R.id.allFilesIV, R.id.pdfFilesIV, R.id.rtfFilesIV, R.id.docFilesIV, R.id.textFilesIV};
        int[] types = {MainConstant.FileTypeAll, MainConstant.FileTypePDF, MainConstant.FileTypeRtf, MainConstant.FileTypeEbook, MainConstant.FileTypeTxt};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(FilesListViewActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("" + types[i], next.getStringExtra("fileType"));
        }
        a.findViewById(R.id.relaodIV).performClick();
        a.findViewById(R.id.pdfFilesIV).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please wait, Files may take a few seconds to load", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds the main screen first so the scan has filled the Singleton. Then it builds the list
     * with the same string extra the buttons send.
     */
    static FilesListViewActivity list(int type) throws Exception {
        main();
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FilesListViewActivity.class).putExtra("fileType", "" + type);
        FilesListViewActivity a = Robolectric.buildActivity(FilesListViewActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Reads the name shown in each attached row; only rows laid out as children of the
     * RecyclerView are counted.
     */
    static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.fileNameTv)).getText().toString());
        }
        return rows;
    }

    /**
     * The query "PAP" narrows the list to Paper.PDF, and an empty query brings back all four. With
     * letter.rtf deleted and a fresh scan, the RTF list is empty: the progress bar is hidden and a
     * toast reports it.
     */
    @Test
    public void fileListShowsRowsIconsEmptyTypeAndSearch() throws Exception {
        FilesListViewActivity a = list(MainConstant.FileTypeAll);
        assertEquals(4, rows(a).size());
        RecyclerView list = a.findViewById(R.id.recycler_view);
        ImageView icon = list.getChildAt(rows(a).indexOf("Paper.PDF")).findViewById(R.id.fileIcon);
        assertEquals(R.drawable.pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, a.findViewById(R.id.progrssBar).getVisibility());

        SearchView search = (SearchView) ((androidx.appcompat.widget.Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("PAP", false);
        waitFor(() -> rows(a).size() == 1);
        assertEquals(List.of("Paper.PDF"), rows(a));
        search.setQuery("", false);
        waitFor(() -> rows(a).size() == 4);

        new File(dir, "letter.rtf").delete();
        Singleton.getInstance().clear();
        FilesListViewActivity none = list(MainConstant.FileTypeRtf);
        assertEquals(View.GONE, none.findViewById(R.id.progrssBar).getVisibility());
        assertEquals("No Files Fount", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingARowReadsTheFile() throws Exception {
        // notes.txt is the only text file in the tree, so the first row of the text list is that
        // file.
        FilesListViewActivity a = list(MainConstant.FileTypeTxt);
        RecyclerView list = a.findViewById(R.id.recycler_view);
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(new File(dir, "notes.txt")), next.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the row's option menu and clicks an item. It returns the latest dialog, which is the
     * one that item opened, if any. The items are 0 read, 1 delete, 2 share, 3 info, 4 rename.
     */
    static AlertDialog menu(FilesListViewActivity a, String row, int item) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        list.getChildAt(rows(a).indexOf(row)).findViewById(R.id.optionView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void rowMenuReadsDeletesSharesInformsAndRenames() throws Exception {
        String old = new File(dir, "notes.txt").getPath();
        // Marks notes.txt as a favourite so the rename at the end can check that the favourite
        // follows the new name.
        new SharedPrefs(RuntimeEnvironment.getApplication()).setFavoriteFiles(Set.of(old));
        FilesListViewActivity a = list(MainConstant.FileTypeAll);
        menu(a, "notes.txt", 0);
        assertEquals(Uri.fromFile(new File(dir, "notes.txt")), shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        AlertDialog info = menu(a, "letter.rtf", 3);
        assertTrue(shadowOf(info).getMessage().toString().contains("Path : " + new File(dir, "letter.rtf").getPath()));

        menu(a, "letter.rtf", 2);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared stream is compared by content, since its URI need not equal the file URI.
        assertEquals(read(Uri.fromFile(new File(dir, "letter.rtf"))), read(share.getParcelableExtra(Intent.EXTRA_STREAM)));

        menu(a, "letter.rtf", 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(dir, "letter.rtf").exists());
        assertFalse(rows(a).contains("letter.rtf"));
        assertFalse(files().containsKey("letter.rtf"));

        AlertDialog rename = menu(a, "notes.txt", 4);
        EditText input = (EditText) shadowOf(rename).getView();
        // A name of only spaces is refused with a toast. The same dialog then takes the second
        // attempt, where "diary" gets the .txt extension added, giving diary.txt.
        input.setText("  ");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File name should not be empty", ShadowToast.getTextOfLatestToast());
        input.setText("diary");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "diary.txt").exists());
        assertTrue(rows(a).contains("diary.txt"));
        assertEquals(Set.of(new File(dir, "diary.txt").getPath()), new SharedPrefs(a).getFavoriteFiles());
    }

    /**
     * Reads the whole stream through the content resolver, so it works for both file and provider
     * URIs.
     */
    static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void pickedDocumentIsCopiedAndOpened() throws Exception {
        MainActivity a = main();
        File book = Books.txt(dir, "picked.txt", 2);
        Uri picked = FileProvider.getUriForFile(a, a.getPackageName() + ".provider", book);
        // Streams from providers often report no bytes available before the first read. This one
        // fails a read into an empty buffer, where a copy would spin for ever.
        shadowOf(a.getContentResolver()).registerInputStream(picked, new FilterInputStream(new FileInputStream(book)) {
            @Override
            public int available() {
                return 0;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) {
                    throw new IOException("empty buffer");
                }
                return super.read(b, off, len);
            }
        });
        // A picked provider URI comes back as a result; the reader opens a copy whose bytes match
        // the original.
        a.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(picked));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BookViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(read(Uri.fromFile(book)), read(next.getParcelableExtra(Intent.EXTRA_STREAM)));

        Uri gone = FileProvider.getUriForFile(a, a.getPackageName() + ".provider", new File(dir, "gone.txt"));
        // A URI for a file that does not exist starts nothing and leaves the main screen open.
        a.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(gone));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }

    /**
     * Without all-files access the splash goes to the permission screen. Its button asks for the
     * all-files settings page with request code 222. A cancelled result shows a toast and stays on
     * the screen. Once access is granted, an OK result opens the main screen and finishes the
     * permission screen.
     */
    @Test
    public void storageAccessGoesThroughThePermissionScreen() throws Exception {
        AndroidSystem.setAllFilesAccess(false);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(PermissionActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        PermissionActivity p = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        p.findViewById(R.id.btnAllowPermission).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(p).getNextStartedActivityForResult();
        Intent ask = asked.intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, ask.getAction());
        assertEquals(222, asked.requestCode);
        shadowOf(p).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("Allow permission for storage access!", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isFinishing());

        AndroidSystem.setAllFilesAccess(true);
        shadowOf(p).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }
}
