package com.seltetro.sdk;

/**
 * A geofence from the inventory with its state (null until it had one).
 */
public class StoredGeofence {
    public GeofenceEntity entity;
    public GeofenceState state;

    /**
     * The state, created for the entity when there is none yet.
     */
    public GeofenceState getEntityState() {
        if (state == null) {
            state = new GeofenceState(entity.getId());
        }
        return state;
    }
}
