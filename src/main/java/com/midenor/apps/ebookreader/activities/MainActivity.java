/*
 * The home screen of the reader. It fills a document list shared through Singleton, shows how many
 * files were found, and sends each category tap either to FilesListViewActivity or to the system
 * document picker. It also lists the library books held by Storage, drawing their covers from
 * cache files made on a background thread, and loads a native ad for free and new users. The flag
 * isFileTaskInProgress guards every load and tap while a scan runs. updateGrid must set layout
 * before libraryAdapter.refresh, because each row inflates that layout.
 */
package com.midenor.apps.ebookreader.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.axet.androidlibrary.net.HttpClient;
import com.github.axet.androidlibrary.services.StorageProvider;
import com.github.axet.androidlibrary.widgets.CacheImagesAdapter;
import com.github.axet.androidlibrary.widgets.CacheImagesRecyclerAdapter;
import com.github.axet.androidlibrary.widgets.OpenFileDialog;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.midenor.apps.ebookreader.ads.NativeTemplateStyle;
import com.midenor.apps.ebookreader.ads.TemplateView;
import com.midenor.apps.ebookreader.app.Storage;
import com.midenor.apps.ebookreader.model.ModelFile;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.Const;
import com.midenor.apps.ebookreader.utility.DocumentUtility;
import com.midenor.apps.ebookreader.utility.MainConstant;
import com.midenor.apps.ebookreader.utility.OnDataLoaderListener;
import com.midenor.apps.ebookreader.utility.Singleton;
import com.midenor.apps.ebookreader.utility.Utility;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * The list object held by Singleton, not a copy. Clearing or filling it here changes what
     * other screens see through Singleton.
     */
    ArrayList<ModelFile> allFilesList;
    TextView fileSizeTv;
    /**
     * Built once and reused for every category tap, so extras from an earlier tap stay on it
     * unless the next tap overwrites them.
     */
    Intent fileViewActivityIntent;
    private SwipeRefreshLayout swipeContainer;

    /**
     * True from the start of a scan until its completion handler runs on the UI thread. Refresh,
     * reload and category taps are refused or delayed while it is set.
     */
    boolean isFileTaskInProgress = false;
    /**
     * Picks how category taps open files: true starts FilesListViewActivity, false starts the
     * system picker. It starts true and nothing in this class changes it.
     */
    boolean isLoadFilesAtOnce = true;

    /**
     * Set as a side effect by isSelectedFiles and read right after by loadAllFiles. Its value
     * belongs only to the file name checked last.
     */
    int fileType;
    SharedPrefs prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar topToolBar = findViewById(R.id.toolbar);
        topToolBar.setTitle("");
        setSupportActionBar(topToolBar);

        fileViewActivityIntent = new Intent(this, FilesListViewActivity.class);
        storage = new Storage(this);
        libraryAdapter = new LibraryAdapter();
        RecyclerView libraryList = findViewById(R.id.libraryList);
        libraryList.setLayoutManager(new LinearLayoutManager(this));
        libraryList.setAdapter(libraryAdapter);
        prefs = new SharedPrefs(this);

        // Takes the shared list by reference, so the scans below fill the same object that
        // Singleton returns to other screens.
        allFilesList = Singleton.getInstance().getFiles();
        Singleton.getInstance().getFavoriteFiles(this);
        fileSizeTv = findViewById(R.id.fileSizeTv);

        swipeContainer = findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a scan is running does nothing, so two scans never add to the list
                // at once. The list is cleared first so a rescan doesn't add duplicate entries.
                if (!isFileTaskInProgress) {
                    allFilesList.clear();
                    Utility.logCatMsg("swipeContainer");
                    loadAllDocumentFiles();
                }
            }
        });

        findViewById(R.id.relaodIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the swipe, but this path walks the whole external storage tree
                // through loadFiles, not through DocumentUtility.
                if (!isFileTaskInProgress) {
                    allFilesList.clear();
                    Utility.logCatMsg("relaodIV");
                    new loadFiles().execute();
                }
            }
        });
        loadAllDocumentFiles();

        // Sets the interstitial counter in Singleton back to zero each time this screen is
        // created.
        Singleton.getInstance().setInterstitialAdCounter(0);
        nativeAdWork();
    }

    /**
     * Shows the spinner and sets the busy flag, then hands allFilesList to DocumentUtility to
     * fill. The completion handler reports the size of allFilesList, not of documents. It may be
     * called off the main thread, so every view change is posted with runOnUiThread.
     */
    private void loadAllDocumentFiles() {
        swipeContainer.setRefreshing(true);
        isFileTaskInProgress = true;

        new DocumentUtility(MainActivity.this, allFilesList, new OnDataLoaderListener() {
            @Override
            public void onComplete(List<ModelFile> documents) {
                runOnUiThread(() -> {
                    Utility.logCatMsg("onComplete documents size " + allFilesList.size());
                    Utility.logCatMsg("onComplete documents size " + documents.size());
                    if (allFilesList != null) {
                        swipeContainer.setRefreshing(false);
                        fileSizeTv.setText("" + allFilesList.size());
                        findViewById(R.id.dataLayout).setVisibility(View.VISIBLE);
                        // The flag is cleared only inside this null check, so the busy state ends
                        // only when allFilesList is not null.
                        isFileTaskInProgress = false;
                        // updateGrid comes before refresh so that rows bound by refresh inflate a
                        // real layout id rather than 0.
                        updateGrid();
                        libraryAdapter.refresh();
                    }
                });

            }

        }).getAllDocumentFiles();
    }

    @Override
    public void onClick(View view) {
        // This picker intent is used only when isLoadFilesAtOnce is false. Its MIME type follows
        // the tapped view, for example text/plain for the text button.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        fileViewActivityIntent.putExtra("isSearch", false);

        switch (view.getId()) {
            case R.id.allFilesIV:
                intent.setType("application/*");
                // The file type is sent as a decimal string, for example "" + FileTypePDF, not as
                // an int. A view id not listed here leaves the extra from the previous tap in
                // place.
                fileViewActivityIntent.putExtra("fileType", "" + MainConstant.FileTypeAll);
                break;
            case R.id.pdfFilesIV:
                intent.setType("application/pdf");
                fileViewActivityIntent.putExtra("fileType", "" + MainConstant.FileTypePDF);
                break;
            case R.id.rtfFilesIV:
                intent.setType("application/rtf");
                fileViewActivityIntent.putExtra("fileType", "" + MainConstant.FileTypeRtf);
                break;
            case R.id.docFilesIV:
                intent.setType("application/*");
                fileViewActivityIntent.putExtra("fileType", "" + MainConstant.FileTypeEbook);
                break;
            case R.id.textFilesIV:
                intent.setType("text/plain");
                fileViewActivityIntent.putExtra("fileType", "" + MainConstant.FileTypeTxt);
                break;
            default:
                break;
        }

        // While a scan runs, a tap shows a toast and opens nothing, so the next screen never gets
        // a list that is half built.
        if (isFileTaskInProgress) {
            Utility.Toast(this, "Please wait, Files may take a few seconds to load");
        } else {
            if (isLoadFilesAtOnce) {
                startActivity(fileViewActivityIntent);
            } else {
                startActivityForResult(intent, 5);
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Request code 5 pairs this handler with startActivityForResult in onClick. Other codes
        // are ignored.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (resultData != null && resultData.getData() != null) {

                    // The picked content is copied into the cache directory, or its own path is
                    // returned, so it can be shared through the app's FileProvider. A null result
                    // means that step failed and nothing is opened.
                    String filePath = getFilePathForN(resultData.getData());
                    if (filePath == null) {
                        Utility.logCatMsg("File could not be copied {}");
                        return;
                    }
                    File file = new File(filePath);
                    // The authority is the package name plus ".provider". It must match the
                    // provider declared for this app, or getUriForFile throws.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent i = new Intent(this, BookViewActivity.class).setAction("VIEW_CATALOG").putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(i);

                } else {
                    Utility.logCatMsg("File uri not found {}");
                }
            } else {
                Utility.logCatMsg("User cancelled file browsing {}");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The remove-ads item is shown for every user type other than PaidUser.
        if (prefs.getAppUserType() != Const.PaidUser) {
            menu.findItem(R.id.removeAd).setVisible(true);
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Reads the count again from the shared list each time the screen comes back to the front,
        // so changes made to that list elsewhere show up here.
        if (allFilesList != null) {
            fileSizeTv.setText("" + allFilesList.size());
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.search: {
            }
            break;
            case R.id.removeAd: {
                Intent intent = new Intent(this, RemoveAdActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.privacyPolicy:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.privacyPolicy))));
                break;
            case R.id.moreApps:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:" + getResources().getString(R.string.moreAppsLink))));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=" + getResources().getString(R.string.moreAppsLink))));
                }
                break;
            case R.id.rateUs:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
                break;
            case R.id.shareApp:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final String appPackageName = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                String shareSub = "Best Document Reader App ";
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                shareIntent.putExtra(Intent.EXTRA_TEXT, appPackageName);
                startActivity(Intent.createChooser(shareIntent, "Share With"));
                break;

        }

        // Every handled case also falls through to the superclass, so the return value comes from
        // there and not from this switch.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The reload path: it scans on a background thread and updates the views in onPostExecute on
     * the UI thread. Its start and end mirror loadAllDocumentFiles.
     */
    class loadFiles extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            Utility.logCatMsg("onPreExecute...");
            swipeContainer.setRefreshing(true);
            isFileTaskInProgress = true;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Starts the recursive walk at the root of external storage. Each match is appended to
            // allFilesList from this worker thread.
            loadAllFiles(new File(Environment.getExternalStorageDirectory().getAbsolutePath()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Utility.logCatMsg("onPostExecute...");
            // allFilesList.size() is called here before the null check that follows it.
            Utility.logCatMsg("allFilesList... " + allFilesList.size());
            if (allFilesList != null) {
                swipeContainer.setRefreshing(false);
                fileSizeTv.setText("" + allFilesList.size());
                findViewById(R.id.dataLayout).setVisibility(View.VISIBLE);
                isFileTaskInProgress = false;
                updateGrid();
                libraryAdapter.refresh();
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Depth-first walk. listFiles returns null for a folder that can't be read, and such folders
     * are skipped without error.
     */
    private void loadAllFiles(File file) {
        File[] fList = file.listFiles();
        if (fList != null) {
            for (File f : fList) {
                // isSelectedFiles must run before the ModelFile is built, because it sets fileType
                // for this one file. A file whose extension doesn't match is dropped.
                if (f.isFile() && isSelectedFiles(f.getName())) {
                    ModelFile modelFiles = new ModelFile(f.getName(), f.getPath(), Uri.fromFile(f), fileType);
                    allFilesList.add(modelFiles);
                } else if (f.isDirectory()) {
                    // Each subfolder is walked before the loop moves on to the next entry of the
                    // current folder.
                    loadAllFiles(f.getAbsoluteFile());
                }
            }
        }
    }

    /**
     * Lowercases the name first, so "BOOK.EPUB" and "book.epub" are matched the same way. The
     * ebook extensions are checked first, then text, rtf and pdf. The first match sets fileType,
     * and a name with none of these endings returns false and leaves fileType as it was.
     */
    private boolean isSelectedFiles(String fileName) {
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(MainConstant.FILE_TYPE_EPUB) ||
                fileName.endsWith(MainConstant.FILE_TYPE_AZW3) ||
                fileName.endsWith(MainConstant.FILE_TYPE_DJVU) ||
                fileName.endsWith(MainConstant.FILE_TYPE_FB2) ||
                fileName.endsWith(MainConstant.FILE_TYPE_OEB) ||
                fileName.endsWith(MainConstant.FILE_TYPE_PRC) ||
                fileName.endsWith(MainConstant.FILE_TYPE_CBR) ||
                fileName.endsWith(MainConstant.FILE_TYPE_CBZ) ||
                fileName.endsWith(MainConstant.FILE_TYPE_MOBI)) {
            fileType = MainConstant.FileTypeEbook;
            return true;
        } else if (fileName.endsWith(MainConstant.FILE_TYPE_TXT)) {
            fileType = MainConstant.FileTypeTxt;
            return true;
        } else if (fileName.endsWith(MainConstant.FILE_TYPE_RTF)) {
            fileType = MainConstant.FileTypeRtf;
            return true;
        } else if (fileName.endsWith(MainConstant.FILE_TYPE_PDF)) {
            fileType = MainConstant.FileTypePDF;
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Clears the shared Singleton state when this screen is destroyed.
        Singleton.getInstance().clear();
        super.onDestroy();
    }

    //ebook
    Storage storage;
    /**
     * The layout resource id used for every row. getItemViewType returns it and onCreateViewHolder
     * inflates it, so it must be set by updateGrid before any row is created.
     */
    public int layout;

    LibraryAdapter libraryAdapter;

    /**
     * Builds and binds rows for Storage.Book items and wires the click, long-press and cover
     * drawing. It reads items through the outer libraryAdapter field, so it works only together
     * with that instance.
     */
    public abstract class BooksAdapter extends CacheImagesRecyclerAdapter<BooksAdapter.BookHolder> {
        public class BookHolder extends RecyclerView.ViewHolder {
            TextView authors;
            TextView title;
            ImageView image;
            ProgressBar progress;

            public BookHolder(View itemView) {
                super(itemView);
                authors = itemView.findViewById(R.id.book_authors);
                title = itemView.findViewById(R.id.book_title);
                image = itemView.findViewById(R.id.book_cover);
                progress = itemView.findViewById(R.id.book_progress);
            }
        }

        public BooksAdapter(Context context) {
            super(context);
            new HttpClient();
        }

        @Override
        public BookHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // viewType here is the layout resource id from getItemViewType, not a category number.
            View v = inflater.inflate(viewType, parent, false);
            return new BookHolder(v);
        }

        @Override
        public void onBindViewHolder(final BookHolder holder, int position) {
            final Storage.Book b = libraryAdapter.getItem(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is read again at click time from getAdapterPosition, not taken from
                    // the bound position, so clicks stay right after rows above are removed.
                    final Storage.Book b = libraryAdapter.getItem(holder.getAdapterPosition());
                    startActivity(new Intent(MainActivity.this, BookViewActivity.class).setAction("VIEW_CATALOG").putExtra(Intent.EXTRA_STREAM, b.url));
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final Storage.Book b = libraryAdapter.getItem(holder.getAdapterPosition());
                    PopupMenu menu = new PopupMenu(getContext(), v);
                    menu.inflate(R.menu.bookitem_menu);
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.action_rename) {
                                final OpenFileDialog.EditTextDialog e = new OpenFileDialog.EditTextDialog(getContext());
                                e.setTitle(R.string.book_rename);
                                // Renaming changes only the stored title in the book info, through
                                // storage.save. The file on disk keeps its name.
                                e.setText(b.info.title);
                                e.setPositiveButton(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String n = e.getText();
                                        b.info.title = n;
                                        storage.save(b);
                                        libraryAdapter.notifyDataSetChanged();
                                    }
                                });
                                e.create().show();
                            }
                            if (item.getItemId() == R.id.action_open) {
                                String ext = com.github.axet.androidlibrary.app.Storage.getExt(getContext(), b.url);
                                String title = Storage.getTitle(b.info);
                                // The file name offered to other apps is made from the title and
                                // the stored extension, for example a title "Notes" with extension
                                // epub gives "Notes.epub".
                                String fileName = title + "." + ext;
                                Intent i = StorageProvider.getProvider().openIntent(b.url, fileName);
                                startActivity(i);
                            }
                            if (item.getItemId() == R.id.action_share) {
                                String ext = com.github.axet.androidlibrary.app.Storage.getExt(getContext(), b.url);
                                String title = Storage.getTitle(b.info);
                                String fileName = title + "." + ext;
                                Uri file = b.url;
                                String name = com.github.axet.androidlibrary.app.Storage.getName(getContext(), file);
                                // The MIME type comes from the book's stored name, while the
                                // shared name uses the title. The two can differ after a rename.
                                String type = com.github.axet.androidlibrary.app.Storage.getTypeByName(name);
                                Intent i = StorageProvider.getProvider().shareIntent(b.url, fileName, type, fileName);
                                startActivity(i);
                            }
                            if (item.getItemId() == R.id.action_delete) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.book_delete);
                                builder.setMessage(R.string.are_you_sure);
                                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removes the book from storage first and then from the
                                        // list, so the row disappears only after the storage
                                        // delete call returns.
                                        storage.delete(b);
                                        libraryAdapter.delete(b);
                                    }
                                });
                                builder.show();
                            }
                            return true;
                        }
                    });
                    menu.show();
                    return true;
                }
            });

            holder.authors.setText(b.info.authors);
            holder.title.setText(b.info.title);
        }

        @Override
        public void downloadTaskUpdate(CacheImagesAdapter.DownloadImageTask task, Object item, Object view) {
            // Wraps the row view in a new holder only to reach its cover and progress views for
            // updateView.
            BookHolder h = new BookHolder((View) view);
            updateView(task, h.image, h.progress);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an id changes when an item above it is removed.
            return position;
        }
    }

    public class LibraryAdapter extends BooksAdapter {
        /**
         * The books shown, refilled from storage.list() by refresh. This list is kept apart from
         * allFilesList.
         */
        ArrayList<Storage.Book> list = new ArrayList<>();

        public LibraryAdapter() {
            super(MainActivity.this);
        }

        @Override
        public int getItemViewType(int position) {
            return layout;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public Storage.Book getItem(int position) {
            return list.get(position);
        }

        /**
         * b must already be in list, since its index is looked up and then removed.
         * notifyItemRemoved with that index animates only the one row away.
         */
        public void delete(Storage.Book b) {
            allFilesList.remove(b);
            int index = list.indexOf(b);
            list.remove(index);
            notifyItemRemoved(index);
        }

        /**
         * Replaces the whole list with what Storage holds now and redraws every row.
         */
        public void refresh() {
            list.clear();
            list.addAll(storage.list());
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BooksAdapter.BookHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            final Storage.Book b = list.get(position);
            View v = holder.itemView;
            // A missing cover file starts a background task to make one. An existing file cancels
            // any pending task for this view and draws the cover at once.
            if (b.cover == null || !b.cover.exists()) {
                downloadTask(b, v);
            } else {
                downloadTaskClean(v);
                downloadTaskUpdate(null, b, v);
            }
        }

        @Override
        public Bitmap downloadImageTask(CacheImagesAdapter.DownloadImageTask task) {
            // Runs on a worker thread at the lowest priority so that making covers doesn't slow
            // scrolling.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);

            Storage.Book item = (Storage.Book) task.item;
            Storage.FBook doc = null;
            try {
                doc = storage.read(item);

                File f = Storage.coverFile(getContext(), item);
                // The cover is made only when the file is missing or empty. Later binds reuse it.
                if (!f.exists() || f.length() == 0) {
                    storage.createCover(doc, f);
                }
                item.cover = f;
                try (FileInputStream in = new FileInputStream(f)) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // A cover that can't be decoded is deleted so the next bind makes it again.
                    // The rethrow falls into the outer catch, which logs it and returns null.
                    f.delete();
                    throw new RuntimeException(e);
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Unable to load cover", e);
                return null;
            } finally {
                // The opened book is closed on every path, whether the method returns a bitmap or
                // null.
                if (doc != null)
                    doc.close();
            }
        }

        @Override
        public void downloadTaskUpdate(CacheImagesAdapter.DownloadImageTask task, Object item, Object view) {
            super.downloadTaskUpdate(task, item, view);

            BooksAdapter.BookHolder h = new BooksAdapter.BookHolder((View) view);

            Storage.Book b = (Storage.Book) item;
            // Draws the cover straight from its file when one exists, after the base update has
            // run. A read failure is thrown again as a RuntimeException.
            if (b.cover != null && b.cover.exists()) {
                try (FileInputStream in = new FileInputStream(b.cover)) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    h.image.setImageBitmap(bm);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public void updateGrid() {
        layout = R.layout.book_list_item;
    }

    /**
     * Returns a path for a picked uri, or null. With no display name and a data column index above
     * 0, it returns the stored path without copying. Otherwise it copies the content into the
     * cache directory under the last segment of the display name and returns that copy's path. If
     * the query returns no cursor, it also returns null.
     */
    private String getFilePathForN(Uri uri) {
        String path = null;
        Cursor returnCursor = getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {

            int cIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int nameIndex = returnCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);

            returnCursor.moveToFirst();
            // A query with no rows gives no name to copy under, so it returns null.
            if (returnCursor.getCount() <= 0) {
                returnCursor.close();
                return null;
            }
            String filName = returnCursor.getString(nameIndex);
            if (filName == null && cIndex > 0) {
                String path2 = returnCursor.getString(cIndex);
                returnCursor.close();
                Utility.logCatMsg("file Name " + filName + "  :   dataPath " + path2);
                return path2;
            } else {
                Utility.logCatMsg("file Name " + filName + "  :   dataPath ");
            }
            File cacheDir = getCacheDir();
            // getName keeps only the last segment, so "dir/book.pdf" becomes cacheDir/book.pdf.
            File file = new File(cacheDir, new File(filName).getName());
            try {
                // The copy must land directly inside the cache directory. A name such as ".."
                // resolves to the cache directory's parent, so it fails this check and returns
                // null.
                if (!cacheDir.getCanonicalPath().equals(file.getCanonicalFile().getParent())) {
                    returnCursor.close();
                    return null;
                }
            } catch (IOException e) {
                returnCursor.close();
                return null;
            }

            // The path is recorded before the copy. If the copy then fails, the catch below
            // returns null instead.
            path = file.getPath();
            returnCursor.close();

            try (InputStream inputStream = getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(file)) {
                int read = 0;
                // The copy buffer is capped at 1 MiB, 1,048,576 bytes, so a stream reporting
                // 300,000 bytes available gets a 300,000 byte buffer, and a larger one gets
                // exactly 1,048,576. So does one reporting none, as many providers do: an empty
                // buffer would read nothing for ever.
                int maxBufferSize = 1 * 1024 * 1024;
                int bytesAvailable = inputStream.available();

                int bufferSize = Math.min(bytesAvailable, maxBufferSize);

                final byte[] buffers = new byte[bufferSize > 0 ? bufferSize : maxBufferSize];
                while ((read = inputStream.read(buffers)) != -1) {
                    outputStream.write(buffers, 0, read);
                }
            } catch (Exception e) {
                Utility.logCatMsg("Exception" + e.getMessage());
                return null;
            }
        }
        return path;
    }

    /**
     * The ad view stays hidden until an ad arrives. The loaded callback sets a white background
     * style, shows nativeLayout and passes the ad to the template.
     */
    private void nativeAdWork() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getResources().getString(R.string.admob_native_advance_id));

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.white));
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().withMainBackgroundColor(cd).build();
                        TemplateView template = findViewById(R.id.my_template);
                        findViewById(R.id.nativeLayout).setVisibility(View.VISIBLE);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                    }
                });

        AdLoader adLoader = builder.build();
        // Only FreeUser and NewUser send an ad request. A paid user never loads one, so
        // nativeLayout is never made visible.
        if (prefs.getAppUserType() == Const.FreeUser || prefs.getAppUserType() == Const.NewUser) {
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }
}
