package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.service.models.requests.ActivityTransitionRequest
import com.zennenix.sdk.core.service.models.requests.BeaconEventRequest
import com.zennenix.sdk.core.service.models.requests.GeofenceEventRequest
import com.zennenix.sdk.core.service.models.requests.InitRequest
import com.zennenix.sdk.core.service.models.requests.InteractionRequest
import com.zennenix.sdk.core.service.models.requests.WifiEventRequest
import com.zennenix.sdk.core.service.models.responses.EventResponse
import com.zennenix.sdk.core.service.models.responses.GeofenceEventResponse
import com.zennenix.sdk.core.service.models.responses.InitResponse
import kotlinx.coroutines.Deferred
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * The SDK server's calls. Every call takes its full URL (ZennenixDataSender.resolveUrl, or the URL
 * of a "reference" push) and a JSON body.
 */
interface ZennenixApiService {
    @POST
    fun init(@Url url: String, @Body request: InitRequest): Deferred<Response<InitResponse>>

    @POST
    fun postWifiEvent(@Url url: String, @Body request: WifiEventRequest): Deferred<Response<EventResponse>>

    @POST
    fun sendDwellEvent(@Url url: String, @Body request: GeofenceEventRequest): Deferred<Response<GeofenceEventResponse>>

    @POST
    fun notifyLocation(@Url url: String, @Body request: GeofenceEventRequest): Deferred<Response<GeofenceEventResponse>>

    @POST
    fun sendInteraction(@Url url: String, @Body request: InteractionRequest): Deferred<Response<EventResponse>>

    @POST
    fun sendActivityTransition(@Url url: String, @Body request: ActivityTransitionRequest): Deferred<Response<EventResponse>>

    @POST
    fun sendBeaconEvent(@Url url: String, @Body request: BeaconEventRequest): Deferred<Response<EventResponse>>

    @POST
    fun sendEvent(@Url url: String, @Body data: Map<String, String>): Deferred<Response<EventResponse>>
}

/** The same service under the names ServiceModule and PreferenceStore use. */
typealias EventApi = ZennenixApiService
typealias SdkService = ZennenixApiService
