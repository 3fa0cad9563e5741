package com.zennenix.sdk.core.di

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.UUID

/**
 * What the geofence calls report about the current session: one id per process, the app state,
 * the location permission, and the geofence that started the latest transition.
 */
class ZennenixSessionManager(
    private val context: Context,
    private val deviceInfo: DeviceInfo,
    private val dataManager: ZennenixDataManager,
    private val locationTracker: LocationTracker
) {
    /** The location permission as the server names it. */
    enum class LocationOutcome(val type: String) {
        DENIED("denied"),
        WHEN_IN_USE("whenInUse"),
        ALWAYS("always")
    }

    private val sessionId = UUID.randomUUID().toString()
    private var source: String? = null
    private var sourceId: String? = null
    private var radius: Float? = null
    private var venueId: String? = null

    val isForeground: Boolean get() = deviceInfo.isAppInForeground()

    val isBackground: Boolean get() = !isForeground

    val outcome: LocationOutcome
        get() = when (locationTracker.getLocationPermissionStatus()) {
            0 -> LocationOutcome.DENIED
            1 -> LocationOutcome.WHEN_IN_USE
            else -> LocationOutcome.ALWAYS
        }

    /** The user let the SDK use the location (ZennenixSDK.onRequestPermissionsResult). */
    val isOptedIn: Boolean get() = dataManager.isLocationPermissionGranted()

    val userAgent: String get() = System.getProperty("http.agent") ?: ""

    val isDebug: Boolean get() = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getSessionId(): String = sessionId

    fun getSource(): String? = source

    fun getSourceId(): String? = sourceId

    fun getRadius(): Float? = radius

    fun getVenueId(): String? = venueId

    /** Records the geofence behind the transition about to be sent. */
    fun onGeofenceTransition(geofenceId: String, radius: Float?, venueId: String?) {
        this.source = "geofence"
        this.sourceId = geofenceId
        this.radius = radius
        this.venueId = venueId
    }
}
