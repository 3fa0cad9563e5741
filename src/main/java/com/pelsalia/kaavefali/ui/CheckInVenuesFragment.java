/*
 * Shows a list of venues passed in the fragment arguments under "EXTRA_VENUES" and sends user
 * actions back to the hosting activity, which must be a CheckIn. On newer platforms a SearchView
 * is added to the title layout. Submitting a new query, or clearing the field after a search,
 * calls the activity's searchForVenues. Tapping a row passes the chosen venue to
 * switchToSubmitState. The fragment's venues field and the adapter share one ArrayList, so
 * updateVenuesList changes that list in place and then tells the adapter to redraw.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APIVenueDetails;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;

public class CheckInVenuesFragment extends Fragment {

    private final String TAG = this.getClass().getSimpleName();
    public ListView venuesList;
    ArrayList<APIVenueDetails> venues;
    /**
     * Holds the last text sent to a search. It starts empty, so an empty change event on a fresh
     * field triggers nothing.
     */
    String query = "";
    SearchView searchView = null;

    public CheckInVenuesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();
        // The adapter created below wraps this same list object, so later updates must change its
        // contents rather than assign a new list.
        venues = getArguments().getParcelableArrayList("EXTRA_VENUES");
        View rootView = inflater.inflate(R.layout.fragment_checkin_venues, container, false);


        if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

            //construct search view
            LinearLayout mLayout = (LinearLayout) rootView.findViewById(R.id.titleLayout);
            searchView = new SearchView(getActivity());
            // Looks up the SearchView's internal text field by its platform resource name so its
            // text can be drawn in white.
            int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchPlate = (TextView) searchView.findViewById(searchPlateId);
            searchPlate.setTextColor(Color.WHITE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                                                  @Override
                                                  public boolean onQueryTextSubmit(String newText) {

                                                      // Drops focus from the search field once a query is
                                                      // submitted.
                                                      searchView.clearFocus();
                                                      // Submitting the same text again is ignored and
                                                      // returns false. For example, submitting "cafe"
                                                      // twice runs only one search.
                                                      if (!newText.equals(query)) {
                                                          query = newText;

                                                          CheckIn ct = (CheckIn) getActivity();
                                                          ct.searchForVenues(newText);
                                                          return true;
                                                      }
                                                      return false;
                                                  }

                                                  @Override
                                                  public boolean onQueryTextChange(String newText) {

                                                      // Typing letters does nothing until submit. This
                                                      // branch runs only when the field becomes empty
                                                      // after a non-empty query was searched; it resets
                                                      // query and asks the activity for the unfiltered
                                                      // venue list.
                                                      if (newText.length() == 0 && !newText.equals(query)) {
                                                          query = "";
                                                          CheckIn ct = (CheckIn) getActivity();
                                                          ct.searchForVenues();
                                                      }
                                                      // Returning false leaves the SearchView's default
                                                      // handling of text changes in place.
                                                      return false;
                                                  }
                                              }
            );
            mLayout.addView(searchView);
        }


        venuesList = (ListView) rootView.findViewById(R.id.venuesList);

        venuesList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The position indexes the same list the adapter displays, so it matches
                        // the tapped row.
                        APIVenueDetails venue = venues.get(position);
                        Log.i(TAG, "Selected venue #" + venue.getId() + ": " + venue.getName());
                        CheckIn ct = (CheckIn) getActivity();
                        ct.switchToSubmitState(venue);

                    }
                }
        );

        venuesList.setAdapter(new VenueAdapter(app, 0, venues));

        // Records an analytics event each time this view is created.
        Tapjoy.trackEvent("Submit", "Check_In_Venues_List", 1);
        return rootView;
    }

    /**
     * Clears the shared list and then refills it. Passing the very list object held in this.venues
     * would leave it empty, because clear runs before addAll.
     */
    public void updateVenuesList(ArrayList<APIVenueDetails> venues) {
        this.venues.clear();
        this.venues.addAll(venues);
        ((VenueAdapter) venuesList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Fills each row with a venue's name and its distance.
     */
    public class VenueAdapter extends ArrayAdapter<APIVenueDetails> {

        private ArrayList<APIVenueDetails> venues;

        /**
         * The resource id passed here is unused for drawing, because getView inflates its own row
         * layout.
         */
        public VenueAdapter(Context context, int textViewResourceId, ArrayList<APIVenueDetails> venues) {
            super(context, textViewResourceId, venues);
            this.venues = venues;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {


            // Inflates row_venue only when there is no recycled row to reuse. A reused row gets
            // both of its texts overwritten below.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.row_venue, null);
            }

            APIVenueDetails venue = venues.get(position);
            if (venue != null) {

                TextView title = (TextView) row.findViewById(R.id.venueName);
                TextView desc = (TextView) row.findViewById(R.id.venueDistance);

                if (title != null) {
                    title.setText(venue.getName());
                }

                if (desc != null) {
                    // Truncates the distance toward zero to whole meters. For example, 152.8 is
                    // shown as "152m".
                    desc.setText(((int)venue.getDistance().doubleValue()) + "m");
                }
            }

            return row;

        }
    }

}
