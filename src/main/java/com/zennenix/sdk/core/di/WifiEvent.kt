package com.zennenix.sdk.core.di

/** One access point of a Wi-Fi scan: level in dBm, frequency in MHz. */
data class WifiEvent(
    val ssid: String?,
    val bssid: String?,
    val level: Int,
    val frequency: Int,
    val date: String
)
