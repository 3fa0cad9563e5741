package com.seltetro.sdk.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.seltetro.sdk.SeltetroLog;

/**
 * Receives the transitions of the geofences GeofenceScanner registered, and hands them to
 * GeofenceScanner.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    static final String ACTION_GEOFENCE_TRANSITION = "com.seltetro.sdk.geofence.ACTION_GEOFENCE_TRANSITION";

    /**
     * Mutable, because Play services adds the event to the intent.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, GeofenceTransitionReceiver.class);
        intent.setAction(ACTION_GEOFENCE_TRANSITION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            SeltetroLog.d("GeofenceTransitionReceiver", "Geofence event with error " + (event == null ? "none" : event.getErrorCode()));
            return;
        }
        GeofenceScanner.getInstance().updateGeofences(context, event.getGeofenceTransition(), event.getTriggeringGeofences());
    }
}
