package com.seltetro.sdk;

import com.google.android.gms.location.Geofence;

/**
 * A stored geofence: a circle around its position.
 */
public class GeofenceEntity extends InventoryEntity {
    private float radius;
    private long dwellMillis;

    public float getRadius() {
        return radius;
    }

    /**
     * The geofence to register, under the entity's id. The dwell delay is the entity's own when it
     * has one, else the given default.
     */
    public Geofence toGeofence(long defaultDwellDelay) {
        return new Geofence.Builder()
                .setRequestId(String.valueOf(id))
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay((int) (dwellMillis > 0 ? dwellMillis : defaultDwellDelay))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_DWELL
                        | Geofence.GEOFENCE_TRANSITION_EXIT)
                .build();
    }
}
