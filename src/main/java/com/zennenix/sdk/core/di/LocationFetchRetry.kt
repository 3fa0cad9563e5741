/*
 * Runs fetchLastLocation once, printing any exception instead of propagating it.
 */
package com.zennenix.sdk.core.di

internal suspend fun LocationTracker.retryLastLocationFetch() {
    try {
        fetchLastLocation()
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
    }
}
