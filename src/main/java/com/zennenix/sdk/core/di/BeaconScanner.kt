package com.zennenix.sdk.core.di

import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.service.models.BeaconEvent
import com.zennenix.sdk.core.service.models.responses.InitResponse
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * Ranges iBeacons once Zennenix has bound it to the BeaconManager. Beacons in range are reported to
 * the server every reportIntervalMillis; one not seen for beaconTimeoutMillis counts as gone.
 */
class BeaconScanner : BeaconConsumer, RangeNotifier {

    val TAG: String by lazy { safeTag(BeaconScanner::class.java) }

    lateinit var context: Context
    lateinit var zennenixUtils: ZennenixUtils
    lateinit var zennenixDataManager: ZennenixDataManager
    lateinit var zennenixApiManager: ZennenixDataSender

    var beaconManager: BeaconManager? = null
    var reportIntervalMillis = 0L
    var beaconTimeoutMillis = 0L
    var lastReportTime = 0L

    // beacons in range, by uuid:major:minor, and when each was last seen
    private val beaconsInRange = LinkedHashMap<String, BeaconEvent>()
    private val lastSeen = HashMap<String, Long>()

    init {
        Zennenix.component.inject(this)
        beaconManager = BeaconManager.getInstanceForApplication(context).apply {
            if (beaconParsers.isEmpty()) beaconParsers.add(BeaconParser().setBeaconLayout(IBEACON_LAYOUT))
            addRangeNotifier(this@BeaconScanner)
        }
    }

    fun getInitResponse(): InitResponse? = zennenixDataManager.getInitResponse()

    override fun onBeaconServiceConnect() {
        try {
            beaconManager?.startRangingBeaconsInRegion(Region(REGION_ID, null, null, null))
        } catch (e: RemoteException) {
            Log.w(TAG, "startRanging failed: $e")
        }
    }

    override fun getApplicationContext(): Context = context.applicationContext

    override fun didRangeBeaconsInRegion(beacons: Collection<Beacon>, region: Region) {
        val now = System.currentTimeMillis()
        beacons.forEach { beacon ->
            val key = "${beacon.id1}:${beacon.id2}:${beacon.id3}"
            beaconsInRange[key] = BeaconEvent(
                beacon.id1?.toString(),
                beacon.id2?.toString(),
                beacon.id3?.toString(),
                beacon.rssi,
                beacon.distance,
                zennenixUtils.formatDate(now)
            )
            lastSeen[key] = now
        }
        lastSeen.entries.removeAll { (key, seen) ->
            (now - seen > beaconTimeoutMillis).also { gone -> if (gone) beaconsInRange.remove(key) }
        }
        if (beaconsInRange.isNotEmpty() && now - lastReportTime >= reportIntervalMillis) {
            lastReportTime = now
            zennenixApiManager.sendBeaconEvent(beaconsInRange.values.toList())
        }
    }

    fun stopScanning() {
        beaconManager?.unbind(this)
        beaconsInRange.clear()
        lastSeen.clear()
    }

    companion object {
        private const val REGION_ID = "com.zennenix.beacon"
        private const val IBEACON_LAYOUT = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"
    }
}
