package com.zennenix.sdk.core.di

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.service.models.ActivityTransition
import com.zennenix.sdk.core.service.models.BeaconEvent
import com.zennenix.sdk.core.service.models.Location
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.requests.ActivityTransitionRequest
import com.zennenix.sdk.core.service.models.requests.BeaconEventRequest
import com.zennenix.sdk.core.service.models.requests.InitRequest
import com.zennenix.sdk.core.service.models.requests.InteractionRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Talks to the Zennenix SDK server: init (sendPendingData), interactions, activity transitions,
 * geofence transitions, beacon and Wi-Fi events and "reference" pushes, and shows the notifications
 * the answers carry. Calls that need the init's access token are skipped before the first init.
 */
class ZennenixDataSender(private val apiService: EventApi) {

    val tag: String by lazy { safeTag(ZennenixDataSender::class.java) }

    lateinit var context: Context
    lateinit var gson: Gson
    lateinit var zennenixUtils: DeviceInfo
    internal lateinit var dataManager: ZennenixDataManager
    internal lateinit var locationTracker: LocationTracker
    internal lateinit var sessionManager: ZennenixSessionManager
    internal lateinit var zennenixNotificationManager: NotificationPresenter

    val zennenixGeofenceManager: GeofenceManager
        get() = Zennenix.component.applicationComponent.geofenceManager()

    init {
        Zennenix.component.inject(this)
    }

    fun getApiService(): EventApi = apiService

    fun getZennenixDataManager(): ZennenixDataManager = dataManager

    fun getZennenixLocationManager(): LocationTracker = locationTracker

    fun getZennenixSessionManager(): ZennenixSessionManager = sessionManager

    /** A route of the SDK server as a full URL. */
    fun resolveUrl(path: String): String = ZennenixServer.baseUrl.trimEnd('/') + "/" + path

    private fun accessToken(): String? = dataManager.getInitResponse()?.accessToken

    fun sendNotification(notification: Notification) {
        zennenixNotificationManager.showNotification(context, notification)
    }

    /**
     * POST init with the app's ids and device state. On success the answer is stored with the
     * request time, the advertising id and locale it was made with; the change flags are cleared and
     * geofences, activity transitions, beacon monitoring and Wi-Fi events follow the new settings.
     */
    suspend fun sendPendingData() {
        try {
            val advertisingId = zennenixUtils.fetchDeviceInfo()
            val locale = zennenixUtils.locale
            val request = withContext(Dispatchers.Default) {
                InitRequest(
                    dataManager.getAppKey(),
                    dataManager.integrationId,
                    dataManager.optionalKey,
                    dataManager.pushToken,
                    advertisingId,
                    dataManager.isAdsEnabled,
                    dataManager.isLocationPermissionGranted(),
                    locale,
                    sdkVersion,
                    "android",
                    Build.VERSION.RELEASE ?: "",
                    Build.MODEL ?: "",
                    context.packageName,
                    Zennenix.component.applicationComponent.zennenixSdkManager().gsm
                )
            }
            val response = apiService.init(resolveUrl("init"), request).await()
            val initResponse = response.body()
            if (!response.isSuccessful || initResponse == null) {
                Log.w(tag, "init failed: HTTP ${response.code()}")
                return
            }
            with(dataManager) {
                putValue("init_response", gson.toJson(initResponse))
                putValue("init_request_time", zennenixUtils.getCurrentTimeMillis() ?: 0L)
                putValue("advertising_id", advertisingId)
                putValue("user_locale", locale)
                integrationIdChanged = false
                optionalKeyChanged = false
                pushTokenChanged = false
            }
            zennenixGeofenceManager.updateGeofences(initResponse.geofenceList ?: emptyList())
            Zennenix.component.applicationComponent.getActivityTransitionManager().updateActivityTransitions()
            withContext(Dispatchers.Main) {
                Zennenix.startBeaconMonitoring()
                Zennenix.component.componentStopper()
            }
            Log.i(tag, "ZennenixSDK v$sdkVersion initialized successfully!")
        } catch (e: Exception) {
            Log.w(tag, "init failed: $e")
        }
    }

    /** POSTs the push data to the URL a "reference" push names and shows the notification it returns. */
    fun sendEvent(url: String, data: Map<String, String>) {
        GlobalScope.launch {
            try {
                val response = apiService.sendEvent(url, data).await()
                val body = response.body()
                if (response.isSuccessful && body != null && body.result) {
                    body.notification?.let { sendNotification(it) }
                }
            } catch (e: Exception) {
                Log.w(tag, "reference event failed: $e")
            }
        }
    }

    fun sendInteraction(
        transactionId: String?,
        eventType: String,
        eventActionType: String?,
        eventActionValue: String?,
        eventPushId: String?,
        eventTemplateId: String?,
        eventComponentId: Int?,
        eventFeedback: String?
    ) {
        val date = zennenixUtils.formatDate(System.currentTimeMillis())
        GlobalScope.launch {
            try {
                val accessToken = accessToken() ?: return@launch
                val request = InteractionRequest(
                    accessToken, transactionId, eventType, eventActionType, eventActionValue,
                    eventPushId, eventTemplateId, eventComponentId, eventFeedback, date, sdkVersion
                )
                apiService.sendInteraction(resolveUrl("interaction"), request).await()
            } catch (e: Exception) {
                Log.w(tag, "interaction failed: $e")
            }
        }
    }

    fun sendActivityTransition(activityTransition: ActivityTransition) {
        val date = zennenixUtils.formatDate(System.currentTimeMillis())
        GlobalScope.launch {
            try {
                val accessToken = accessToken() ?: return@launch
                val request = ActivityTransitionRequest(accessToken, activityTransition, date, sdkVersion)
                val response = apiService.sendActivityTransition(resolveUrl("activityTransition"), request).await()
                val body = response.body()
                if (response.isSuccessful && body != null && body.result) {
                    body.notification?.let { sendNotification(it) }
                }
            } catch (e: Exception) {
                Log.w(tag, "activity transition failed: $e")
            }
        }
    }

    /**
     * Sends one transition ("enter", "exit", "dwell") of the given geofences, with their stored
     * position, through GeofenceEventSender.
     */
    fun sendGeofenceTransition(geofenceIds: List<String>, transition: String, location: Location) {
        val stored = dataManager.getGeofenceList()
        val geofences = geofenceIds.map { id ->
            val geofence = stored[id]?.zennenixGeofence
            Geofence(id, geofence?.latitude, geofence?.longitude, geofence?.radius)
        }
        geofenceIds.firstOrNull()?.let { id ->
            val geofence = stored[id]?.zennenixGeofence
            sessionManager.onGeofenceTransition(id, geofence?.radius, geofence?.venueId)
        }
        GlobalScope.launch {
            GeofenceEventSender(this@ZennenixDataSender, geofences, location, transition).run()
        }
    }

    /** POST beaconEvent with the beacons in range; a returned notification is shown. */
    fun sendBeaconEvent(beacons: List<BeaconEvent>) {
        GlobalScope.launch {
            try {
                val accessToken = accessToken() ?: return@launch
                val response = apiService.sendBeaconEvent(
                    resolveUrl("beaconEvent"),
                    BeaconEventRequest(accessToken, beacons, sdkVersion)
                ).await()
                val body = response.body()
                if (response.isSuccessful && body != null && body.result) {
                    body.notification?.let { sendNotification(it) }
                }
            } catch (e: Exception) {
                Log.w(tag, "beacon event failed: $e")
            }
        }
    }

    companion object {
        const val sdkVersion = "4.1.1"
    }
}
