/*
 * Lazily created process-wide holder for the shared file list, an interstitial-ad counter that
 * wraps at 3, and a favorites list rebuilt from SharedPrefs on each request.
 */
package com.midenor.apps.ebookreader.utility;

import android.content.Context;

import com.midenor.apps.ebookreader.model.ModelFile;
import com.midenor.apps.ebookreader.sharedPrefs.SharedPrefs;

import java.util.ArrayList;
import java.util.Set;

public class Singleton {

    private static Singleton singleton;
    private ArrayList<ModelFile> allFilesData;
    private  ArrayList<String> favoriteFiles;

    private int interstitialAdCounter = 0;


    private Singleton() {

    }

    public static Singleton getInstance() {
        if (singleton == null) {
            singleton = new Singleton();
        }
        return singleton;
    }


    public ArrayList<ModelFile> getFiles() {
        // Created on first use, so callers always get the same non-null list and add to it
        // directly.
        if (allFilesData == null) {
            allFilesData = new ArrayList<>();
        }
        return allFilesData;
    }


    public void clear() {
        // Drops only the static reference; the next getInstance builds a fresh empty instance,
        // while callers still holding the old one keep its data.
        singleton = null;
    }

    public int getInterstitialAdCounter() {
        return interstitialAdCounter;
    }

    public void setInterstitialAdCounter(int interstitialAdCounter) {
        // Storing exactly 3 resets to 0, e.g. 2 + 1 becomes 0; any other value, including 4, is
        // stored as given.
        if (interstitialAdCounter == 3) {
            this.interstitialAdCounter = 0;
        } else
            this.interstitialAdCounter = interstitialAdCounter;
    }

    public ArrayList<String> getFavoriteFiles(Context context) {
        // Each call rebuilds a new list from SharedPrefs; its order follows the set's iteration,
        // and edits to it are not saved back.
        Set<String> stringSet = new SharedPrefs(context).getFavoriteFiles();
        if (stringSet == null) {
            favoriteFiles = new ArrayList<>();

        } else
            favoriteFiles = new ArrayList<>(stringSet);


        return favoriteFiles;
    }

}
