/*
 * Logs a geofencing task failure at error level with the manager's tag; the message is built from
 * the stored task's exception rather than the one passed to onFailure, and no stack trace is
 * attached.
 */
package com.zennenix.sdk.core.di

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task

class TaskFailureReporter(
        private val task: Task<*>,
        private val geofenceManager: GeofenceManager
) : OnFailureListener {
    override fun onFailure(failure: Exception) {
        val tag: String = GeofenceManager.tagOf(geofenceManager)

        Log.e(tag, DeviceInfo.GeofenceErrors.getErrorMessage(geofenceManager.context, task.exception!!))
    }
}
