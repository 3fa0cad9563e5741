/*
 * Logs a geofencing failure at error level, using the manager's tag and a message
 * DeviceInfo.GeofenceErrors derives from the exception, with the stack trace attached.
 */
package com.zennenix.sdk.core.di

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

class FailureReporter(
        private val geofenceManager: GeofenceManager
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        val tag: String = GeofenceManager.tagOf(geofenceManager)

        val message = DeviceInfo.GeofenceErrors.getErrorMessage(geofenceManager.context, exception)
        Log.e(tag, message, exception)
    }
}
