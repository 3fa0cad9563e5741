package com.seltetro.sdk.geofence.doc;

/**
 * A geofence hit as the app receives it (extra com.seltetro.sdk.geofence.EXTRA_HIT_TRIGGER of
 * com.seltetro.sdk.geofence.ACTION_GEOFENCE_HIT).
 */
public interface IGeofenceTrigger {
}
