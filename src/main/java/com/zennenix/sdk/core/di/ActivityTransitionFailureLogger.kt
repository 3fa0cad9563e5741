/*
 * Failure listener that passes a task's exception to DeviceInfo.ErrorReporter, using the context
 * held by the supplied GeofenceManager.
 */
package com.zennenix.sdk.core.di

import com.google.android.gms.tasks.OnFailureListener

class ActivityTransitionFailureLogger(private val geofenceManager: GeofenceManager) :
    OnFailureListener {
    override fun onFailure(e: Exception) {
        DeviceInfo.ErrorReporter.report(geofenceManager.context, e)
    }
}
