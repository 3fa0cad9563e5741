/*
 * Acts as the host app's entry point: each call is forwarded to the Zennenix core. The integration
 * id, optional key and push token are stored by chainable setters and read only when initialize
 * passes them to Zennenix.init, so the setters must run before initialize. Remote message data is
 * forwarded only when it carries the SDK's key. Permission results are reduced to one granted flag
 * for fine location.
 */
package com.zennenix.sdk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.content.pm.PackageManager
import com.zennenix.sdk.core.Zennenix

/**
 * The Interface
 */
object ZennenixSDK {

    /**
     * This field and the two below hold state for the whole process; any that was never set is
     * passed to Zennenix.init as null.
     */
    private var integrationId: String? = null

    private var optionalKey: String? = null

    private var pushToken: String? = null

    /** Key that marks remote message data meant for the SDK */
    const val ZENNENIX_REMOTE_NOTIFICATION = "zennenixRemoteNotification"

    /**
     * @param application Root [Application] context
     */
    @JvmStatic
    fun application(application: Application) {
        Zennenix.application(application)
    }

    /**
     * @see ZennenixConfig
     */
    @JvmStatic
    fun configure(config: ZennenixConfig) {
        // Only adsEnabled is forwarded, and it may be null.
        Zennenix.configure(config.adsEnabled)
    }

    @JvmStatic
    fun onRemoteMessageDataReceived(data: Map<String, String>) {
        // A map holding the zennenixRemoteNotification key is forwarded whole; any other map is
        // dropped.
        if (data.containsKey(ZENNENIX_REMOTE_NOTIFICATION)) {
            Zennenix.onRemoteMessageDataReceived(data)
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // requestCode is not checked, so fine location in any result is reported once for each
        // time it appears.
        for ((index, permission) in permissions.withIndex()) {
            if (permission == ACCESS_FINE_LOCATION) {
                // A grantResults array shorter than permissions counts as denied: with fine
                // location at index 1 and one result, false is passed.
                Zennenix.setLocationPermissionGranted(
                    grantResults.size > index && grantResults[index] == PackageManager.PERMISSION_GRANTED
                )
            }
        }
    }

    /**
     * Values set after this call reach the core only if initialize is called again.
     */
    fun initialize() {
        Zennenix.init(integrationId , optionalKey , pushToken)
    }

    /**
     * Returns the object so calls can chain, e.g. integrationId(id).pushToken(token).initialize().
     */
    fun integrationId(integrationId: String): ZennenixSDK {
        ZennenixSDK.integrationId = integrationId
        return this
    }

    fun optionalKey(optionalKey: String): ZennenixSDK {
        ZennenixSDK.optionalKey = optionalKey
        return this
    }

    fun pushToken(pushToken: String) : ZennenixSDK {
        ZennenixSDK.pushToken = pushToken
        return this
    }
}
