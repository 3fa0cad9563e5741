package com.zennenix.sdk.core.service.models.responses

import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.ZennenixGeofence

/** Answer of the geofence calls: a notification to show and/or the geofences to watch from now. */
data class GeofenceEventResponse(
    val result: Boolean,
    val notification: Notification?,
    val geofenceList: List<ZennenixGeofence>
)

/** Gson leaves geofenceList null when the answer has none. */
fun hasGeofenceList(response: GeofenceEventResponse): Boolean =
    (response.geofenceList as List<*>?)?.isNotEmpty() == true
