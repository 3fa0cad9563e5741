/*
 * Reads and writes SDK settings in a typed preferences store under fixed keys, and each getter
 * supplies a default when its key is absent. Every setter goes through putValue, which writes one
 * key and applies the writer at once. The geofence list and the init response are kept as Gson
 * JSON strings and parsed on each read, so every read builds a new object. Dependencies are
 * injected in the init block, so nothing here can be read before construction finishes.
 */
package com.zennenix.sdk.core.di

import android.content.res.Resources
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.service.models.SuperGeofence
import com.zennenix.sdk.core.service.models.responses.InitResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZennenixDataManager {

    private val TAG by lazy { safeTag(ZennenixDataManager::class.java) }
    lateinit var prefs: TypedPreferences
    lateinit var gson: Gson
    lateinit var zennenixUtils: ZennenixUtils
    lateinit var resources: Resources

    /**
     * Ads count as enabled until the key is written.
     */
    val isAdsEnabled: Boolean get() = prefs.get("app_ads_enabled", true)

    val advertisingId: String get() = prefs.get("advertising_id", "")

    /**
     * Performs the same preference read on Dispatchers.Default instead of the caller's thread.
     */
    suspend fun isAdsEnabledAsync(): Boolean =
        withContext(Dispatchers.Default) { isAdsEnabled }

    fun isLocationPermissionGranted() =
        prefs.get("location_permission_granted", false)

    /**
     * Stores a resource id. 0 means unset and returns an empty string; any other id is resolved
     * with resources.getString.
     */
    fun getNotificationColorName(): Any =
        prefs.get("com.zennenix.sdk.notificationColor", 0).let {
            if (it == 0) "" else resources.getString(it)
        }

    fun getNotificationSmallIcon() =
        prefs.get("com.zennenix.sdk.notificationSmallIcon", 0)

    /**
     * The default "{}" parses to an empty map. The TypeToken keeps the generic key and value types
     * for Gson.
     */
    fun getGeofenceList(): Map<String, SuperGeofence> =
        gson.fromJson(
            prefs.get("geofence_list", "{}"),
            object : TypeToken<Map<String, SuperGeofence>>() {}.type
        )

    /**
     * The result is nullable, and GeofenceManager.updateGeofences does nothing when it is null.
     */
    fun getInitResponse(): InitResponse? =
        gson.fromJson(prefs.get("init_response", ""), InitResponse::class.java)

    fun setAppKey(value: String) = putValue("com.zennenix.sdk.appKey", value)

    fun getAppKey(): String = prefs.get("com.zennenix.sdk.appKey", "")

    /**
     * Reads the same key as getNotificationSmallIcon.
     */
    var smallIconId: Int
        get() = getNotificationSmallIcon()
        set(value) = putValue("com.zennenix.sdk.notificationSmallIcon", value)

    /**
     * Gives the raw resource id, while getNotificationColorName resolves it to a string.
     */
    var colorId: Int
        get() = prefs.get("com.zennenix.sdk.notificationColor", 0)
        set(value) = putValue("com.zennenix.sdk.notificationColor", value)

    var integrationId: String
        get() = prefs.get("integration_id", "")
        set(value) = putValue("integration_id", value)

    /**
     * Writing integrationId does not touch this flag; each one is written on its own.
     */
    var integrationIdChanged: Boolean
        get() = prefs.get("integration_id_changed", false)
        set(value) = putValue("integration_id_changed", value)

    var optionalKey: String
        get() = prefs.get("optional_key", "")
        set(value) = putValue("optional_key", value)

    var optionalKeyChanged: Boolean
        get() = prefs.get("optional_key_changed", false)
        set(value) = putValue("optional_key_changed", value)

    var pushToken: String
        get() = prefs.get("push_token", "")
        set(value) = putValue("push_token", value)

    var pushTokenChanged: Boolean
        get() = prefs.get("push_token_changed", false)
        set(value) = putValue("push_token_changed", value)

    var locationPermissionGranted: Boolean
        get() = isLocationPermissionGranted()
        set(value) = putValue("location_permission_granted", value)

    var adsEnabled: Boolean
        get() = isAdsEnabled
        set(value) = putValue("app_ads_enabled", value)

    fun containsKey(key: String): Boolean = prefs.containsKey(key)

    /** The Wi-Fi request in flight; the component keeps one data manager, so this is shared. */
    val wifiRequestStore = WifiRequestStore()

    /**
     * Each call applies the writer right after its single put, so every setter persists on its
     * own.
     */
    internal fun putValue(key: String, value: Any) {
        prefs.put(key, value)
        prefs.storage.writer.apply()
    }

    fun setGeofencesAdded(isAdded: Boolean) =
        putValue("com.zennenix.sdk.core.GEOFENCES_ADDED_KEY", isAdded)

    /**
     * Serializes the whole map and replaces the earlier list. getGeofenceList reads it back.
     */
    fun saveGeofenceList(geofenceList: Map<String, SuperGeofence>) =
        putValue("geofence_list", gson.toJson(geofenceList))

    /**
     * The lateinit fields stay unset until this runs, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    init {
        Zennenix.component.inject(this)
    }
}
