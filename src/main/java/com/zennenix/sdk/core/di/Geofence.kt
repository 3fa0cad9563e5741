package com.zennenix.sdk.core.di

/** A geofence named in a transition sent to the server; position and radius as stored, if known. */
data class Geofence(
    val id: String,
    val latitude: Double?,
    val longitude: Double?,
    val radius: Float?
)
