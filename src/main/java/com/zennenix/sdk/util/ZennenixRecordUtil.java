/*
 * Reads and writes boolean, int and string values under caller-supplied keys in one private
 * shared-preferences file named by RECORD_PATH. Writes use apply, which updates memory at once and
 * reaches disk asynchronously. Missing keys read as false, 0 or null.
 */
package com.zennenix.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class ZennenixRecordUtil {
    private static final String RECORD_PATH = "com.zennenix.sdk.savedpreferences";

    public static boolean readFromRecordStoreBoolean(Context ctx, String dataName) {
        return ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).getBoolean(dataName, false);
    }

    @SuppressLint("NewApi")
    public static int readFromRecordStoreInt(Context ctx, String dataName) {
        // Reading a key with a different type than it was written with, such as an int stored
        // under a boolean key, throws ClassCastException.
        return ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).getInt(dataName, 0);
    }

    @SuppressLint("NewApi")
    public static String readFromRecordStoreStr(Context ctx, String dataName) {
        return ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).getString(dataName, null);
    }

    @SuppressLint("NewApi")
    public static void writeToRecordStoreBoolean(Context ctx, String dataName, boolean text) {
        ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).edit().putBoolean(dataName, text).apply();
    }

    @SuppressLint("NewApi")
    public static void writeToRecordStoreInt(Context ctx, String dataName, int text) {
        ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).edit().putInt(dataName, text).apply();
    }

    @SuppressLint("NewApi")
    public static void writeToRecordStoreStr(Context ctx, String dataName, String text) {
        // Putting a null string is equivalent to removing the key, so a later read returns null.
        ctx.getSharedPreferences(RECORD_PATH, ctx.MODE_PRIVATE).edit().putString(dataName, text).apply();
    }
}
