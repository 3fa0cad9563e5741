package com.zennenix.sdk.core.di

import android.content.Context
import dagger.Module
import dagger.Provides

/**
 * No provider here has a scope annotation; ApplicationComponent calls each one once and keeps the
 * instance. EventApi and Context are not provided here and must be bound elsewhere in the same component.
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
    internal fun createZennenixBeaconManager(): NotificationPresenter = NotificationPresenter()

    @Provides
    fun createZennenixPermissionManager(): PermissionRequester3 = PermissionRequester3()

    @Provides
    fun createZennenixWifiManager(): WifiScanner = WifiScanner()

    @Provides
    fun createZennenixApiManager(zennenixApiService: EventApi): ZennenixDataSender =
        ZennenixDataSender(zennenixApiService)

    /**
     * ApplicationComponent passes in the same ZennenixDataManager and ZennenixDataSender that it hands
     * out everywhere else.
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
