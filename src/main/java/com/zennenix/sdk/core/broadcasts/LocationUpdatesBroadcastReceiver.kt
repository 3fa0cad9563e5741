/*
 * Handles location update broadcasts by taking the latest fix from the LocationResult and passing
 * it to LocationTracker.onLocationChanged as a Location record. The record combines the fix's
 * coordinates, altitude and accuracy with the tracker's permission status and its location-enabled
 * flag. Both dependencies are pulled from the Zennenix component on each receipt. Devices where
 * isBelowApi18 reports true are skipped. Errors while the intent is read or the record is saved
 * are caught.
 */
package com.zennenix.sdk.core.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.di.AppComponent
import com.zennenix.sdk.core.di.ZennenixComponent
import com.zennenix.sdk.core.di.ZennenixUtils
import com.zennenix.sdk.core.di.LocationTracker
import com.zennenix.sdk.core.di.LocationUpdatesReceiverInjector
import com.zennenix.sdk.core.di.LocationUpdatesTagProvider
import com.zennenix.sdk.core.service.models.Location
import com.google.android.gms.location.LocationResult
import dagger.internal.Preconditions

class LocationUpdatesBroadcastReceiver : BroadcastReceiver() {

    private val TAG by lazy(LocationUpdatesTagProvider)

    /**
     * Both lateinit fields are set only by inject; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var zennenixUtils: ZennenixUtils

    lateinit var zennenixLocationManager: LocationTracker

    /**
     * Requires the Zennenix component to exist when a broadcast arrives. Injected on receipt, as
     * the host may create receivers before the app.
     */
    private fun inject() {
        (Zennenix.component as ZennenixComponent).apply {
            (applicationComponent as AppComponent).getLocationTracker().also {
                // Throws NullPointerException with this message if the component returns null.
                Preconditions.checkNotNull(it, "Cannot return null from a non-@Nullable component method")
                LocationUpdatesReceiverInjector.inject(this@LocationUpdatesBroadcastReceiver, it)
            }
            (applicationComponent as AppComponent).getZennenixUtils().also {
                Preconditions.checkNotNull(it, "Cannot return null from a non-@Nullable component method")
                LocationUpdatesReceiverInjector.inject(this@LocationUpdatesBroadcastReceiver, it)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Must run before the API check, which reads zennenixUtils.
        inject()

        if(zennenixUtils.isBelowApi18()) return

        try {
            val action = intent?.action

            // Only this exact action is handled; an intent with another action is ignored even if
            // it carries a location result.
            if (intent != null && "com.zennenix.sdk.core.PROCESS_UPDATES" == action) {
                // Only the last location is used: from a result holding three fixes, only the
                // third is saved. A null result or a null location saves nothing.
                LocationResult.extractResult(intent)?.lastLocation?.let {
                    "$TAG  ${it.toString()}".apply { toString() }

                    // Accuracy is widened from float to double, and the fix time is formatted by
                    // zennenixUtils before saving.
                    zennenixLocationManager.onLocationChanged(
                        Location(
                            it.altitude,
                            zennenixLocationManager.getLocationPermissionStatus(),
                            it.accuracy.toDouble(),
                            it.latitude,
                            zennenixUtils.formatDate(it.time),
                            it.longitude,
                            zennenixLocationManager.isLocationEnabled()
                        )
                    )
                }
            }
        } catch (e: Exception) {
            "$TAG\nException:\n ${e.printStackTrace()}"
        }
    }
}
