/*
 * Lets the user tell others about the app, either through the Facebook share flow held by the
 * application object or through an e-mail draft. displayOptions shows a dialog whose two buttons
 * lead to those two paths. tellViaFacebook reports the share outcome to an optional
 * Handler.Callback. logEvent keeps a counter in a private preferences file, in the same way as the
 * other prompt helpers.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class AppTeller {

    private final static String PREFS_NAME = AppTeller.class.getName();

    public static void logEvent(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("eventCount", 0) + 1;
        // Starts from 0 when nothing is stored, so the first call stores 1.
        editor.putLong("eventCount", launch_count);

        editor.apply();
    }

    public static void tellViaFacebook(Context context, final Handler.Callback callback) {

        final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        try {
            // The share flow needs an Activity; any other Context makes this cast throw, the catch
            // below swallows the exception, and the callback is not called.
            final Activity activity = (Activity) context;
            application.getFacebookHelper().shareApp(activity, new FacebookHelper.OnCompleteListener() {
                @Override
                public void onSuccess(Bundle response) {
                    Toast.makeText(activity, activity.getString(R.string.share_success), Toast.LENGTH_SHORT).show();

                    if (callback != null) {
                        Message m = Message.obtain();
                        // arg1 is 1 for a completed share and 0 for a failed one; the Message is
                        // taken from the shared pool through Message.obtain.
                        m.arg1 = 1;
                        callback.handleMessage(m);
                    }
                }

                @Override
                public void onFailure() {
                    if (callback != null) {
                        Message m = Message.obtain();
                        m.arg1 = 0;
                        callback.handleMessage(m);
                    }
                }
            });

        } catch (Exception ex) {
        }
    }

    /**
     * Offers the ways to tell friends about the app: Facebook's share dialog, or an e-mail with the
     * share text and link.
     */
    public static void displayOptions(final Activity activity) {
        new SweetAlertDialog(activity)
                .setTitleText(activity.getString(R.string.dialog_title_appteller))
                .setContentText(activity.getString(R.string.dialog_message_appteller))
                .setConfirmText(activity.getString(R.string.menu_context_share_app_facebook))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // With a null callback no caller hears the outcome; only the success toast
                        // shows.
                        tellViaFacebook(activity, null);
                    }
                })
                .setCancelText(activity.getString(R.string.menu_context_share_app_email))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // SENDTO with a bare mailto: address lets only e-mail apps handle the
                        // draft and leaves the recipient for the user to fill in.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
                        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_quote) + " " + activity.getString(R.string.share_link_url));
                        try {
                            // With no e-mail app installed this throws; the error is logged, and
                            // the dialog, already dismissed, does not come back.
                            activity.startActivity(intent);
                        } catch (Exception ex) {
                            KaaveCrash.getInstance().log(ex);
                        }
                    }
                })
                .show();
    }

}
