package com.zennenix.sdk.core.service.models

/** A geofence from the server: radius in metres, loiteringDelay in milliseconds before a dwell. */
data class ZennenixGeofence(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float,
    val loiteringDelay: Int,
    val venueId: String?
)

/**
 * A stored geofence with its status: 0 waiting to be registered, otherwise the last
 * Geofence.GEOFENCE_TRANSITION_ENTER (1) or EXIT (2) seen for it.
 */
data class SuperGeofence(val status: Int, val zennenixGeofence: ZennenixGeofence)
