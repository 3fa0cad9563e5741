package com.zennenix.sdk.core.di

import android.Manifest
import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthCdma
import android.telephony.CellSignalStrengthGsm
import android.telephony.CellSignalStrengthLte
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.util.Log
import com.zennenix.sdk.core.service.models.Cell
import com.zennenix.sdk.core.service.models.Gsm

/**
 * GSM monitoring: keeps the latest mobile signal snapshot ([gsm]) from the telephony service's
 * signal strength reports, with the cells in view when the location permission allows. The init
 * request carries it.
 */
@Suppress("DEPRECATION")
class ZennenixSdkManager(
    private val context: Context,
    zennenixApiManager: ZennenixDataSender,
    private val zennenixPermissionManager: PermissionRequester3,
    zennenixDataManager: ZennenixDataManager,
    zennenixUtils: DeviceInfo
) {
    private val TAG by lazy { safeTag(ZennenixSdkManager::class.java) }

    @Volatile
    var gsm: Gsm? = null
        private set

    private var signalListener: PhoneStateListener? = null

    /** Must run on a thread with a Looper (Zennenix starts it on the main thread). */
    fun startGsmMonitoring() {
        if (signalListener != null) return
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return
        val listener = object : PhoneStateListener() {
            override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
                signalStrength?.let { gsm = buildGsm(telephonyManager, it) }
            }
        }
        try {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
            signalListener = listener
        } catch (e: Exception) {
            Log.w(TAG, "GSM monitoring not started: $e")
        }
    }

    private fun buildGsm(telephonyManager: TelephonyManager, signalStrength: SignalStrength): Gsm {
        var lte: CellSignalStrengthLte? = null
        var gsmStrength: CellSignalStrengthGsm? = null
        var cdma: CellSignalStrengthCdma? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            signalStrength.cellSignalStrengths.forEach {
                when (it) {
                    is CellSignalStrengthLte -> lte = it
                    is CellSignalStrengthGsm -> gsmStrength = it
                    is CellSignalStrengthCdma -> cdma = it
                }
            }
        }
        val first = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) signalStrength.cellSignalStrengths.firstOrNull() else null
        return Gsm(
            first?.asuLevel,
            cells(telephonyManager),
            cdma?.asuLevel,
            signalStrength.cdmaDbm,
            signalStrength.cdmaEcio,
            cdma?.level,
            cdma?.dbm,
            first?.dbm,
            null,
            signalStrength.evdoDbm,
            signalStrength.evdoEcio,
            cdma?.evdoLevel,
            signalStrength.evdoSnr,
            signalStrength.gsmBitErrorRate,
            gsmStrength?.dbm,
            gsmStrength?.level,
            signalStrength.gsmSignalStrength,
            signalStrength.isGsm,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) signalStrength.level else null,
            lte?.asuLevel,
            lte?.dbm,
            lte?.level,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) lte?.rsrq else null,
            signalStrength.gsmSignalStrength
        )
    }

    private fun cells(telephonyManager: TelephonyManager): List<Cell?> {
        if (!zennenixPermissionManager.isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) return emptyList()
        val cellInfos: List<CellInfo> = try {
            telephonyManager.allCellInfo.orEmpty()
        } catch (e: SecurityException) {
            emptyList()
        }
        return cellInfos.map { info ->
            when (info) {
                is CellInfoGsm -> Cell("gsm", info.cellIdentity.cid, info.cellIdentity.lac, info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellSignalStrength.dbm, info.isRegistered)
                is CellInfoWcdma -> Cell("wcdma", info.cellIdentity.cid, info.cellIdentity.lac, info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellSignalStrength.dbm, info.isRegistered)
                is CellInfoLte -> Cell("lte", info.cellIdentity.ci, info.cellIdentity.tac, info.cellIdentity.mcc, info.cellIdentity.mnc, info.cellSignalStrength.dbm, info.isRegistered)
                is CellInfoCdma -> Cell("cdma", info.cellIdentity.basestationId, info.cellIdentity.networkId, null, info.cellIdentity.systemId, info.cellSignalStrength.dbm, info.isRegistered)
                else -> null
            }
        }
    }
}
