package com.zennenix.sdk.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennenix.sdk.util.GeofenceErrorMessages;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * IntentService handles each intent on one worker thread, one at a time. Results go to in-app
 * receivers through LocalBroadcastManager.
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIS";


    public GeofenceTransitionsIntentService() {
        super(TAG);
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Gets the transition details as a string.
     *
     * @param context           The app context.
     * @param geofenceTransition The ID of the geofence transition.
     * @param triggeringGeofences    The geofence(s) triggered.
     * @return The transition type as a String.
     */
    private String getGeofenceTransitionDetails(
            Context context,
            int geofenceTransition,
            List<Geofence> triggeringGeofences) {
        String geofenceTransitionString = getTransitionString(geofenceTransition);
        // Get the Ids of each geofence that was triggered.
        ArrayList triggeringGeofencesIdsList = new ArrayList();
        for (Geofence geofence : triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.getRequestId());
        }
        String triggeringGeofencesIdsString = TextUtils.join(", ",  triggeringGeofencesIdsList);
        return geofenceTransitionString;
    }

    /**
     * ENTER maps to "enter" and EXIT maps to "exit". Any other code, dwell included, gives
     * "unknown".
     */
    private String getTransitionString(int transitionType) {
        String transitionString;
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                transitionString = "enter";
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                transitionString = "exit";
                break;
            default:
                transitionString = "unknown";
                break;
        }
        return transitionString;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Builds the event from the location-services extras carried by the intent. The error
        // check must come first, because transition data only applies when there is no error.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // Log the error if the event reports one.
        if (geofencingEvent.hasError()) {
            String errorString = GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode());
            Log.e(TAG, errorString);
        } else {

            // Any other transition is logged and dropped, and nothing is broadcast for it.
            int transition = geofencingEvent.getGeofenceTransition();

            // Only enter and exit transitions are handled.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                    transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // Get the transition details as a String.
                String geofenceTransitionDetails = getGeofenceTransitionDetails(
                        this,
                        transition,
                        triggeringGeofences
                );

                // Receivers listen for this action. GEO_TRANSITION holds "enter" or "exit", and
                // GEO_LIST holds the request id of every triggering geofence, in the event's
                // order.
                Intent geoEventIntent = new Intent("com.zennenix.sdk.BROADCAST_ZENNENIX_GEO");
                geoEventIntent.putExtra("com.zennenix.sdk.GEO_TRANSITION", geofenceTransitionDetails);
                ArrayList<String> geofenceIds = new ArrayList<>();
                for (Geofence geofence : triggeringGeofences) {
                    geofenceIds.add(geofence.getRequestId());
                }
                geoEventIntent.putStringArrayListExtra("com.zennenix.sdk.GEO_LIST", geofenceIds);
                // A local broadcast reaches only receivers registered in this app's process, never
                // other apps.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(geoEventIntent);

            } else {
                // Log the error.
                Log.e(TAG, String.format("Geofence transition error: invalid transition type %1$d", transition));
            }
        }
    }
}
