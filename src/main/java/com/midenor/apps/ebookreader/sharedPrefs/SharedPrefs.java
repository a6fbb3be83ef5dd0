/*
 * Stores a set of favorite-file strings and an integer user type in a private SharedPreferences
 * file. Each setter writes through one shared editor and commits synchronously before returning,
 * and the getters fall back to defaults of null and Const.NewUser.
 */
package com.midenor.apps.ebookreader.sharedPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.midenor.apps.ebookreader.utility.Const;

import java.util.Set;

public class SharedPrefs {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    /**
     * With a null context, prefs and editor stay null, and any later getter or setter call
     * dereferences null.
     */
    public SharedPrefs(Context context) {
        if (context != null) {
            prefs = context.getSharedPreferences("currencyConverter", Context.MODE_PRIVATE);
            editor = prefs.edit();
        }
    }

    public void setFavoriteFiles(Set<String> favoriteFiles) {
        editor.putStringSet("FavoriteFiles", favoriteFiles);
        editor.commit();
    }

    public Set<String> getFavoriteFiles() {
        // Gives null rather than an empty set when nothing was saved; Singleton.getFavoriteFiles
        // turns that into an empty list.
        return prefs.getStringSet("FavoriteFiles", null);
    }

    public void setAppUserType(int userType) {
        editor.putInt("userType", userType);
        editor.commit();
    }

    public int getAppUserType() {
        // Reads NewUser (0) until BillingHelper has stored FreeUser or PaidUser.
        return prefs.getInt("userType", Const.NewUser);
    }

}
