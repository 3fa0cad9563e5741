/*
 * Shows the waiting screen while a teller works on a custom reading request. The teller code,
 * off-hours flag and submission id come from the arguments, and the request addressed to that
 * teller is found in the stored submission. The screen plays the teller's waiting animation and
 * picks the title text by the off-hours flag. It then decides whether to show a subscription
 * offer, based on whether the request is expedited and on the user's subscription tier. The
 * subscribe button calls the host activity through the delegate interface, and onAttach requires
 * the host to implement it.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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

public class CustomReadingReadingFragment extends Fragment {

    // Delegate actions
    public static interface CustomReadingReadingFragmentDelegate {
        /**
         * The host receives the teller code and a clearTeller flag; this fragment's button always
         * passes false.
         */
        public void switchToSubscriptions(String tellerCode, boolean clearTeller);
    } // End interface

    // Activity
    private CustomReadingReadingFragmentDelegate delegate;

    // Data
    private ReadingRequest readingRequest;
    /**
     * Parsed from the EXTRA_TELLER argument; it is used both to match the request and to fetch
     * every text and animation.
     */
    private AppTeller teller;

    // Elements
    public TextView isabelReadingText;
    public TextView subscriptionText;
    public ImageButton subscribeButton;
    public ImageView tellerImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        KaaveFaliApplication appState = (KaaveFaliApplication) getActivity().getApplication();

        final Context context = KaaveFaliApplication.getAppContextWrapper();
        KaaveFaliApplication.ReadingMode readingMode = null;
        boolean offHours = false;

        // Defaults to 0 when arguments are missing, as does offHours to false.
        Long submissionId = 0L;
        if(getArguments() != null) {
            teller = AppTeller.determineType(getArguments().getString("EXTRA_TELLER"));
            offHours = getArguments().getBoolean("EXTRA_OFF_HOURS");
            submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
        } // End if

        Submission submission = appState.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        // Keeps the first request whose requested teller equals this teller's code, ignoring case.
        for(ReadingRequest eachRequest : submission.getRequests()) {
            if(eachRequest.getRequestedTeller().equalsIgnoreCase(teller.getCode())) {
                readingRequest = eachRequest;
                break;
            } // End if
        } // End for

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_custom_reading_reading, container,
                false);

        // Initialize elements
        isabelReadingText = (TextView)rootView.findViewById(R.id.navigation_title);
        subscriptionText = (TextView)rootView.findViewById(R.id.reason_text_subscription);
        subscribeButton = (ImageButton)rootView.findViewById(R.id.subscribe_button);
        tellerImage = (ImageView)rootView.findViewById(R.id.teller_image_view);

        // Initialize the images for teller
        final EntertainmentType entertainmentType = readingRequest.getSubmission().getEntertainmentType();
        readingMode = readingRequest.getReadingMode();

        // Clearing the foreground drawable leaves the waiting-state background animation visible;
        // the cast below requires that drawable to be an AnimationDrawable.
        this.tellerImage.setImageDrawable(null);
        this.tellerImage
                .setBackground(ContextCompat.getDrawable(context, teller.getAnimationId(AppTellerLocalConfig.TellerState.WAITING, entertainmentType)));
        ((AnimationDrawable)this.tellerImage.getBackground()).start();

        // Setup the correct title
        final KaaveFaliApplication.ReadingMode finalReadingMode = readingMode;
        final boolean finalOffHours = offHours;
        // Off-hours requests get the teller's off-hours "reading now" text instead of the regular
        // one.
        if(finalOffHours) {
            this.isabelReadingText.setText(this.teller.getCustomReadingNowOffHoursText(entertainmentType, finalReadingMode));
        } else {
            this.isabelReadingText.setText(this.teller.getCustomReadingNowText(entertainmentType, finalReadingMode));
        } // End if

        // Handle the subscribe button
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The teller code goes to the host with clearTeller=false.
                delegate.switchToSubscriptions(teller.getCode(), false);
            } // End onClick
        });

        // Setup subscription offer
        if(this.readingRequest != null && this.readingRequest.isExpedited()) {
            subscriptionText.setVisibility(View.GONE);
            subscribeButton.setVisibility(View.GONE);
        } else {
            // GOLD and PLATINUM hide the offer, and SILVER shows the teller's subscribe text plus
            // the button. Any other tier leaves both views as the layout defines them.
            switch (appState.getUserProfile().getSubscriptionType()) {
                case GOLD:
                case PLATINUM:
                    subscriptionText.setVisibility(View.GONE);
                    subscribeButton.setVisibility(View.GONE);
                    break;
                case SILVER:
                    subscriptionText.setText(this.teller.getCustomReadingSubscribeText(entertainmentType, finalReadingMode));
                    subscriptionText.setVisibility(View.VISIBLE);
                    subscribeButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            } // End switch
        } // End if

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Try empowering the owning activity
        try {
            // A host that does not implement the delegate fails here with a ClassCastException
            // naming the context, before any view is created.
            this.delegate = (CustomReadingReadingFragmentDelegate)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CustomReadingReadingFragmentDelegate");
        }
    }

    public String getTeller() {
        // Returns the teller code from the arguments; teller is only set once onCreateView has
        // run.
        return teller.getCode();
    }

} // End CustomReadingReadingFragment
