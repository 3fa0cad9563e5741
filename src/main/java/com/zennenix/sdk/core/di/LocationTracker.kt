package com.zennenix.sdk.core.di

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.util.Log
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.broadcasts.LocationUpdatesBroadcastReceiver
import com.zennenix.sdk.core.service.models.Location
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Follows the device location through the fused location provider: periodic updates go to
 * LocationUpdatesBroadcastReceiver, which hands them to [onLocationChanged].
 */
class LocationTracker {

    private val TAG by lazy { safeTag(LocationTracker::class.java) }

    lateinit var context: Context
    lateinit var zennenixUtils: ZennenixUtils
    lateinit var zennenixPermissionManager: PermissionRequester3

    /** The newest fix, from an update or from [fetchLastLocation]. */
    lateinit var lastLocation: Location

    init {
        Zennenix.component.inject(this)
    }

    /**
     * Asks for balanced-power updates every 15 minutes. Without the location permission nothing is
     * asked; it is asked again on the next start.
     */
    fun startLocationUpdates() {
        if (getLocationPermissionStatus() == 0) {
            Log.d(TAG, "Location updates not started: no location permission")
            return
        }
        try {
            val request = LocationRequest.create()
                .setInterval(UPDATE_INTERVAL_MILLIS)
                .setFastestInterval(UPDATE_INTERVAL_MILLIS / 3)
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(request, createPendingIntent())
                .addOnFailureListener { Log.w(TAG, "Location updates failed: ${it.message}") }
        } catch (e: Exception) {
            Log.w(TAG, "Location updates failed: $e")
        }
    }

    private fun createPendingIntent(): PendingIntent {
        val intent = Intent(context, LocationUpdatesBroadcastReceiver::class.java)
        intent.action = ACTION_PROCESS_UPDATES
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * The provider's last known fix (zeroed when it has none); fails when the location permission is
     * missing or the provider fails.
     */
    suspend fun fetchLastLocation(): Location = suspendCoroutine { cont ->
        try {
            LocationServices.getFusedLocationProviderClient(context).lastLocation
                .addOnSuccessListener(
                    LastLocationCallback<android.location.Location?>(
                        cont,
                        this,
                        getLocationPermissionStatus(),
                        isLocationEnabled()
                    )
                )
                .addOnFailureListener { cont.resumeWithException(it) }
        } catch (e: SecurityException) {
            cont.resumeWithException(e)
        }
    }

    fun onLocationChanged(location: Location) {
        lastLocation = location
        Log.d(TAG, "onLocationChanged: $location")
    }

    /** 0 no location permission, 1 while the app is in use, 2 always (background too). */
    fun getLocationPermissionStatus(): Int {
        val fine = zennenixPermissionManager.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = zennenixPermissionManager.isPermissionGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (!fine && !coarse) return 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 2
        return if (zennenixPermissionManager.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) 2 else 1
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return LocationManagerCompat.isLocationEnabled(locationManager)
    }

    companion object {
        const val ACTION_PROCESS_UPDATES = "com.zennenix.sdk.core.PROCESS_UPDATES"
        private const val UPDATE_INTERVAL_MILLIS = 15 * 60 * 1000L
    }
}
