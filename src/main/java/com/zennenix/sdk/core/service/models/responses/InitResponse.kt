package com.zennenix.sdk.core.service.models.responses

import com.zennenix.sdk.core.service.models.ZennenixGeofence

/**
 * Answer of POST init, stored as JSON under "init_response". Intervals are in minutes
 * (DeviceInfo.toMillis); an event kind is on only when its flag is true.
 */
data class InitResponse(
    val accessToken: String?,
    val initConditions: InitConditions?,
    val beaconEventEnabled: Boolean?,
    val beaconEventInterval: Double?,
    val beaconExitInterval: Double?,
    val geofenceEventEnabled: Boolean?,
    val geofenceList: List<ZennenixGeofence>?,
    val activityTransitionEventEnabled: Boolean?,
    val wifiEventEnabled: Boolean?,
    val wifiEventInterval: Double?
)

/**
 * When to init again: after refreshPeriod minutes, or when one of triggerParameters
 * ("integration_id", "optional_key", "push_token", "idfa", "language", "adsEnabled") changed.
 */
data class InitConditions(val triggerParameters: List<String>?, val refreshPeriod: Double?)

fun InitResponse.isBeaconEventEnabled(): Boolean = beaconEventEnabled == true

fun InitResponse.isActivityTransitionEventEnabled(): Boolean = activityTransitionEventEnabled == true

fun InitResponse.isWifiEventEnabled(): Boolean = wifiEventEnabled == true

val InitResponse.isGeofenceEventEnabled: Boolean get() = geofenceEventEnabled == true
