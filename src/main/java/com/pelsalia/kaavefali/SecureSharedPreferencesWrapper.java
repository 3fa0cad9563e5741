/*
 * Wraps SecureSharedPreferences with typed setters where a null value deletes the key and any
 * other value is stored under it. Each setter opens its own editor and commits it before
 * returning, so consecutive calls become separate commits.
 */
package com.pelsalia.kaavefali;

import android.content.Context;

import com.github.rtoshiro.secure.SecureSharedPreferences;

public class SecureSharedPreferencesWrapper extends SecureSharedPreferences {

    public SecureSharedPreferencesWrapper(Context context) {
        super(context);
    }

    /**
     * Arguments pass unchanged to the superclass constructor.
     */
    public SecureSharedPreferencesWrapper(Context context, String requestPass, String name) {
        super(context, requestPass, name);
    }

    /**
     * The result of commit is discarded, so a failed write goes unreported.
     */
    public void putString (String strName, String strValue) {
        if (strValue == null) {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.remove(strName);
            editor.commit();
        }
        else {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.putString(strName, strValue);
            editor.commit();
        }
    }

    /**
     * The value is boxed so null can request removal; unboxing happens only in the else branch,
     * after the null check.
     */
    public void putInt (String strName, Integer nValue) {
        if (nValue == null) {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.remove(strName);
            editor.commit();
        }
        else {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.putInt(strName, nValue);
            editor.commit();
        }
    }

    /**
     * Same remove-on-null rule as putInt, for Long.
     */
    public void putLong (String strName, Long nValue) {
        if (nValue == null) {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.remove(strName);
            editor.commit();
        }
        else {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.putLong(strName, nValue);
            editor.commit();
        }
    }

    /**
     * A null Boolean removes the key, so later reads find it absent rather than false.
     */
    public void putBoolean (String strName, Boolean bValue) {
        if (bValue == null) {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.remove(strName);
            editor.commit();
        }
        else {
            SecureSharedPreferences.Editor editor = this.edit();
            editor.putBoolean(strName, bValue);
            editor.commit();
        }
    }

}
