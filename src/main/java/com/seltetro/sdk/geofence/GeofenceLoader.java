/*
 * Reads the stored geofences on whatever thread runs this, wraps each with its saved state as a
 * GeofenceTrigger, and posts the list to the callback on the handler's thread. callback, scanner
 * and handler must be set before run.
 */
package com.seltetro.sdk.geofence;

import android.os.Handler;

import com.seltetro.sdk.StoredGeofence;
import com.seltetro.sdk.SeltetroRequestCallback;
import com.seltetro.sdk.Trigger;

import java.util.ArrayList;
import java.util.List;

public class GeofenceLoader implements Runnable {

    public SeltetroRequestCallback callback;
    public GeofenceScanner scanner;
    public Handler handler;

    @Override
    public void run() {
        final List<Trigger> triggers = new ArrayList<>();
        List<StoredGeofence> storedGeofences = scanner.repositories.inventory().getGeofences();
        // If the repository returns null, the callback still fires, with an empty list.
        if (storedGeofences != null) {
            for (StoredGeofence storedGeofence : storedGeofences) {
                triggers.add(new GeofenceTrigger(storedGeofence.entity, storedGeofence.state));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(triggers);
            }
        });
    }

}
