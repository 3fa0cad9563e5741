/*
 * Shows the check-in offer and hands both choices to the hosting CheckIn activity. The search
 * button starts CheckIn.searchForVenues, and the close button skips ahead with switchToNextStep.
 * The fragment holds no state of its own beyond its view references.
 */
package com.pelsalia.kaavefali.ui;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.pelsalia.kaavefali.R;

public class CheckInOfferFragment extends Fragment {

    public ImageButton searchVenuesButton;
    public ProgressBar searchProgress;
    public ImageButton closeButton;

    private final String TAG = getClass().getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result = inflater.inflate(R.layout.fragment_checkin_offer,
                container, false);

        this.searchVenuesButton = (ImageButton) result
                .findViewById(R.id.seachVenuesButton);
        this.searchProgress = (ProgressBar) result
                .findViewById(R.id.searchProgress);
        this.closeButton = (ImageButton) result
                .findViewById(R.id.closeButton);

        // Hiding the button while showing the spinner keeps a second tap from starting another
        // search. The spinner stays until CheckIn replaces this screen.
        this.searchVenuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchVenuesButton.setVisibility(View.GONE);
                searchProgress.setVisibility(View.VISIBLE);

                // The cast assumes this fragment is hosted only by CheckIn.
                CheckIn activity = (CheckIn) getActivity();
                activity.searchForVenues();
            }
        });
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckIn checkinActivity = (CheckIn) getActivity();
                checkinActivity.switchToNextStep();
            }
        });

        return result;
    }
}
