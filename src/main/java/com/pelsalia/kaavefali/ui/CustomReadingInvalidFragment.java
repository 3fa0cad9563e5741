/*
 * Shows a screen saying that a custom reading request to one teller could not be accepted. The
 * submission id, teller code and an optional message come from the fragment arguments. The
 * submission is loaded from the database and searched for the request addressed to that teller.
 * The screen plays the teller's failed-state animation and shows either the passed message or the
 * teller's own invalid-request text for the submission's entertainment type and the request's
 * reading mode.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;

public class CustomReadingInvalidFragment extends Fragment {

    // Elements
    public TextView invalidRequestMessage;
    public ImageView tellerImage;

    private AppTeller teller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_custom_reading_invalid, container,
                false);

        ReadingRequest request = null;
        KaaveFaliApplication.ReadingMode readingMode = null;

        // Defaults to 0 when no arguments are set, so the database lookup below still runs with
        // that id.
        Long submissionId = 0L;
        String invalidMessage = null;
        KaaveFaliApplication appState = (KaaveFaliApplication) getActivity().getApplication();
        if(getArguments() != null) {
            submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
            teller = AppTeller.determineType(getArguments().getString("EXTRA_TELLER"));
            invalidMessage = getArguments().getString("EXTRA_MESSAGE");
        } // End if

        Submission submission = appState.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        for(ReadingRequest eachRequest : submission.getRequests()) {
            // Teller codes are compared ignoring case, and the break keeps the first matching
            // request.
            if(eachRequest.getRequestedTeller().equalsIgnoreCase(teller.getCode())) {
                request = eachRequest;
                break;
            } // End if
        } // End for

        // Initialize elements
        final EntertainmentType entertainmentType = submission.getEntertainmentType();
        readingMode = request.getReadingMode();

        Context context = KaaveFaliApplication.getAppContextWrapper();

        this.invalidRequestMessage = (TextView)rootView.findViewById(R.id.invalid_request_message);
        this.tellerImage = (ImageView)rootView.findViewById(R.id.teller_image_view);

        // Finally show the background
        this.tellerImage.setImageDrawable(null);
        this.tellerImage
                .setBackground(ContextCompat.getDrawable(context, teller.getAnimationId(AppTellerLocalConfig.TellerState.FAILED, entertainmentType)));

        // A null or empty message falls back to the teller's default invalid text for this
        // entertainment type and reading mode.
        if(invalidMessage == null || invalidMessage.length() == 0) {
            invalidMessage = teller.getCustomReadingInvalidText(entertainmentType, readingMode);
        } // End if

        // The cast requires the drawable chosen by getAnimationId to be an AnimationDrawable, and
        // it must run after setBackground above.
        AnimationDrawable tellerAnimation = (AnimationDrawable)tellerImage.getBackground();
        tellerAnimation.start();
        this.invalidRequestMessage.setText(invalidMessage);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Returns the code of the teller parsed from the arguments, so it is only usable once
     * onCreateView has set teller.
     */
    public String getTeller() {
        return teller.getCode();
    }

} // End CustomReadingInvalidFragment
