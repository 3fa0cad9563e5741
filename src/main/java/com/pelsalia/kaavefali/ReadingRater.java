/*
 * Looks up a submission by id and decides whether to ask the user to rate its automatic reading.
 * If so, it shows a three-button dialog and sends the chosen rating through the application's API
 * client service helper. The caller's callback gets a Message whose arg1 is 0 when no dialog was
 * shown, delivered at once, or 1 when the dialog was shown, delivered after a button is pressed.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.Submission;
import com.squareup.phrase.Phrase;

public class ReadingRater {

    public static void showRateDialogIfNotRated(final Activity context, Long submissionId, final Handler.Callback callback) {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Submission submission = app
                .getDatabaseHelper()
                .getSubmissionDataDao()
                .queryForId(submissionId);

        // One Message object is shared by every exit. Each early return hands it over with arg1
        // still 0.
        final Message result = new Message();
        result.arg1 = 0;
        if (null == submission) {
            callback.handleMessage(result);
            return;
        }

        // Stays empty when no persona or teller matches, and an empty name is then put into the
        // phrase. The gulumser persona is checked first, without regard to case, and wins over the
        // requested teller.
        String readerName = "";
        if ("gulumser".equalsIgnoreCase(submission.getTellerPersona()))
            readerName = context.getString(R.string.teller_name_gulumser);
        else if (submission.getRequestedTeller().equals("falcibaci"))
            readerName = context.getString(R.string.teller_name_falcibaci);
        else if (submission.getRequestedTeller().equals("jasmine"))
            readerName = context.getString(R.string.teller_name_jasmine);
        else if (submission.getRequestedTeller().equals("melekabla"))
            readerName = context.getString(R.string.teller_name_melekabla);

        if (!(submission instanceof Submission)) {
            callback.handleMessage(result);
            return;
        }

        if (!submission.isValid()) {
            callback.handleMessage(result);
            return;
        }

        final Reading autoReading = submission.getAutoReading();
        if (!(autoReading instanceof Reading)) {
            callback.handleMessage(result);
            return;
        }

        // Only a reading still marked NOTRATED prompts the dialog. Any existing rating ends the
        // flow with arg1 0.
        if (!autoReading.getRating().equals(Reading.Rating.NOTRATED)) {
            callback.handleMessage(result);
            return;
        }

        // Set before the dialog is built, so all three buttons report 1.
        result.arg1 = 1;
        SweetAlertDialog sDialog = new SweetAlertDialog(context)
                .setTitleText(context.getString(R.string.title_dialog_rate_reading));

        Phrase phrase = Phrase.from(context, R.string.msg_dialog_rate_reading);
        phrase.put("teller", readerName);
        sDialog.setContentText(phrase.format().toString())
                .setConfirmText(context.getString(R.string.rate_positive))
                .setConfirmClickListener(dialog -> {
                    // The positive answer also logs events to AppRater and AppTeller, while the
                    // cancel answer logs to AppPoll.
                    AppRater.logEvent(context);
                    AppTeller.logEvent(context);
                    ReadingRater.rateReading(context, autoReading, Reading.Rating.POSITIVE);
                    dialog.dismiss();
                    callback.handleMessage(result);
                })
                .setCancelText(context.getString(R.string.skip))
                .setCancelClickListener(dialog -> {
                    AppPoll.logEvent(context);
                    ReadingRater.rateReading(context, autoReading, Reading.Rating.NEGATIVE);
                    callback.handleMessage(result);
                    dialog.dismiss();
                })
                .setDismissText(context.getString(R.string.skip_altough))
                .setDismissClickListener(dialog -> {
                    ReadingRater.rateReading(context, autoReading, Reading.Rating.SKIPPED);
                    callback.handleMessage(result);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Takes the application from the given context and hands the reading, rating and context to
     * the service helper.
     */
    public static void rateReading(Context ctx, Reading reading, Reading.Rating rating) {
        KaaveFaliApplication app = (KaaveFaliApplication) ctx.getApplicationContext();
        app.getAPIClientServiceHelper().rateReading(reading, rating, ctx);
    }
}
