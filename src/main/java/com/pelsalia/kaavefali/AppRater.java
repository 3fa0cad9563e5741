package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

/**
 * Asks the user to rate the app after three counted events, unless the user rated it or chose
 * "never" before.
 */
public class AppRater {

    private final static String PREFS_NAME = AppRater.class.getName();

    public static void logEvent(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("eventCount", 0) + 1;
        editor.putLong("eventCount", launch_count);

        editor.apply();
    }

    /**
     * Called by the "later" button, so the prompt returns after three more events.
     */
    public static void resetCounter(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Reset the counter
        editor.putLong("eventCount", 0);

        editor.apply();
    }

    public static boolean checkThreshold(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Check previous rating
        if (prefs.getBoolean("dontShowAgain", false)) {
            return false;
        }

        // Check launch counter
        long event_count = prefs.getLong("eventCount", 0);
        // Showing the dialog changes no state. Until a button is pressed, every check at 3 or more
        // shows it again.
        if (event_count >= 3) {
            // Popup the dialog
            showRateDialog(context);

            return true;
        }

        return false;
    }

    private static void showRateDialog(final Context mContext) {
        // Confirm opens the store listing and, like cancel ("never"), stops the prompt for good;
        // dismiss ("later") restarts the count.
        new SweetAlertDialog(mContext)
                .setTitleText(mContext.getString(R.string.rate_title))
                .setContentText(mContext.getString(R.string.rate_description))
                .setConfirmText(mContext.getString(2131820814))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // The user has rated, so the prompt stops as after "never".
                        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                                .putBoolean("dontShowAgain", true).apply();

                        //Show Google Play
                        displayMarket(mContext);
                        sweetAlertDialog.dismiss();
                    }
                })
                .setCancelText(mContext.getString(R.string.never))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Get shared preferences
                        final SharedPreferences prefs = mContext.getSharedPreferences(
                                PREFS_NAME, Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor = prefs.edit();

                        if (editor != null) {
                            // dontShowAgain is checked before the counter in checkThreshold, so
                            // this outranks any count.
                            editor.putBoolean("dontShowAgain", true);
                            editor.apply();
                        }

                        sweetAlertDialog.dismiss();
                    }
                })
                .setDismissText(mContext.getString(R.string.later))
                .setDismissClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Reset the launch counter
                        resetCounter(mContext);

                        sweetAlertDialog.dismiss();
                    }
                })
                .show();
    }

    public static void displayMarket(Context context) {
        // The market scheme needs an app that handles it. Without one, startActivity throws and
        // the toast is shown instead.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.pelsalia.kaavefali")));
        } catch (Exception anfe) {
            Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_LONG).show();
        }
    }
}
