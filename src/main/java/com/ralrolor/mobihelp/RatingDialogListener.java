package com.ralrolor.mobihelp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.ralrolor.mobihelp.e.MobihelpSettings;

/**
 * The buttons of the app-rating dialog: rate opens the store page (the config's review URL, else
 * the Play Store page of the app) and ends the prompts; feedback opens the feedback screen; not
 * now waits for the next due launch.
 */
class RatingDialogListener implements DialogInterface.OnClickListener {
    private final Context context;

    RatingDialogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            MobihelpSettings settings = new MobihelpSettings(context);
            String reviewUrl = settings.getString("app_store_review_url");
            if (TextUtils.isEmpty(reviewUrl)) {
                reviewUrl = "market://details?id=" + context.getPackageName();
            }
            settings.setReviewDone();
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(reviewUrl)));
            } catch (ActivityNotFoundException ignored) {
            }
        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
            Mobihelp.showFeedback(context);
        }
        dialog.dismiss();
    }
}
