package com.zennenix.sdk.core.di

import android.app.PendingIntent
import android.util.Log
import com.google.android.gms.tasks.OnSuccessListener

/** Activity transition updates were registered. */
object ActivityRequestSuccessListener : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        Log.d(safeTag(ActivityTransitionManager::class.java), "Activity transition updates registered")
    }
}

/** Activity transition updates were removed: the PendingIntent is no longer needed. */
class RemoveTransitionSuccessListener(private val pendingIntent: PendingIntent) : OnSuccessListener<Void> {
    override fun onSuccess(result: Void?) {
        pendingIntent.cancel()
    }
}
