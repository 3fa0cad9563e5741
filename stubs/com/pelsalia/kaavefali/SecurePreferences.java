/*
 * Stand-in for the oldest secure-preference library the app once stored its ids in (not served
 * here). The app only reads it, to migrate an old install's values into its current store: this
 * reads the named preference file as it is and finds nothing on a new install.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;

public class SecurePreferences {

    private final SharedPreferences preferences;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }
}
