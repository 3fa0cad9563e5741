package com.zennenix.sdk.core.service.models.requests

import com.zennenix.sdk.core.di.Geofence
import com.zennenix.sdk.core.service.models.Location

/**
 * Body of the geofence transition calls (POST dwellEvent / notifyLocation.do). [type] is the
 * transition ("enter", "exit", "dwell"); the dwell call sends it cleared.
 */
data class GeofenceEventRequest(
    val isBackground: Boolean,
    val geofences: List<Geofence>,
    val location: Location?,
    var type: String?,
    val adsEnabled: Boolean,
    val accessToken: String,
    val locationPermission: String,
    val radius: Float?,
    val sourceId: String?,
    val source: String?,
    val advertisingId: String,
    val lastLocation: Location,
    val sessionId: String,
    val isForeground: Boolean,
    val isOptedIn: Boolean,
    val userAgent: String,
    val isDebug: Boolean,
    val venueId: String?
)
