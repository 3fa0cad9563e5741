/*
 * Returns true when the value from zennenixUtils.fetchDeviceInfo() differs from the stored
 * advertisingId.
 */
package com.zennenix.sdk.core.di

internal suspend fun ZennenixDataManager.localeChangedSuspend(): Boolean {
    val currentAdvertisingId = zennenixUtils.fetchDeviceInfo()
    val oldAdvertisingId = advertisingId
    return currentAdvertisingId != oldAdvertisingId
}
