package com.zennenix.sdk.core.di

/**
 * The time the Wi-Fi request in flight was made; WifiEventCoroutine stores it as
 * "wifi_request_time" once the server accepted the request.
 */
class WifiRequestStore {
    var requestTime: Long? = null
}
