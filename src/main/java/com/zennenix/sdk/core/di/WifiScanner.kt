package com.zennenix.sdk.core.di

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.util.Log
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.service.models.responses.isWifiEventEnabled
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Reports the Wi-Fi access points around the device (POST wifiEvent through WifiEventCoroutine)
 * when the init response enables Wi-Fi events, at most once per wifiEventInterval minutes (default
 * 60). It listens to every scan result the system broadcasts and asks for a scan when one is due.
 */
class WifiScanner {

    private val TAG by lazy { safeTag(WifiScanner::class.java) }

    lateinit var context: Context
    lateinit var zennenixUtils: ZennenixUtils
    lateinit var zennenixPermissionManager: PermissionRequester3
    lateinit var zennenixDataManager: ZennenixDataManager
    lateinit var zennenixApiManager: ZennenixDataSender

    private var scanResultsReceiver: BroadcastReceiver? = null

    private val wifiManager: WifiManager?
        get() = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

    init {
        Zennenix.component.inject(this)
    }

    fun startWifiEvents() {
        val initResponse = zennenixDataManager.getInitResponse()
        if (initResponse == null || !initResponse.isWifiEventEnabled()) {
            stopWifiEvents()
            return
        }
        if (scanResultsReceiver == null) {
            scanResultsReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onScanResults()
                }
            }
            context.applicationContext.registerReceiver(
                scanResultsReceiver,
                IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            )
        }
        if (isReportDue() && canScan()) {
            try {
                @Suppress("DEPRECATION")
                wifiManager?.startScan()
            } catch (e: Exception) {
                Log.w(TAG, "startScan failed: $e")
            }
        }
    }

    private fun stopWifiEvents() {
        scanResultsReceiver?.let { context.applicationContext.unregisterReceiver(it) }
        scanResultsReceiver = null
    }

    private fun canScan(): Boolean =
        zennenixPermissionManager.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    private fun isReportDue(): Boolean {
        val interval = zennenixDataManager.getInitResponse()?.wifiEventInterval ?: 60.0
        val lastRequestTime = zennenixDataManager.prefs["wifi_request_time", 0L]
        return System.currentTimeMillis() - lastRequestTime >= zennenixUtils.toMillis(interval)
    }

    private fun onScanResults() {
        if (!isReportDue() || !canScan()) return
        val results = try {
            wifiManager?.scanResults.orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
        if (results.isEmpty()) return
        val now = System.currentTimeMillis()
        val wifiEvents = results.map {
            @Suppress("DEPRECATION")
            WifiEvent(it.SSID, it.BSSID, it.level, it.frequency, zennenixUtils.formatDate(now))
        }.toMutableList()
        zennenixDataManager.wifiRequestStore.requestTime = now
        GlobalScope.launch {
            zennenixApiManager.WifiEventCoroutine(wifiEvents)
        }
    }
}
