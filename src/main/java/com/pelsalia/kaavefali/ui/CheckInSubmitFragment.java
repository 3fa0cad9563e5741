/*
 * Shows the venue picked in the list and sends the check-in. The venue arrives as the
 * EXTRA_VENUE_DETAILS argument set by CheckIn.switchToSubmitState, and the submit button calls
 * CheckIn.checkInAtVenue with that venue and the shout text currently on screen. Tapping the shout
 * opens a dialog whose text replaces the shout only when it is not blank. The outcome is handled
 * by CheckIn, which shows a toast and may leave this screen.
 */
package com.pelsalia.kaavefali.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APIVenueDetails;
import com.tapjoy.Tapjoy;

public class CheckInSubmitFragment extends Fragment {

    public ImageButton submitButton;
    public ProgressBar submitProgress;
    public TextView venueName;
    public TextView venueDistance;
    public TextView checkinShout;

    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplication();

        View result = inflater.inflate(R.layout.fragment_checkin_submit,
                container, false);

        // Declared final so the click listener can use it. The argument is required, because the
        // name and distance shown below are read from it.
        final APIVenueDetails venueDetails = (APIVenueDetails) getArguments().getParcelable("EXTRA_VENUE_DETAILS");

        this.submitButton = (ImageButton) result
                .findViewById(R.id.checkinSubmitButton);

        this.submitProgress = (ProgressBar) result
                .findViewById(R.id.submitProgress);

        this.venueName = (TextView) result
                .findViewById(R.id.venueName);

        this.venueDistance = (TextView) result
                .findViewById(R.id.venueDistance);

        this.checkinShout = (TextView) result
                .findViewById(R.id.checkinShout);

        // The button is swapped for the spinner at once so it cannot be pressed twice while the
        // request runs.
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitButton.setVisibility(View.GONE);
                submitProgress.setVisibility(View.VISIBLE);

                CheckIn activity = (CheckIn) getActivity();
                activity.checkInAtVenue(venueDetails, checkinShout.getText().toString());
                Tapjoy.trackEvent("Submit", "Check_In_Submit", 1);
            }
        });

        this.venueName.setText(venueDetails.getName());
        // Distance is shown as the number followed by m, since a Double concatenates using its
        // toString; for example, 120.0 becomes "120.0m".
        this.venueDistance.setText(venueDetails.getDistance() + "m");
        // The shout starts as a default string resource, so a user who never edits it checks in
        // with that text.
        this.checkinShout.setText(getActivity().getString(R.string.checkin_shout));
        this.checkinShout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // The editor starts from the current shout, so editing keeps any earlier changes.
                input.setText(checkinShout.getText());

                new AlertDialog.Builder(getActivity())
                        .setTitle(getActivity().getString(R.string.dialog_title_shout_entry))
                        .setMessage(getActivity().getString(R.string.dialog_message_shout_entry))
                        .setView(input)
                        .setPositiveButton(getActivity().getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Editable value = input.getText();

                                // Blank or whitespace-only input leaves the previous shout in
                                // place; for example, "   " trims to length 0 and is ignored.
                                if (value != null && value.toString().trim().length() > 0) {
                                    CheckInSubmitFragment.this.checkinShout.setText(value);
                                }
                            }
                        }).setNegativeButton(getActivity().getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                })
                        .show();
            }
        });

        return result;
    }
}
