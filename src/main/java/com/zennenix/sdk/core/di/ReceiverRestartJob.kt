/*
 * Handles geofence exits through the receiver, logging and ignoring any failure, then waits five
 * seconds and asks the API manager to send pending data.
 */
package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.broadcasts.SystemBroadcastReceiver
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

internal class ReceiverRestartJob(private val receiver: SystemBroadcastReceiver) {
    suspend fun run() = coroutineScope {
        try {
            receiver.handleExitGeofences()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        delay(5_000)
        receiver.getApiManager().sendPendingData()
    }
}
