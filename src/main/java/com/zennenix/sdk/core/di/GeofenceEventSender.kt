/*
 * Sends one geofence event to the backend and applies what comes back. run reads session, data and
 * location state from the sender on the Default dispatcher and builds a GeofenceEventRequest from
 * it. It then picks the dwell or location endpoint by the request type and awaits the call. A
 * successful response with result true posts any notification and may replace the geofence set,
 * and an exception at any step ends run quietly.
 */
package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.service.models.Location
import com.zennenix.sdk.core.service.models.requests.GeofenceEventRequest
import com.zennenix.sdk.core.service.models.responses.GeofenceEventResponse
import com.zennenix.sdk.core.service.models.responses.hasGeofenceList

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import retrofit2.Response

internal class GeofenceEventSender(private val sender: ZennenixDataSender,
                                   private val geofences: List<Geofence>,
                                   private val location: Location?,
        private val eventType: String?) {
    suspend fun run(): Unit = coroutineScope {
        try {
            // Request fields, including the last fetched location, are read on
            // Dispatchers.Default; a null init response or a null access token throws here, so no
            // call is made.
            val geofenceEventRequest = withContext(Dispatchers.Default) {
                val response1 = sender.getZennenixDataManager().getInitResponse()
                GeofenceEventRequest(sender.getZennenixSessionManager().isBackground, geofences, location, eventType,
                        sender.getZennenixDataManager().isAdsEnabled, response1?.accessToken!!,
                        sender.getZennenixSessionManager().outcome.type,
                        sender.getZennenixSessionManager().getRadius(),
                        sender.getZennenixSessionManager().getSourceId(),
                        sender.getZennenixSessionManager().getSource(), sender.getZennenixDataManager().advertisingId,
                        sender.getZennenixLocationManager().fetchLastLocation(),
                        sender.getZennenixSessionManager().getSessionId(), sender.getZennenixSessionManager().isForeground,
                        sender.getZennenixSessionManager().isOptedIn, sender.getZennenixSessionManager().userAgent,
                        sender.getZennenixSessionManager().isDebug, sender.getZennenixSessionManager().getVenueId())
            }

            val deferredApi: Deferred<Response<GeofenceEventResponse>>
            // A request whose type is "dwell" goes to dwellEvent with its type cleared to null;
            // any other type, null included, goes to notifyLocation.do unchanged.
            if (geofenceEventRequest.type == "dwell") {
                geofenceEventRequest.type = null
                deferredApi = sender.getApiService().sendDwellEvent(sender.resolveUrl("dwellEvent"), geofenceEventRequest)
            } else {
                deferredApi = sender.getApiService().notifyLocation(sender.resolveUrl("notifyLocation.do"), geofenceEventRequest)
            }
            // Awaiting suspends until the HTTP response arrives, and network failures surface here
            // as exceptions that the catch below absorbs.
            val response = deferredApi.await()

            // Responses outside the 200–299 range end run without touching notifications or
            // geofences.
            if (!response.isSuccessful) return@coroutineScope
            // A successful response with no body throws here and also lands in the catch.
            val geofencesResponse = response.body()!!
            if (geofencesResponse.result) {
                geofencesResponse.notification?.let { sender.sendNotification(it) }
                // The stored geofences are replaced only when the response passes hasGeofenceList;
                // otherwise the current set stays as it is.
                if (hasGeofenceList(geofencesResponse)) {
                    sender.zennenixGeofenceManager.updateGeofences(geofencesResponse.geofenceList)
                }
            }
        } catch (exception: Exception) {
            // Every exception ends run without rethrowing, so a caller never sees a failure from
            // this job.
            exception.toString()
        }
    }
}
