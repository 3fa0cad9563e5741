package com.zennenix.sdk.core.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zennenix.sdk.core.di.GeofenceTagProvider
import com.zennenix.sdk.core.utils.GeofenceTransitionsJobIntentService

/**
 * [BroadcastReceiver] that will be triggered whenever the user enters or exits geofence regions;
 * the intent is handed to [GeofenceTransitionsJobIntentService].
 *
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    private val TAG by lazy(GeofenceTagProvider)

    override fun onReceive(context: Context, intent: Intent) {
        // All processing happens in the job service, so onReceive returns straight away.
        GeofenceTransitionsJobIntentService.enqueue(context, intent)
    }
}
