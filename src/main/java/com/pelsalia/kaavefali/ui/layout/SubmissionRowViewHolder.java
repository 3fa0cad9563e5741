/*
 * Binds one submission row, which can show the full submission, a red removal bar with undo text,
 * or nothing. The constructor looks up every child view once. The three display methods then
 * switch visibility between submissionRowContainer and submissionRemovalContainer, so the same
 * recycled holder can move between states. Every display method sets the state it needs instead of
 * relying on what an earlier binding left. On API 17 and later in right-to-left layouts, the
 * counselor balloon is mirrored once, when the holder is built.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;

import java.util.Date;
import java.util.Locale;

class SubmissionRowViewHolder extends KaaveRowViewHolder {

    TextView name;
    View itemView;

    TextView submissionDate;
    ImageView thumbnail;
    TextView status;

    ImageView tellerImageFirst;
    ImageView tellerImageSecond;
    ImageView tellerImageThird;
    ImageView tellerImageFourth;

    ImageView counselorBalloon;
    TextView counselorText;


    RelativeLayout submissionRowContainer;
    RelativeLayout counselorTextContainer;
    LinearLayout submissionRemovalContainer;

    TextView undoButton;


    public SubmissionRowViewHolder(View itemView) {

        super(itemView);

        this.itemView = itemView;
        this.submissionRowContainer = (RelativeLayout)itemView.findViewById(R.id.submissionRowContainer);
        this.counselorTextContainer = (RelativeLayout)itemView.findViewById(R.id.counselorTextContainer);
        this.submissionRemovalContainer = (LinearLayout) itemView.findViewById(R.id.submissionRemovalContainer);

        name = (TextView) itemView.findViewById(R.id.name);
        submissionDate = (TextView) itemView.findViewById(R.id.submissionDate);
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        status = (TextView) itemView.findViewById(R.id.status);

        tellerImageFirst = (ImageView) itemView.findViewById(R.id.tellerImageFirst);
        tellerImageSecond = (ImageView) itemView.findViewById(R.id.tellerImageSecond);
        tellerImageThird = (ImageView) itemView.findViewById(R.id.tellerImageThird);
        tellerImageFourth = (ImageView) itemView.findViewById(R.id.tellerImageFourth);

        undoButton = (TextView)itemView.findViewById(R.id.undoButton);

        counselorBalloon = (ImageView)itemView.findViewById(R.id.counselorBalloon) ;
        counselorText = (TextView)itemView.findViewById(R.id.counselorText);

        // Configuration.getLayoutDirection exists only from API 17 (JELLY_BEAN_MR1), so older
        // devices skip the mirroring. The direction is read once, so a holder built before a
        // direction change keeps its old scale.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

            Resources resources = application.getResources();
            int currentLayoutDirection = resources.getConfiguration().getLayoutDirection();
            if(currentLayoutDirection == View.LAYOUT_DIRECTION_RTL) {
                // A horizontal scale of -1 flips the balloon image so it points the other way in a
                // right-to-left layout.
                counselorBalloon.setScaleX(-1);
            }
        }
    }


    /**
     * Replaces the row with the removal bar and attaches the listener to the whole bar.
     * isDeletable chooses between the entertainment type's undo text and its "cannot delete" text.
     */
    void displayRemoval(SubmissionRowData data, View.OnClickListener onClickListener) {

        // Red marks the removal state. displaySubmission sets the background back to transparent
        // when the holder is reused.
        itemView.setBackgroundColor(Color.RED);

        submissionRowContainer.setVisibility(View.GONE);

        submissionRemovalContainer.setVisibility(View.VISIBLE);
        submissionRemovalContainer.setOnClickListener(onClickListener);

        if( data.isDeletable())
            undoButton.setText(data.getEntertainmentType().getSubmissionDeletionUndoText());
        else
            undoButton.setText(data.getEntertainmentType().getSubmissionDeletionUnableText());
    }

    /**
     * Hides both containers, leaving an empty row for an item that has already been removed.
     */
    void displayNothing() {
        submissionRowContainer.setVisibility(View.GONE);
        submissionRemovalContainer.setVisibility(View.GONE);
    }

    /**
     * Fills the normal row: name, relative date, a thumbnail and counselor text chosen by
     * entertainment type, a status label, and up to four teller images.
     */
    void displaySubmission(SubmissionRowData data, View.OnClickListener onClickListener) {

        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        Context ctx = KaaveFaliApplication.getAppContextWrapper();
        // Copies the system configuration, sets its locale from the "activeLanguage" preference
        // ("en" when unset), and applies it to the system Resources before the status strings
        // below are read.
        Configuration config = new Configuration(Resources.getSystem().getConfiguration());
        config.locale = new Locale(app.getSharedPreferences().getString("activeLanguage","en"));
        Resources.getSystem().updateConfiguration(config, null);

        // A recycled holder may still have the red removal background.
        itemView.setBackgroundColor(Color.TRANSPARENT);

        submissionRowContainer.setVisibility(View.VISIBLE);

        submissionRemovalContainer.setVisibility(View.GONE);
        submissionRowContainer.setOnClickListener(onClickListener);

        name.setText(data.getName());

        // Measures the time between the submission and now with a minimum resolution of 0 and
        // abbreviated wording. A submission made three minutes ago gives a short "minutes ago"
        // phrase in the current locale.
        CharSequence submissionDateText = DateUtils.getRelativeTimeSpanString(data.getSubmissionDate().getTime(),
                new Date().getTime(),0, DateUtils.FORMAT_ABBREV_RELATIVE);

        submissionDate.setText(submissionDateText);


        // Only COFFEE and COUNSEL are handled. Any other type leaves the thumbnail and counselor
        // container as the previous binding set them.
        switch (data.getEntertainmentType()) {
            case COFFEE: {
                // Coffee rows show the submission's own bitmap and have no counselor caption.
                thumbnail.setImageBitmap(data.getThumbnail());
                counselorTextContainer.setVisibility(View.GONE);
                break;
            }
            case COUNSEL: {

                // only the first requested teller decides the thumbnail and text
                for(String requestedTeller : data.getRequestedTellers()) {

                    // A null name is treated like "falcibaci". A name that matches none of the
                    // three branches sets neither thumbnail nor text. With an empty teller list,
                    // the loop body never runs.
                    if(requestedTeller == null || requestedTeller.equals("falcibaci")) {
                        thumbnail.setImageResource(R.drawable.falcitext_hood_160);
                        counselorText.setText(R.string.counselor_wizard);
                    }
                    else if(requestedTeller.equals("melekabla")) {
                        thumbnail.setImageResource(R.drawable.melekabla_hood_160);
                        counselorText.setText(R.string.counselor_granny);
                    }
                    else if(requestedTeller.equals("jasmine")) {
                        thumbnail.setImageResource(R.drawable.jasmine_hood_160);
                        counselorText.setText(R.string.counselor_demure);
                    }

                    break;
                }

                // The caption is hidden for INVALID submissions and shown for every other status.
                if(data.getStatus() == Submission.Status.INVALID)
                    counselorTextContainer.setVisibility(View.GONE);
                else
                    counselorTextContainer.setVisibility(View.VISIBLE);
                break;

            }
        }

        // The status label stays hidden unless one of the three handled statuses supplies text.
        status.setVisibility(View.GONE);

        String statusText = null;
        // READING is the default. Only INVALID switches to FAILED, which changes which image each
        // teller type returns.
        AppTellerLocalConfig.TellerState tellerState = AppTellerLocalConfig.TellerState.READING;
        switch (data.getStatus()) {
            case INPROGRESS:
                statusText= ctx.getString(R.string.status_inprogress);
                break;
            case INVALID:
                statusText= ctx.getString(R.string.status_invalid);
                tellerState = AppTellerLocalConfig.TellerState.FAILED;
                break;
            case READY:
                statusText= ctx.getString(R.string.status_ready);
                break;
        }

        if(statusText != null) {
            status.setVisibility(View.VISIBLE);
            status.setText(statusText);
        }

        ImageView[] tellerImages = new ImageView[]{tellerImageFirst, tellerImageSecond, tellerImageThird, tellerImageFourth};


        // All four slots are hidden first, so images from a previous binding do not linger in
        // slots this submission does not use.
        for(int i=0; i<4 ; i++)
            tellerImages[i].setVisibility(View.GONE);

        // i counts requested tellers, not shown images. With tellers [a, b, c] where b returns a
        // null image id, slots one and three are visible and slot two stays hidden.
        int i=0;
        for(String requestedTeller : data.getRequestedTellers()) {

            AppTeller type = AppTeller.determineType(requestedTeller);

            Integer imageDrawableId = type.getImageId(data.getEntertainmentType(),tellerState);

            if(imageDrawableId != null) {
                tellerImages[i].setVisibility(View.VISIBLE);
                tellerImages[i].setImageResource(imageDrawableId);
            }

            i++;
            // Only four image slots exist, so any tellers after the fourth are ignored.
            if(i >= 4)
                break;
        }
    }
}
