/*
 * Keeps Play services geofences in step with the geofences the SDK receives and with a copy of
 * them stored through ZennenixDataManager. updateGeofences is the public entry point. When the
 * stored init response enables geofence events, it drops entries with zero radius, may unregister
 * stale ids, merges the rest into the stored map with status 0, and registers every entry with
 * status 0. Otherwise it removes all geofences tied to the broadcast PendingIntent. The in-memory
 * map is refilled from storage before each read, so changes must be saved before the next reload.
 * Each client call first checks fine location permission; when it is missing, the skipped action
 * is recorded in pendingAction instead.
 */
package com.zennenix.sdk.core.di

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.broadcasts.GeofenceBroadcastReceiver
import com.zennenix.sdk.core.service.models.ZennenixGeofence
import com.zennenix.sdk.core.service.models.SuperGeofence
import com.zennenix.sdk.core.service.models.responses.isGeofenceEventEnabled
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

class GeofenceManager {
    private val TAG by lazy { safeTag(GeofenceManager::class.java) }

    /**
     * Filled by the injection in init. It must be set before geofencingClient or pendingIntent is
     * built, because both read it.
     */
    lateinit var context: Context
    lateinit var zennenixPermissionManager: PermissionRequester3
    lateinit var zennenixDataManager: ZennenixDataManager

    private val geofencingClient: GeofencingClient

    // Set when an action is skipped because the location permission is missing
    private var pendingAction = GeofenceAction.NONE

    /**
     * Mirror of the stored map, keyed by geofence id. Status 0 marks an entry waiting to be
     * registered. Status 1 entries are never unregistered by id and never overwritten by new data.
     */
    private var geofenceList: MutableMap<String, SuperGeofence> = LinkedHashMap()

    enum class GeofenceAction { ADD, REMOVE, NONE }

    private var _pendingIntent: PendingIntent? = null
    /**
     * Built on first use and then reused, so the removal by PendingIntent in the disabled branch
     * targets the same intent that addGeofences registered. It uses request code 0 with
     * FLAG_UPDATE_CURRENT.
     */
    private val pendingIntent: PendingIntent
        get() = _pendingIntent ?: run {
            val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
            val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            _pendingIntent = pi
            pi
        }

    /**
     * Injection has to run first, because getGeofencingClient reads the lateinit context that it
     * sets.
     */
    init {
        Zennenix.component.inject(this)
        geofencingClient = LocationServices.getGeofencingClient(context)
    }

     /**
      * Reloads from storage and returns the id of every entry whose status is not 1. For example,
      * {a: 1, b: 0, c: 2} yields [b, c].
      */
     private fun collectIdsToRemove(): List<String> {
        val geofenceListToUnregister = mutableListOf<String>()
        reloadGeofenceList().values.forEach { superGeofence ->
            if (superGeofence.status != 1)
                geofenceListToUnregister.add(superGeofence.zennenixGeofence.id)
        }
        TAG.verbose("geofenceListToUnregister(${geofenceListToUnregister.size}): $geofenceListToUnregister")
        return geofenceListToUnregister
    }

    /**
     * Refills the field in place and returns that same map, not a copy. Any unsaved edit to
     * geofenceList is lost here.
     */
    private fun reloadGeofenceList(): Map<String, SuperGeofence> {
        geofenceList.clear()
        geofenceList.putAll(zennenixDataManager.getGeofenceList())
        return geofenceList
    }

    private fun saveGeofenceListToPrefs() = zennenixDataManager.saveGeofenceList(geofenceList)


    /**
     * Does nothing when no init response is stored.
     */
    fun updateGeofences(zennenixGeofenceList: List<ZennenixGeofence>) {
        zennenixDataManager.getInitResponse()?.let { initResponse ->
            if (initResponse.isGeofenceEventEnabled) {

                // Geofences with a radius of zero or less are dropped before any merge.
                val geofenceListToRegister = zennenixGeofenceList
                    .filter { it.radius > 0 }
                    .toMutableList()

                // Removes by id only on the client. The entries stay in the stored map.
                fun unregisterGeofences() {
                    if (!zennenixPermissionManager.isPermissionGranted(context, ACCESS_FINE_LOCATION)) {
                        TAG.verbose("Not unregistering geofences. Location permission not granted.")
                        pendingAction = GeofenceAction.REMOVE
                        return
                    }

                    geofencingClient
                        .removeGeofences(collectIdsToRemove())
                        .addOnSuccessListener {
                            TAG.verbose("geofencingClient.addOnSuccessListener()")
                        }
                        .addOnFailureListener {
                            TAG.error("Adding Geofences: ${it.message}")
                        }
                }

                reloadGeofenceList()

                // Counts the stored entries before the incoming list is merged. With 51 stored,
                // every id whose status is not 1 is unregistered first.
                if (geofenceList.size > 50) {
                    unregisterGeofences()
                }

                // A new or non-status-1 id is reset to status 0, and a status 1 entry is kept.
                // With stored {a: 1, b: 0} and incoming [a, d], the map becomes {a: 1, b: 0, d:
                // 0}, so b and d get registered.
                geofenceListToRegister.forEach {
                    val oldGeofence = geofenceList[it.id]
                    if (oldGeofence == null || oldGeofence.status != 1) {
                        geofenceList[it.id] = SuperGeofence(0, it)
                    }
                }

                // Must come before registerGeofences, which reloads from storage and would
                // otherwise lose the merged entries.
                saveGeofenceListToPrefs()

                fun registerGeofences() {
                    if (!zennenixPermissionManager.isPermissionGranted(context, ACCESS_FINE_LOCATION)) {
                        TAG.verbose("Not registering geofences. Location permission not granted.")
                        pendingAction = GeofenceAction.ADD
                        return
                    }
                    // INITIAL_TRIGGER_ENTER makes Play services report an enter at once when the
                    // device is already inside a region.
                    val geofenceRequest = GeofencingRequest.Builder().apply {
                        setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)

                        val geofenceListToRegister = mutableListOf<Geofence>()
                        reloadGeofenceList().values.forEach { superGeofence ->
                            if (superGeofence.status == 0) {
                                val geofence = superGeofence.zennenixGeofence
                                geofenceListToRegister
                                    .add(
                                        Geofence.Builder()
                                            .setRequestId(geofence.id)
                                            .setCircularRegion(
                                                geofence.latitude,
                                                geofence.longitude,
                                                geofence.radius
                                            )
                                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                            .setTransitionTypes(
                                                Geofence.GEOFENCE_TRANSITION_DWELL
                                                        or Geofence.GEOFENCE_TRANSITION_ENTER
                                                        or Geofence.GEOFENCE_TRANSITION_EXIT
                                            )
                                            .setLoiteringDelay(geofence.loiteringDelay)
                                            .build()
                                    )
                            }
                        }
                        TAG.verbose("geofenceListToRegister(${geofenceListToRegister.size}): $geofenceListToRegister")
                        // This return leaves registerGeofences itself, because apply is inline. An
                        // empty list therefore skips build and the client call.
                        if (geofenceListToRegister.isEmpty()) return
                        addGeofences(geofenceListToRegister)

                    }.build()

                    // The pending intent routes transitions to GeofenceBroadcastReceiver.
                    geofencingClient
                        .addGeofences(geofenceRequest, pendingIntent)
                        .addOnSuccessListener {
                            TAG.verbose("geofencingClient.addOnSuccessListener()")
                        }
                        .addOnFailureListener {
                            TAG.error("Adding Geofences: ${it.message}")
                        }
                }

                registerGeofences()

            } else {
                // Removes every geofence registered with the cached intent, whatever their ids.
                // The stored map is left as it is.
                fun unregisterGeofence() {
                    if (!zennenixPermissionManager.isPermissionGranted(context, ACCESS_FINE_LOCATION)) {
                        TAG.verbose("Not unregistering geofences. Location permission not granted.")
                        pendingAction = GeofenceAction.REMOVE
                        return
                    }

                    val task = geofencingClient.removeGeofences(pendingIntent)

                    task.addOnSuccessListener {
                        TAG.verbose("geofencingClient.removeOnSuccessListener()")
                    }.addOnFailureListener {
                        TAG.error("geofencingClient.removeOnFailureListener()")
                    }
                }

                unregisterGeofence()
            }
        }
    }

    companion object {
        /** The log tag of a manager, for its failure listeners. */
        fun tagOf(geofenceManager: GeofenceManager): String = geofenceManager.TAG
    }
}
