/*
 * Keeps one announcement, made of its text and an optional store package name or web URL, in
 * private preferences, and shows it once in a dialog. setMessage replaces or clears the stored
 * message and resets its displayed flag. canDisplayMessage reports whether text exists that has
 * not been shown, and displayMessageIfPossible sets the flag before showing the dialog. As a
 * result each distinct text is shown at most once until a different text arrives.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.utils.LogUtils;

public class StoreSplashMessage {
    private static final String TAG = LogUtils.makeLogTag("StoreSplashMessage");
    /**
     * The fully qualified class name serves as the preferences file name.
     */
    private static final String PREFS_NAME = StoreSplashMessage.class.getName();

    /**
     * sets a splash message to be displayed
     * @param message - the text message
     * @param packageName - the app package name if it is a store redirect (optional)
     * @param url - the URL if it is a web page redirect (optional)
     * @param context - app context object
     */
    public static void setMessage(String message, String packageName, String url, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // An identical text returns early without writing anything. A new package or URL sent with
        // the same text is therefore ignored, and the displayed flag keeps its value.
        String previousMessage = prefs.getString("PREFS_MESSAGE_TEXT", null);
        // A null or empty text clears all four keys, the displayed flag included.
        if (null == message || message.length() == 0) {
            editor.remove("PREFS_MESSAGE_TEXT");
            editor.remove("PREFS_MESSAGE_APP");
            editor.remove("PREFS_MESSAGE_URL");
            editor.remove("PREFS_MESSAGE_DISPLAYED");
            editor.apply();
            return;
        }

        if (message.equals(previousMessage)) {
            return;
        }

        // An empty package or URL is removed rather than stored, so later reads return null for
        // it.
        editor.putString("PREFS_MESSAGE_TEXT", message);

        if (packageName != null && packageName.length() > 0) {
            editor.putString("PREFS_MESSAGE_APP", packageName);
        } else {
            editor.remove("PREFS_MESSAGE_APP");
        }
        if (url != null && url.length() > 0) {
            editor.putString("PREFS_MESSAGE_URL", url);
        } else {
            editor.remove("PREFS_MESSAGE_URL");
        }
        // Clearing the flag is what makes a new text displayable again.
        editor.remove("PREFS_MESSAGE_DISPLAYED");
        editor.apply();

    }

    /**
     * Returns whether a stored message exists that has not been displayed yet.
     */
    public static boolean canDisplayMessage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String message = prefs.getString("PREFS_MESSAGE_TEXT", null);
        // An unset flag reads as false, so a freshly stored message counts as not yet displayed.
        Boolean isViewed = prefs.getBoolean("PREFS_MESSAGE_DISPLAYED", false);
        return message != null && message.length() > 0 && !isViewed;
    }

    /**
     * Displays the splash message if it can be displayed.
     */
    public static boolean displayMessageIfPossible(final Context mContext) {
        if (!canDisplayMessage(mContext)) {
            return false;
        }
        // mark the message as viewed:
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("PREFS_MESSAGE_DISPLAYED", true);
        editor.apply();

        String message = prefs.getString("PREFS_MESSAGE_TEXT", null);
        final String app = prefs.getString("PREFS_MESSAGE_APP", null);
        final String url = prefs.getString("PREFS_MESSAGE_URL", null);

        SweetAlertDialog sDialog = new SweetAlertDialog(mContext)
                .setTitleText(mContext.getString(R.string.title_dialog_announcement))
                .setContentText(message);
        // Both being null means neither target was supplied. In that case only an OK button is
        // offered.
        if (app == null && url == null) {
            // display a text only alert with an OK button
            sDialog.setConfirmText(mContext.getString(R.string.become_premium_ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
        } else {
            // display an alert with a button to visit the store or URL
            sDialog.setConfirmText(mContext.getString(R.string.become_premium_go_store))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                            // When both targets are stored, the store package takes precedence
                            // over the URL.
                            if (app != null && app.length() > 0) {
                                visitApp(app, mContext);
                            } else if (url != null && url.length() > 0) {
                                visitUrl(url, mContext);
                            }
                        }
                    })
                    .setCancelText(mContext.getString(R.string.become_premium_later))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();
                        }
                    });
        }

        sDialog.show();

        return false;
    }

    public static void visitApp(String packageName, Context ctx) {
        try {
            // Any failure to start the activity is caught and logged, including the case where no
            // app handles the market URI.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (Exception ex) {
            KaaveCrash.getInstance().log(ex);
        }
    }

    public static void visitUrl(String url, Context ctx) {
        try {
            // The stored URL is parsed as is, and a failure to start the activity is only logged.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url)));
        } catch (Exception ex) {
            KaaveCrash.getInstance().log(ex);
        }
    }
}
