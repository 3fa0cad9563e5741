package com.zennenix.sdk.core.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.di.ReceiverRestartJob
import com.zennenix.sdk.core.di.ZennenixDataSender
import com.zennenix.sdk.core.service.models.SuperGeofence
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * After a reboot or an app update (BOOT_COMPLETED, MY_PACKAGE_REPLACED) the system has dropped the
 * geofences: the ones the device was inside are reported as exited and all are marked for
 * registration again, which the init sent 5 seconds later (ReceiverRestartJob) brings about.
 */
class SystemBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pendingResult = goAsync()
        GlobalScope.launch {
            try {
                ReceiverRestartJob(this@SystemBroadcastReceiver).run()
            } finally {
                pendingResult.finish()
            }
        }
    }

    fun getApiManager(): ZennenixDataSender = Zennenix.component.applicationComponent.zennenixApiManager()

    suspend fun handleExitGeofences() {
        val apiManager = getApiManager()
        val dataManager = apiManager.getZennenixDataManager()
        val geofenceList = dataManager.getGeofenceList()
        val inside = geofenceList.values
            .filter { it.status == Geofence.GEOFENCE_TRANSITION_ENTER }
            .map { it.zennenixGeofence.id }
        dataManager.saveGeofenceList(geofenceList.mapValues { SuperGeofence(0, it.value.zennenixGeofence) })
        if (inside.isNotEmpty()) {
            apiManager.sendGeofenceTransition(inside, "exit", apiManager.getZennenixLocationManager().fetchLastLocation())
        }
    }
}
