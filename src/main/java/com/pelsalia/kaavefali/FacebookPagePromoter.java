/*
 * Counts app events in a private preferences file and decides when to invite the user to the
 * Facebook page. logEvent increments the stored count, and checkThreshold returns true once that
 * count reaches the limit. visitPage opens the page link and then sets a flag that silences the
 * prompt for good. resetCounter zeroes the count but leaves that flag alone.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class FacebookPagePromoter {

    private static final String PREFS_NAME = FacebookPagePromoter.class.getName();

    /**
     * The fifth logEvent call brings the count to 5, which is the first time checkThreshold
     * returns true.
     */
    private static final int EVENTS_UNTIL_PROMPT = 5;

    public static void logEvent(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        long eventCount = prefs.getLong("eventCount", 0L) + 1L;

        editor.putLong("eventCount", eventCount);
        editor.commit();
    }

    public static void resetCounter(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putLong("eventCount", 0L);
        editor.commit();
    }

    public static boolean checkThreshold(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        if (prefs.getBoolean("dontShowAgain", false)) {
            return false;
        }
        return prefs.getLong("eventCount", 0L) >= EVENTS_UNTIL_PROMPT;
    }

    public static void visitPage(Context mContext) {
        try {
            mContext.startActivity(new Intent (Intent.ACTION_VIEW,
                    Uri.parse(mContext.getString(R.string.facebook_page_link))));
            // The flag is written only after startActivity returns; if opening the link throws,
            // the catch skips it and the prompt stays enabled.
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dontShowAgain", true);
                editor.commit();
            }
        } catch (Exception ex) {
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.e(FacebookPagePromoter.class.getName(), ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

}
