/*
 * Runs the optional venue check-in step after a submission by swapping three fragments in the
 * activity's content view: offer, venue list and submit. searchForVenues first obtains an access
 * token from foursquareAsync, then a location from LocationManager, and re-enters itself from each
 * callback until both exist; it then asks the API client service helper to search. Search results
 * and check-in outcomes come back as local broadcasts, registered in onResume and dropped in
 * onPause, which move to the venue list or call switchToNextStep. switchToNextStep picks the
 * following screen and finishes this activity.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import br.com.quarezo.EasyFoursquareAsync;
import br.com.quarezo.listeners.AccessTokenRequestListener;

import com.crashlytics.android.Crashlytics;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APIVenueDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.ralrolor.mobihelp.Mobihelp;
import com.google.android.gms.analytics.HitBuilders;
import com.tapjoy.Tapjoy;

import java.util.ArrayList;

public class CheckIn extends KaaveFaliActivity {

    private static final String TAG = LogUtils.makeLogTag("CheckIn");

    /**
     * Read from EXTRA_SUBMISSION_ID in onCreate, where a missing extra reads as 0. A value of 0 or
     * less sends the user straight back up, so the rest of the flow runs only with a positive id.
     */
    private Long submissionId;

    /**
     * Forwarded unchanged to the custom reading offer screen by switchToNextStep.
     */
    private String customReadingTip;

    /**
     * Each fragment reference is kept so a screen can be reused. A null venues or submit reference
     * also tells onBackPressed which screen is showing.
     */
    private Fragment checkInOfferfragment;
    private Fragment checkInVenuesfragment;
    private Fragment checkInSubmitfragment;

    /**
     * Loaded from the database in onCreate. Null means no such row, which makes switchToNextStep
     * go to Submissions.
     */
    private Submission submission;

    private EasyFoursquareAsync foursquareAsync;

    FoursquareAccessTokenRequestListener accessTokenRequestListener;

    /**
     * Latest search result from onSearchVenuesFinished, handed to the venues fragment.
     */
    ArrayList<APIVenueDetails> venues;

    MyLocationListener locationListener;
    /**
     * Last fix from the provider or its listener. searchForVenues searches only once this is
     * non-null, and checkInAtVenue reads its coordinates.
     */
    Location location;
    boolean isGPSEnabled = false;
    boolean isNetworkEnabled = false;
    boolean canGetLocation = false;
    protected LocationManager locationManager;

    boolean searchingVenues = false;
    boolean gettingAccessToken = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
        customReadingTip = extras.getString("EXTRA_CUSTOM_READING_TIP");

        // With a valid id, a missing submission row skips the offer and moves on at once;
        // otherwise the offer screen is shown first.
        if (submissionId > 0) {
            foursquareAsync = new EasyFoursquareAsync(this);

            KaaveFaliApplication app = (KaaveFaliApplication) getApplication();

            submission = (Submission) app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);

            if (submission == null) {
                switchToNextStep();
            } else {
                Tapjoy.trackEvent("Submit", "Check_In_Offer_Display", 1);
                switchToOfferState();
            }
        } else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public void onBackPressed() {
        // When both references are null the offer screen is up, so Back leaves the flow. From the
        // venue list or submit screen, Back returns to the offer.
        if (this.checkInSubmitfragment == null && this.checkInVenuesfragment == null) {
            switchToNextStep();
        } else {
            switchToOfferState();
        }
    }

    public void switchToOfferState() {
        Mobihelp.leaveBreadCrumb("Check in offer for submission " + this.submissionId);

        // Clearing this forces switchToVenuesState to build a fresh fragment with the current
        // list. It also tells onBackPressed that the venues and submit screens are gone.
        this.checkInVenuesfragment = null;
        this.checkInSubmitfragment = null;

        if (this.checkInOfferfragment == null) {
            this.checkInOfferfragment = new CheckInOfferFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.checkInOfferfragment).commit();
    }

    public void switchToVenuesState() {
        Mobihelp.leaveBreadCrumb("Check in venue list for submission " + this.submissionId);

        // Dropping the submit fragment keeps onBackPressed treating the venue list as a deeper
        // screen that returns to the offer.
        this.checkInSubmitfragment = null;

        if (this.checkInVenuesfragment == null) {
            // A new fragment receives the list as arguments. A fragment kept from an earlier
            // search since the last offer screen is refreshed in place through updateVenuesList
            // instead.
            Bundle extras = new Bundle();
            extras.putParcelableArrayList("EXTRA_VENUES", this.venues);

            this.checkInVenuesfragment = new CheckInVenuesFragment();
            this.checkInVenuesfragment.setArguments(extras);
        } else {
            CheckInVenuesFragment previousFragment = (CheckInVenuesFragment) this.checkInVenuesfragment;
            previousFragment.updateVenuesList(this.venues);
        }
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.checkInVenuesfragment).commit();
    }

    public void switchToSubmitState(APIVenueDetails venue) {
        Mobihelp.leaveBreadCrumb("Check in submit for submission " + this.submissionId);

        // Arguments are rebuilt on each call so the submit screen shows the venue just picked.
        Bundle extras = new Bundle();
        extras.putLong("EXTRA_SUBMISSION_ID", this.submissionId);
        extras.putParcelable("EXTRA_VENUE_DETAILS", venue);

        if (this.checkInSubmitfragment == null) {
            this.checkInSubmitfragment = new CheckInSubmitFragment();
        }
        this.checkInSubmitfragment.setArguments(extras);

        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, this.checkInSubmitfragment).commit();
    }

    public void checkInAtVenue(APIVenueDetails venue, String shout) {
        KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();

        // Sends the check-in through the service helper using the last location fix and the
        // current access token. The outcome is expected as the broadcast that onCheckinFinished
        // listens for.
        app.getAPIClientServiceHelper().checkinWithSubmission(this.submissionId, venue.getId(), this.location.getLatitude(), this.location.getLongitude(), shout, foursquareAsync.getAccessToken(), app);
    }

    public void switchToNextStep() {
        KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();

        Intent nextIntent = null;

        if (this.submission == null) {
            nextIntent = new Intent(CheckIn.this, Submissions.class);
        } else {

            // Picks one follow-up screen in priority order: interstitial, subscription offer,
            // custom reading offer, and finally the submissions list.
            boolean isInterstitialViewable;

            boolean isDefaultTeller = "falcibaci".equals(this.submission.getRequestedTeller());

            DisplayMetrics dm = app.getResources().getDisplayMetrics();

            // Height in dp: 1920 px at density 3.0 gives 640, which passes the 600 check, while
            // 800 px at density 1.5 gives about 533, which fails.
            float screenHeight = dm.heightPixels / dm.density;

            if (screenHeight >= 600) {
                isInterstitialViewable = true;
            } else {
                isInterstitialViewable = false;
            }

            Log.d(TAG, "Interstitial is viewable: " + isInterstitialViewable);
            Log.d(TAG, "Ad freq for interstitial: " + app.getAdFrequencyInterstitial());

            final KaaveFaliApplication.AdFrequency adFrequencyInterstitial = app.getAdFrequencyInterstitial();

            // The interstitial needs the default teller and a tall enough screen. AGGRESSIVE shows
            // it every time, while REGULAR shows it only when the submission count is even (for
            // example, 4 shows it and 5 does not).
            if (isDefaultTeller && isInterstitialViewable && (adFrequencyInterstitial == KaaveFaliApplication.AdFrequency.AGGRESSIVE || (adFrequencyInterstitial == KaaveFaliApplication.AdFrequency.REGULAR && app.getSubmissionCount() % 2 == 0))) {
                Tapjoy.trackEvent("Submit", "Submission_Interstitial_Ad", 1);
                nextIntent = new Intent(CheckIn.this, Interstitial.class);
            } else if (isDefaultTeller && app.getUserProfile().getSubscriptionType().equals(KaaveFaliAPIClient.SubscriptionType.SILVER) && this.submission.isHasDelay()) {
                Tapjoy.trackEvent("Submit", "Submission_Subscription_Offer", 1);
                nextIntent = new Intent(CheckIn.this, Subscription.class);
                nextIntent.putExtra("TELLER_BUSY_FLAG", true);
            } else if (app.isCustomReadingsEnabled()) {
                Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1);
                nextIntent = new Intent(CheckIn.this, CustomReadingOffer.class);
                nextIntent.putExtra("EXTRA_SUBMISSION_ID", this.submission.getId());
                nextIntent.putExtra("EXTRA_CUSTOM_ONLY", false);
                nextIntent.putExtra("EXTRA_CUSTOM_READING_TIP", this.customReadingTip);
            } else {
                nextIntent = new Intent(CheckIn.this, Submissions.class);
            }
        }

        // On API 16 and above, the next screen is started with CLEAR_TOP, so an existing instance
        // of it in the task has the activities above it removed. Older versions navigate up to it
        // instead. In either case this activity then finishes.
        if (Build.VERSION.SDK_INT >= 16) {
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(nextIntent);

        } else {
            NavUtils.navigateUpTo(this, nextIntent);

        }
        finish();
    }

    public void searchForVenues() {
        searchForVenues("");
    }

    /**
     * Works as a step-by-step state machine. Each missing prerequisite (first the token, then the
     * location) is requested, and the callback for that request calls back into the no-argument
     * overload, which passes an empty query.
     */
    public void searchForVenues(String query) {

        // Created lazily and reused, so every token request reports to the same listener.
        if (this.accessTokenRequestListener == null) {
            this.accessTokenRequestListener = new FoursquareAccessTokenRequestListener();
        }

        if (foursquareAsync.hasAccessToken()) {
            if (this.location == null) {
                getLocation();
            } else {
                Log.i(TAG, "Longitude: " + location.getLongitude());
                Log.i(TAG, "Latitude: " + location.getLatitude());

                // Updates stop once a fix is in hand, so later fixes from the listener do not keep
                // re-entering this method.
                stopLocationUpdates();

                // Only one search is in flight at a time. The flag is cleared when the
                // search-finished broadcast arrives, whatever its outcome.
                if (!searchingVenues) {
                    searchingVenues = true;

                    KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();

                    app.getAPIClientServiceHelper().searchVenues(submissionId, this.location.getLatitude(), this.location.getLongitude(), query, foursquareAsync.getAccessToken(), app);
                }
            }
        } else {
            // The token request is started only once. onAccessGrant or onError clears the flag and
            // then either resumes the search or leaves the flow.
            if (!gettingAccessToken) {
                gettingAccessToken = true;
                foursquareAsync.requestAccess(this.accessTokenRequestListener);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        app.getTracker().setScreenName("CheckIn");

        // Send a screen view.
        app.getTracker().send(new HitBuilders.ScreenViewBuilder().build());

        // Receivers are registered only while the activity is resumed, so a result broadcast while
        // it is paused is not delivered here.
        IntentFilter searchFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SEARCH_VENUES_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSearchVenuesFinished, searchFilter);

        IntentFilter checkinFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.CHECKIN_VENUE_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onCheckinFinished, checkinFilter);
    }

    @Override
    public void onPause() {
        // Location updates are stopped on pause so the listener does not keep searching in the
        // background. They restart only when getLocation runs again.
        stopLocationUpdates();

        super.onPause();

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        app.getTracker().setScreenName(null);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSearchVenuesFinished);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onCheckinFinished);
    }

    private BroadcastReceiver onSearchVenuesFinished = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // Cleared before the result is checked, so a later search can be sent whether this one
            // succeeded or not.
            searchingVenues = false;

            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                ArrayList<APIVenueDetails> venues = intent.getParcelableArrayListExtra("venues");

                for (APIVenueDetails venue : venues) {
                    Log.i(TAG, "Venue found: " + venue.getName());
                }

                CheckIn.this.venues = venues;

                switchToVenuesState();
            } else {
                // A failed search shows a toast and ends the check-in step rather than leaving the
                // offer screen waiting.
                Toast.makeText(ctxt, getString(R.string.toast_venues_not_found), Toast.LENGTH_LONG).show();
                switchToNextStep();
            }
        }
    };

    private BroadcastReceiver onCheckinFinished = new BroadcastReceiver() {

        @Override
        public void onReceive(Context ctxt, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                Toast.makeText(ctxt, getString(R.string.toast_checkin_successful), Toast.LENGTH_LONG).show();
                switchToNextStep();
            } else {
                // On failure only a toast is shown, and the activity stays on the current screen.
                Toast.makeText(ctxt, getString(R.string.toast_checkin_failed), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every activity result on to FacebookHelper as well.
        FacebookHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    private class MyLocationListener implements LocationListener {

        /**
         * Each new fix replaces the stored location and re-enters searchForVenues, which stops
         * updates and starts the search.
         */
        public void onLocationChanged(final Location loc) {
            CheckIn.this.location = loc;

            searchForVenues();
        }

        public void onProviderDisabled(String provider) {
            if (!KaaveFaliApplication.IS_PRODUCTION) {
                Log.i(TAG, "Provider is disabled: " + provider);
            }
        }

        public void onProviderEnabled(String provider) {
            if (!KaaveFaliApplication.IS_PRODUCTION) {
                Log.i(TAG, "Provider is enabled: " + provider);
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (!KaaveFaliApplication.IS_PRODUCTION) {
                Log.i(TAG, "Location status changed: " + provider + " " + status);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        // 101 is the request code that getLocation uses for both location permissions. A grant
        // retries getLocation, which may then ask for the fine permission in turn.
        switch (requestCode) {
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                } else {
                    Toast.makeText(this, getString(R.string.toast_location_cannot_be_determined), Toast.LENGTH_LONG).show();
                }
        }
    }

    public void stopLocationUpdates() {
        // Does nothing until getLocation has created both the manager and the listener.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void getLocation() {
        // On API 23 and above, coarse and then fine location permission are requested one at a
        // time. Each request returns through onRequestPermissionsResult, so getLocation may run up
        // to three times before it reaches the provider code.
        if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    101);
            return;
        } else if (Build.VERSION.SDK_INT >= 23 &&
                ContextCompat.checkSelfPermission(this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            android.Manifest.permission.ACCESS_FINE_LOCATION},
                    101);
            return;

        }

        try {
            locationManager = (LocationManager) this
                    .getSystemService(LOCATION_SERVICE);

            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.v("TAG", "isGPSEnabled =" + isGPSEnabled);

            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.v(TAG, "isNetworkEnabled =" + isNetworkEnabled);

            // With neither provider enabled no fix can arrive, so the flow moves on past check-in.
            if (!isGPSEnabled && !isNetworkEnabled) {
                Toast.makeText(this, getString(R.string.toast_location_cannot_be_determined), Toast.LENGTH_LONG).show();
                switchToNextStep();
            } else {
                this.canGetLocation = true;

                locationListener = new MyLocationListener();

                // Prefer GPS, fall back to the network provider
                if (isGPSEnabled) {
                    location = null;
                    if (location == null) {
                        // Requests updates every 1000 ms or 10 m. A cached last fix, when present,
                        // starts a search at once rather than waiting for the first update.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                1000L,
                                10.0F,
                                locationListener);
                        Log.d(TAG, "GPS Enabled");
                        if (locationManager != null) {
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                searchForVenues();
                            }
                        }
                    }

                } else if (isNetworkEnabled) {
                    // Same as the GPS branch, but using the network provider.
                    location = null;
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            1000L,
                            10.0F,
                            locationListener);
                    Log.d(TAG, "Network Enabled");
                    if (locationManager != null) {
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                            searchForVenues();
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any exception from the provider calls is logged outside production and reported to
            // Crashlytics, and no search starts.
            if (!KaaveFaliApplication.IS_PRODUCTION) {
                Log.e(TAG, ex.getMessage(), ex);
            }
            Crashlytics.logException(ex);
        }
    }

    /**
     * Resumes the search once the token is granted. On error, the user is told and the check-in
     * step is skipped.
     */
    private class FoursquareAccessTokenRequestListener implements AccessTokenRequestListener {

        @Override
        public void onAccessGrant(String accessToken) {
            gettingAccessToken = false;

            searchForVenues();
        }

        @Override
        public void onError(String errorMsg) {
            gettingAccessToken = false;
            Toast.makeText(CheckIn.this, getString(R.string.toast_foursquare_access_denied), Toast.LENGTH_LONG).show();
            switchToNextStep();
        }
    }
}
