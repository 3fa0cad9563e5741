package com.zennenix.sdk.core.di

import android.content.Context
import dagger.Module
import dagger.Provides

/**
 * No provider here has a scope annotation, so each injection point gets a new instance. EventApi
 * and Context are not provided here and must be bound elsewhere in the same component.
 */
@Module
class ServiceModule {
    @Provides
    fun createZennenixConfig(): BeaconScanner = BeaconScanner()

    @Provides
    fun createZennenixEventTracker(): BluetoothDeviceReporter = BluetoothDeviceReporter()

    @Provides
    fun createZennenixDataManager(): ZennenixDataManager = ZennenixDataManager()

    @Provides
    fun createZennenixNetworkMonitor(): GeofenceManager = GeofenceManager()

    @Provides
    fun createZennenixLocationManager(): LocationTracker = LocationTracker()

    @Provides
    fun createZennenixBeaconManager(): NotificationPresenter = NotificationPresenter()

    @Provides
    fun createZennenixPermissionManager(): PermissionRequester3 = PermissionRequester3()

    @Provides
    fun createZennenixWifiManager(): WifiScanner = WifiScanner()

    @Provides
    fun createZennenixApiManager(zennenixApiService: EventApi): ZennenixDataSender =
        ZennenixDataSender(zennenixApiService)

    /**
     * Since the providers are unscoped, the ZennenixDataManager and ZennenixDataSender passed in here
     * are separate instances from those injected anywhere else.
     */
    @Provides
    fun createZennenixSdkManager(
        context: Context,
        zennenixApiManager: ZennenixDataSender,
        zennenixPermissionManager: PermissionRequester3,
        zennenixDataManager: ZennenixDataManager,
        zennenixUtils: DeviceInfo
    ): ZennenixSdkManager =
        ZennenixSdkManager(
            context,
            zennenixApiManager,
            zennenixPermissionManager,
            zennenixDataManager,
            zennenixUtils
        )

    @Provides
    fun createZennenixScanner(
        context: Context,
        zennenixPermissionManager: PermissionRequester3,
        zennenixDataManager: ZennenixDataManager,
        zennenixApiManager: ZennenixDataSender
    ): ActivityTransitionManager =
        ActivityTransitionManager(
            context,
            zennenixPermissionManager,
            zennenixDataManager,
            zennenixApiManager
        )

}
