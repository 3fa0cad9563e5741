/*
 * Shows an update dialog when the latest known version differs from the installed one and the user
 * has not muted that version. checkVersion compares the two versions and also checks a version
 * stored by the dialog's don't-remind button. From the dialog, the user can open the store, mute
 * the current latest version, or just close it.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.SharedPreferences;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class UpdateChecker {

    private static final String PREFS_NAME = UpdateChecker.class.getName();

    public static boolean checkVersion(Context mContext, String latestVersion,
                                         String installedVersion) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
        // Example: installed 1.2, latest 1.3 and nothing stored shows the dialog and returns true.
        // Once don't-remind stores 1.3, the dialog stays hidden until latest becomes something
        // else, such as 1.4. A null latest returns false, and installedVersion must be non-null.
        if (latestVersion != null &&
                !latestVersion.equals(prefs.getString("latestWarningVersion", null)) &&
                !installedVersion.equals(latestVersion)) {
            showUpdateDialog(mContext, latestVersion);
            return true;
        }
        return false;
    }

    public static void showUpdateDialog(final Context mContext, final String latestVersion) {

        SweetAlertDialog dialog = new SweetAlertDialog(mContext)
                .setTitleText(mContext.getString(R.string.dialog_title_updatechecker))
                .setContentText(mContext.getString(R.string.dialog_message_updatechecker))
                .setConfirmText(mContext.getString(R.string.dialog_button_right_now))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Opens the store listing through AppRater; nothing is stored, so an
                        // install that is not updated is prompted again.
                        AppRater.displayMarket(mContext);
                        sweetAlertDialog.dismiss();
                    }
                })
                .setCancelText(mContext.getString(R.string.dialog_button_dont_remind))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            // Only this exact version string is muted, so any different latest
                            // version prompts again.
                            editor.putString("latestWarningVersion", latestVersion);
                            editor.commit();
                        }
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .setDismissText(mContext.getString(R.string.dialog_button_maybe_later))
                .setDismissClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Maybe later saves nothing, so the next checkVersion call shows the
                        // dialog again.
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
        dialog.show();
    }

}
