package com.zennenix.sdk.core.service.models

/**
 * A location fix as sent to the server. locationPermission is LocationTracker's permission status
 * (0 none, 1 while in use, 2 always); date is formatted by DeviceInfo.formatDate.
 */
data class Location(
    val altitude: Double,
    val locationPermission: Int,
    val accuracy: Double,
    val latitude: Double,
    val date: String,
    val longitude: Double,
    val locationEnabled: Boolean
)
