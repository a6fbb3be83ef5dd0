/*
 * Lists the book files of one type held by the shared Singleton and lets the user open, delete,
 * share, inspect or rename each one through a RecyclerView and dialogs. onCreate reads the
 * requested type from the launching intent. fillRecyclerView filters the singleton's list and
 * hands it to RecyclerViewAdapter, whose click callbacks come back to onItemClick and
 * onMenuItemClick. Opening a file goes through readFile, which may first show an interstitial ad;
 * the target intent is parked in fileViewIntent so that the ad's dismiss callback can start it.
 * Ads load only for free or new users, and a search menu item filters the adapter as text is
 * typed.
 */
package com.midenor.apps.ebookreader.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.midenor.apps.ebookreader.adapter.RecyclerViewAdapter;
import com.midenor.apps.ebookreader.adapter.onRecyclerViewItemClick;
import com.midenor.apps.ebookreader.model.ModelFile;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;
import com.midenor.apps.ebookreader.utility.ConnectionDetector;
import com.midenor.apps.ebookreader.utility.Const;
import com.midenor.apps.ebookreader.utility.MainConstant;
import com.midenor.apps.ebookreader.utility.Singleton;
import com.midenor.apps.ebookreader.utility.Utility;
import com.midenor.ebookreader.allbookredaer.pdfreader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FilesListViewActivity extends BaseActivity implements onRecyclerViewItemClick {
    RecyclerView mRecyclerView;
    ArrayList<ModelFile> mRecyclerViewItems;
    RecyclerViewAdapter adapter;
    Singleton singleton;
    /**
     * Paths of favorite files taken from the singleton; renameFile swaps a renamed path in this
     * list and persists it through prefs.
     */
    ArrayList<String> favoriteFiles;
    ProgressBar progressBar;
    SearchView searchView;
    /**
     * Loaded interstitial, or null when none is ready; it is set in the load callback and cleared
     * once the ad shows, fails or is dismissed, so readFile never shows the same ad object twice.
     */
    InterstitialAd mInterstitialAd;
    SharedPrefs prefs;
    /**
     * Intent for the file last chosen in readFile; the interstitial dismiss callback starts it
     * once the ad closes.
     */
    Intent fileViewIntent;
    /**
     * Type filter for the list; it stays the all-types value only if the launching intent supplies
     * none.
     */
    int fileTyp = MainConstant.FileTypeAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files_list_view);
        if (getIntent() != null) {
            // The caller must put "fileType" as a string holding an integer, because a missing or
            // non-numeric extra makes parseInt throw.
            fileTyp = Integer.parseInt(getIntent().getStringExtra("fileType"));
            boolean isSearch = getIntent().getBooleanExtra("isSearch", false);
        }
        singleton = Singleton.getInstance();
        favoriteFiles = singleton.getFavoriteFiles(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title comes from getFileTypeName upper-cased, so eBook becomes EBOOK and any
        // unmatched type becomes ALL FILES.
        toolbar.setTitle(getFileTypeName(fileTyp).toUpperCase());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        prefs = new SharedPrefs(this);
        mRecyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progrssBar);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        // fillRecyclerView needs mRecyclerView and progressBar, so it runs only after both are
        // looked up above.
        fillRecyclerView();
        initInterstitial();
        // When offline the whole ad area is hidden; when online, bannerAdWork decides by user type
        // whether to load the banner.
        if (!ConnectionDetector.isConnectingToInternet(FilesListViewActivity.this)) {
            findViewById(R.id.adLayout).setVisibility(View.GONE);
        } else {
            bannerAdWork();
            initInterstitial();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar up arrow closes this screen and returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.file_list_menu, menu);
        final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        // The adapter's filter is run on every keystroke, so the list narrows while the user
        // types.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only closes and collapses the search view, because the filter already
                // reflects the text through onQueryTextChange.
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                myActionMenuItem.collapseActionView();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // adapter stays null when fillRecyclerView found no files, so filtering is skipped
                // in that case.
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }
                return false;
            }
        });
        return true;
    }

    /**
     * Builds the rows from the singleton's scanned files, keeping only those whose type equals
     * fileTyp unless the all-types value was requested.
     */
    private void fillRecyclerView() {
        mRecyclerViewItems = new ArrayList<>();
        if (MainConstant.FileTypeAll == fileTyp) {
            // For the all-types value the singleton's own list object is used, not a copy, so
            // later removals from mRecyclerViewItems also change the singleton's list.
            mRecyclerViewItems = singleton.getFiles();
        } else {
            ArrayList<ModelFile> files = singleton.getFiles();
            for (int i = 0; i < files.size(); i++) {
                ModelFile file = files.get(i);
                if (file.getFileType() == fileTyp) {
                    mRecyclerViewItems.add(file);
                }
            }
        }
        // With no matching files no adapter is created, the spinner is hidden and a toast is
        // shown, which leaves adapter null for the search and delete code.
        if (mRecyclerViewItems.size() > 0) {
            adapter = new RecyclerViewAdapter(this, mRecyclerViewItems, favoriteFiles);
            mRecyclerView.setAdapter(adapter);
            progressBar.setVisibility(View.GONE);
            adapter.setOnRecyclerViewItemClick(this);
        } else {
            findViewById(R.id.progrssBar).setVisibility(View.GONE);
            Utility.Toast(FilesListViewActivity.this, "No Files Fount");
        }
    }

    @Override
    public void onItemClick(Object item) {
        // The adapter passes the tapped row's ModelFile as an Object; it opens exactly as the Read
        // menu entry does.
        ModelFile file = (ModelFile) item;
        readFile(file);

    }

    /**
     * Per-row menu from the adapter: a dialog titled with the file name, with a PDF or ebook icon
     * when the type matches one of those, whose entries map by index to actions.
     */
    @Override
    public void onMenuItemClick(int itemPosition, ModelFile modelFile, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(modelFile.getFileName());

        if (modelFile.getFileType() == MainConstant.FileTypePDF) {
            builder.setIcon(R.drawable.pdf);
        } else if (modelFile.getFileType() == MainConstant.FileTypeEbook) {
            builder.setIcon(R.drawable.ic_ebook);
        }

        String[] menuTitles = {"Read", "Delete", "Share", "Info", "Rename"};
        builder.setItems(menuTitles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // which is the index into menuTitles (0 Read, 1 Delete, 2 Share, 3 Info, 4
                // Rename), so reordering the array means changing these cases too.
                switch (which) {
                    case 0:
                        readFile(modelFile);
                        break;
                    case 1:
                        deleteFile(modelFile);
                        break;
                    case 2:
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // FileProvider builds a content URI under the authority package name plus
                        // ".provider", which must match a provider declared in the manifest; the
                        // read-grant flag added below lets the receiving app open the file.
                        Uri fileUri = FileProvider.getUriForFile(FilesListViewActivity.this, getPackageName() + ".provider", new File(modelFile.getFilePath()));
                        // The wildcard MIME type lets any app that accepts shared streams appear
                        // in the chooser.
                        shareIntent.setType("*/*");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(shareIntent, "Share using"));
                        break;
                    case 3:
                        aboutFile(modelFile);
                        break;
                    case 4:
                        renameFile(modelFile);
                        break;
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Loads the banner only for free or new users; for other user types the ad container is hidden
     * so it takes no space.
     */
    private void bannerAdWork() {
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        if (prefs.getAppUserType() == Const.FreeUser || prefs.getAppUserType() == Const.NewUser) {
            mAdView.loadAd(adRequest);
        } else {
            findViewById(R.id.adLayout).setVisibility(View.GONE);
        }

    }

    /**
     * Requests an interstitial for free or new users and stores it in mInterstitialAd when it
     * arrives; the load runs asynchronously, so readFile may run before it finishes and then opens
     * the file directly.
     */
    private void initInterstitial() {
        if (prefs.getAppUserType() == Const.FreeUser || prefs.getAppUserType() == Const.NewUser) {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(this, getString(R.string.interstitial_id_admob), adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded
                            mInterstitialAd = interstitialAd;
                            // These callbacks tie the ad to file opening: the file chosen in
                            // readFile opens only after the ad closes or fails to show.
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    mInterstitialAd = null;
                                    // fileViewIntent is null until readFile has chosen a file, so
                                    // the callback opens a file only when one was requested.
                                    if (fileViewIntent != null) {
                                        startActivity(fileViewIntent);
                                    }
                                    // Moving the counter off 0 makes readFile skip ads until the
                                    // counter reaches 2 and a new ad is requested.
                                    singleton.setInterstitialAdCounter(singleton.getInterstitialAdCounter() + 1);
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    mInterstitialAd = null;
                                    // The file opens as if the ad had been dismissed.
                                    onAdDismissedFullScreenContent();
                                }

                                @Override
                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    // The reference is cleared as soon as the ad is on screen, so
                                    // a second tap cannot show the same ad again.
                                    mInterstitialAd = null;
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            mInterstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Asks for confirmation, then deletes the file on disk and removes its model from the lists
     * feeding this screen.
     */
    private void deleteFile(ModelFile modelFile) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Delete")
                .setMessage("Are you sure you want to delete " + modelFile.getFileName() + " ?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            File file = new File(modelFile.getFilePath());
                            // A file already missing from disk counts as deleted and its row is
                            // still removed; only a failed delete of an existing file keeps the
                            // row and shows a toast.
                            if (file.exists() && !file.delete()) {
                                Utility.Toast(FilesListViewActivity.this, "File could not be deleted");
                                return;
                            }
                            // The model is removed from the activity list, the singleton's list
                            // and the adapter's list; when two of these are the same list object,
                            // the later removal simply finds nothing.
                            mRecyclerViewItems.remove(modelFile);
                            singleton.getFiles().remove(modelFile);
                            adapter.mRecyclerViewItems.remove(modelFile);
                            adapter.notifyDataSetChanged();
                            Utility.Toast(FilesListViewActivity.this, "File has been deleted");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Builds the BookViewActivity intent for the file's URI and decides whether an interstitial
     * goes first, using the shared counter in Singleton.
     */
    private void readFile(ModelFile file) {
        if (file.getFileType() == MainConstant.FileTypeEbook || file.getFileType() == MainConstant.FileTypePDF) {
            fileViewIntent = new Intent(this, BookViewActivity.class)
                    .setAction("VIEW_CATALOG")
                    .putExtra(Intent.EXTRA_STREAM, file.getUri());
        } else {
            fileViewIntent = new Intent(this, BookViewActivity.class)
                    .setAction("VIEW_CATALOG")
                    .putExtra(Intent.EXTRA_STREAM, file.getUri());
        }
        // Counter 0 with an ad ready shows the ad, and the dismiss callback then opens the file
        // and sets the counter to 1. With counter 1 the next read makes it 2, requests a fresh ad
        // and opens directly. Later reads in this method only increment it. Counter 0 with no ad
        // opens directly and leaves it at 0.
        if (singleton.getInterstitialAdCounter() == 0) {
            if (mInterstitialAd != null) {
                mInterstitialAd.show(this);
            } else {
                startActivity(fileViewIntent);
            }
        } else {
            singleton.setInterstitialAdCounter(singleton.getInterstitialAdCounter() + 1);
            if (singleton.getInterstitialAdCounter() == 2) {
                initInterstitial();
            }
            startActivity(fileViewIntent);
        }
    }

    /**
     * Shows the file name and location in a dialog with the same type icon as the row menu.
     */
    private void aboutFile(ModelFile file) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("File Info");
        if (file.getFileType() == MainConstant.FileTypePDF) {
            builder.setIcon(R.drawable.pdf);
        } else if (file.getFileType() == MainConstant.FileTypeEbook) {
            builder.setIcon(R.drawable.ic_ebook);
        }
        // The path shown is the URI's path component, not getFilePath, so it can differ for
        // content URIs.
        builder.setMessage("Name : " + file.getFileName() + "\n\n" + "Path : " + file.getUri().getPath())
                .setPositiveButton("Got It", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Prompts for a new base name, keeps the old extension and directory, renames on disk and
     * updates the model and any favorite entry.
     */
    private void renameFile(ModelFile modelFile) {
        String fileName = modelFile.getFilePath();
        // The extension keeps its dot: for /books/novel.epub, ext is ".epub" and is added back to
        // whatever name is typed.
        final String ext = fileName.substring(fileName.lastIndexOf("."));
        fileName = fileName.replace(ext, "");

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Rename File");
        alertDialogBuilder.setMessage("Enter your file name");
        final EditText input = new EditText(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(15, 0, 15, 5);
        input.setLayoutParams(lp);
        input.setText(modelFile.getFileName());
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String newFileName = input.getText().toString().trim();
                // Input that is empty or only whitespace trims to empty, so only a toast is shown
                // and nothing is renamed.
                if (newFileName.length() > 0) {
                    String path = modelFile.getFilePath();
                    // Typing "story" for /books/novel.epub gives story.epub, so the target becomes
                    // /books/story.epub.
                    newFileName = newFileName + ext;
                    // The renamed file stays in the same directory
                    String pathEnd = new File(new File(path).getParentFile(), newFileName).getPath();
                    File file = new File(path);
                    File file2 = new File(pathEnd);
                    // If the directory or the file is gone, or renameTo fails, nothing changes and
                    // the dialog closes without a message.
                    if (file.getParentFile().exists()) {
                        if (file.exists()) {
                            if (file.renameTo(file2)) {
                                // Favorites are tracked by path, so the old path is swapped for
                                // the new one and the whole list is saved as a set, which also
                                // drops any duplicate paths.
                                if (favoriteFiles.contains(modelFile.getFilePath())) {
                                    favoriteFiles.remove(modelFile.getFilePath());
                                    favoriteFiles.add(file2.getPath());
                                    Set<String> set = new HashSet<>();
                                    set.addAll(favoriteFiles);
                                    prefs.setFavoriteFiles(set);
                                }
                                // The ModelFile is updated in place, so the same object held in
                                // the singleton's list shows the new path, and
                                // notifyDataSetChanged redraws the rows.
                                modelFile.setFilePath(pathEnd);
                                adapter.notifyDataSetChanged();
                                Utility.Toast(FilesListViewActivity.this, "Renamed Successfully ");
                            }
                        }
                    }
                    dialog.dismiss();
                } else {
                    Utility.Toast(FilesListViewActivity.this, "File name should not be empty");
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Maps a type constant to its display label; anything unmatched, including the all-types
     * value, yields "All Files".
     */
    public String getFileTypeName(int FileType) {
        String name = "All Files";
        if (FileType == MainConstant.FileTypeEbook) {
            name = "eBook";
        } else if (FileType == MainConstant.FileTypeRtf) {
            name = "RTF";
        } else if (FileType == MainConstant.FileTypePDF) {
            name = "PDF";
        } else if (FileType == MainConstant.FileTypeTxt) {
            name = "TXT";
        }
        return name;
    }
}
