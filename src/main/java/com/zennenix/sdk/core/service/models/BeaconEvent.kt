package com.zennenix.sdk.core.service.models

/** A beacon seen while ranging: identifiers as text, rssi in dBm, distance in metres. */
data class BeaconEvent(
    val uuid: String?,
    val major: String?,
    val minor: String?,
    val rssi: Int,
    val distance: Double,
    val date: String
)
