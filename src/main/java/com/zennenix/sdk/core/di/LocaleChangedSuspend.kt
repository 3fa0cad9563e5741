package com.zennenix.sdk.core.di

/**
 * True when the freshly fetched device info differs from the stored advertising id.
 */
internal suspend fun ZennenixDataManager.localeChangedSuspend(): Boolean {
    val currentAdvertisingId = deviceInfo.fetchDeviceInfo()
    val oldAdvertisingId = getAdvertisingId()
    return currentAdvertisingId != oldAdvertisingId
}
