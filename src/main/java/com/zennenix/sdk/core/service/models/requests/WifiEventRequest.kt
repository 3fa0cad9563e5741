package com.zennenix.sdk.core.service.models.requests

import com.zennenix.sdk.core.di.WifiEvent

/** Body of POST wifiEvent: the access points of one scan. */
data class WifiEventRequest(
    val wifiEvents: MutableList<WifiEvent>,
    val sdkVersion: String
)
