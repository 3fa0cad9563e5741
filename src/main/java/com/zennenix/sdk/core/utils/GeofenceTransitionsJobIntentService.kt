package com.zennenix.sdk.core.utils

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.TextUtils
import androidx.core.app.JobIntentService
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.R
import com.zennenix.sdk.core.di.ApplicationComponent2
import com.zennenix.sdk.core.di.ZennenixDataManager
import com.zennenix.sdk.core.di.ZennenixDataSender
import com.zennenix.sdk.core.di.DaggerSdkComponent
import com.zennenix.sdk.core.di.DependencyInjector
import com.zennenix.sdk.core.di.DeviceInfo
import com.zennenix.sdk.core.di.LocationTracker
import com.zennenix.sdk.core.service.models.SuperGeofence
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import dagger.internal.Preconditions
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Handles geofencing intents on a background worker, stores the latest ENTER or EXIT per known
 * fence and reports every ENTER, DWELL or EXIT to the API.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    val TAG: String by lazy { GeofenceTransitionsJobIntentService::class.java.simpleName }
    lateinit var zennenixUtils: DeviceInfo
    lateinit var zennenixLocationManager: LocationTracker
    lateinit var zennenixApiManager: ZennenixDataSender
    lateinit var zennenixDataManager: ZennenixDataManager


    /**
     * Dependencies are pulled in the constructor, so Zennenix.component must already hold a
     * DaggerSdkComponent when the system creates this service, or the cast throws.
     */
    init {
        // Injects the dependencies from the SDK's application component.
        val component = Zennenix.component as DaggerSdkComponent
        val apiManager = (component.applicationComponent as ApplicationComponent2).zennenixApiManager()
        Preconditions.checkNotNull(apiManager, "Cannot return null from a non-@Nullable component method")
        DependencyInjector.injectZennenixApiManager(this, apiManager)
        val utils = (component.applicationComponent as ApplicationComponent2).zennenixUtils()
        Preconditions.checkNotNull(utils, "Cannot return null from a non-@Nullable component method")
        DependencyInjector.injectZennenixUtils(this, utils)
        val locationManager = (component.applicationComponent as ApplicationComponent2).zennenixLocationManager()
        Preconditions.checkNotNull(locationManager, "Cannot return null from a non-@Nullable component method")
        DependencyInjector.injectZennenixLocationManager(this, locationManager)
        val dataManager = (component.applicationComponent as ApplicationComponent2).zennenixDataManager()
        Preconditions.checkNotNull(dataManager, "Cannot return null from a non-@Nullable component method")
        DependencyInjector.injectZennenixDataManager(this, dataManager)
    }


    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // An errored event carries no transition data, so nothing is stored or sent for it.
        if (geofencingEvent.hasError()) {
            val errorCode = geofencingEvent.getErrorCode()
            val mResources: Resources = resources
            val errorMessage = when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE ->
                    mResources.getString(R.string.geofence_not_available)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES ->
                    mResources.getString(R.string.geofence_too_many_geofences)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS ->
                    mResources.getString(R.string.geofence_too_many_pending_intents)
                else ->
                    mResources.getString(R.string.unknown_geofence_error)
            }
            TAG
            return
        }

        val geofenceTransition = geofencingEvent.getGeofenceTransition()
        // Only these three transition types are processed; any other value takes the else branch
        // and nothing is stored or sent.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
            || geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
            || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT
        ) {
            val triggeringGeofences = geofencingEvent.getTriggeringGeofences()
            val transitionType = transitionName(geofenceTransition)
            val geofenceTransitionDetails = transitionType + ": " +
                    TextUtils.join(", ", triggeringGeofences.map { it.requestId })

            val transitionName = transitionName(geofenceTransition)

            // Any exception from the save, location building or send is caught and printed, so
            // onHandleWork still returns normally.
            try {
                val addingGeofences = ArrayList<String>()
                // The stored map is copied into a local LinkedHashMap, edited there and then saved
                // back whole.
                val geofenceList: HashMap<String, SuperGeofence> = LinkedHashMap()
                geofenceList.putAll(zennenixDataManager.getGeofenceList())

                triggeringGeofences.forEach { geofence ->
                    addingGeofences.add(geofence.requestId)

                    // DWELL never overwrites stored state, so each fence keeps its last ENTER or
                    // EXIT. Request IDs absent from the stored map are still reported but never
                    // added to it.
                    if (geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
                        if (geofenceList.containsKey(geofence.requestId)) {
                            val geo = geofenceList[geofence.requestId]!!.zennenixGeofence
                            geofenceList.set(
                                geofence.requestId,
                                SuperGeofence(geofenceTransition, geo)
                            )
                        }
                    }
                }

                // Saved even when no entry changed, for example on a DWELL event.
                zennenixDataManager.saveGeofenceList(geofenceList)

                // With no triggering geofences nothing is sent.
                if (addingGeofences.isNotEmpty()) {
                    val triggeringLocation = geofencingEvent.triggeringLocation
                    // Accuracy is a Float on the platform location and is widened to Double here.
                    val location = com.zennenix.sdk.core.service.models.Location(
                        triggeringLocation.altitude,
                        zennenixLocationManager.getLocationPermissionStatus(),
                        triggeringLocation.accuracy.toDouble(),
                        triggeringLocation.latitude,
                        zennenixUtils.formatDate(triggeringLocation.time),
                        triggeringLocation.longitude,
                        zennenixLocationManager.isLocationEnabled(),
                    )

                    zennenixApiManager.sendGeofenceTransition(
                        addingGeofences,
                        transitionName,
                        location
                    )
                }
            } catch (e1: Exception) {
                TAG
                e1.printStackTrace()
            }
            TAG
        } else {
            TAG
            this.getString(
                R.string.geofence_transition_invalid_type,
                geofenceTransition
            )
        }
    }

    /**
     * Returns the name of a geofence transition type.
     *
     * @param geofenceTransition The ID of the geofence transition.
     * @return The transition name, or "unknown" for other values.
     */
    fun transitionName(geofenceTransition: Int): String {
        return when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "enter"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "exit"
            Geofence.GEOFENCE_TRANSITION_DWELL -> "dwell"
            else -> "unknown"
        }
    }

    companion object {
        /**
         * Unique job ID for this service.
         */
        private const val JOB_ID = 573
        /**
         * JobIntentService requires every enqueue for one service class to use the same job ID,
         * which JOB_ID keeps fixed.
         */
        fun enqueue(context: Context, intent: Intent) {
            enqueueWork(
                context,
                GeofenceTransitionsJobIntentService::class.java, JOB_ID,
                intent
            )
        }
    }
}
