/*
 * Stand-in for the second secure-preference library the app once stored its ids in (not served
 * here). The app only reads it, to migrate an old install's values into its current store: this
 * reads the named preference file as it is and finds nothing on a new install.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;

public class MoreSecurePreferences {

    private final SharedPreferences preferences;

    public MoreSecurePreferences(Context context, String password, String preferenceFile) {
        preferences = context.getSharedPreferences(preferenceFile.replace(".xml", ""), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
