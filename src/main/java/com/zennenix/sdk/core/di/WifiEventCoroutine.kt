package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.service.models.requests.WifiEventRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts the batched wifi events. Only when the response succeeds and its result flag is true are
 * the request time stored and any returned notification shown.
 */
suspend fun ZennenixDataSender.WifiEventCoroutine(wifiEvents: MutableList<WifiEvent>) {
    try {
        val url = resolveUrl("wifiEvent")

        val data = withContext(Dispatchers.Default) {
            WifiEventRequest(wifiEvents, ZennenixDataSender.sdkVersion)
        }

        val response = getApiService().postWifiEvent(url, data).await()

        if (response.isSuccessful) {
            if (response.body()!!.result) {
                val wifiResponse = response.body()

                getZennenixDataManager().apply {
                    wifiRequestStore.requestTime?.let { putValue("wifi_request_time", it) }!!
                }

                wifiResponse?.run {
                    val notification = this.notification
                    if (notification != null) {
                        sendNotification(notification)
                    }
                }
            }
        }
    } catch (e: java.lang.Exception) {
        tag
        e.toString()
    }
}
