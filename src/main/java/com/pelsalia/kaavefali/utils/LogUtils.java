/*
 * Builds "KF_"-prefixed log tags capped at MAX_LOG_TAG_LENGTH characters and forwards messages to
 * android.util.Log.
 */
package com.pelsalia.kaavefali.utils;

import android.util.Log;

/**
 * Generates log tags used for app logging.
 */
public class LogUtils {

    private static final String LOG_PREFIX = "KF_";
    private static final int LOG_PREFIX_LENGTH = LOG_PREFIX.length();
    private static final int MAX_LOG_TAG_LENGTH = 23;

    /**
     * Generates a customized log tag using the prefix for this project.
     */
    public static String makeLogTag(String str) {
        // Names longer than 20 characters are cut to 19, so the tag is 22 long; shorter names such
        // as "ImageUtils" become "KF_ImageUtils".
        if (str.length() > MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH) {
            return LOG_PREFIX + str.substring(0, MAX_LOG_TAG_LENGTH - LOG_PREFIX_LENGTH - 1);
        }
        return LOG_PREFIX + str;
    }

    public static void LOGD(final String tag, String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }
}
