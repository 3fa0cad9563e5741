package com.zennenix.sdk.core.service.models.requests

import com.zennenix.sdk.core.service.models.Gsm

/** Body of POST init: the app's ids and the device state the server decides its settings on. */
data class InitRequest(
    val appKey: String,
    val integrationId: String,
    val optionalKey: String,
    val pushToken: String,
    val advertisingId: String,
    val adsEnabled: Boolean,
    val locationPermissionGranted: Boolean,
    val language: String,
    val sdkVersion: String,
    val platform: String,
    val osVersion: String,
    val deviceModel: String,
    val packageName: String,
    val gsm: Gsm?
)
