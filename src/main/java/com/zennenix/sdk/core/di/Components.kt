package com.zennenix.sdk.core.di

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import com.zennenix.sdk.core.ui.permission.PermissionActivity

/** Application-level bindings: the context, Gson and the SDK's preferences. */
class AppModule(private val app: Application) {
    fun provideContext(): Context = app

    fun provideGson(): Gson = Gson()

    fun provideTypedPreferences(): TypedPreferences =
        TypedPreferences(TypedPreferences.Storage(app.getSharedPreferences("zennenix_sdk", Context.MODE_PRIVATE)))
}

/** The bindings ServiceModule lacks: device info, the template controller and the session. */
class ServiceModule2 {
    fun createDeviceInfo(context: Context): DeviceInfo = DeviceInfo(context)

    fun createTemplateController(): TemplateController = TemplateController()

    fun createSessionManager(
        context: Context,
        deviceInfo: DeviceInfo,
        dataManager: ZennenixDataManager,
        locationTracker: LocationTracker
    ): ZennenixSessionManager = ZennenixSessionManager(context, deviceInfo, dataManager, locationTracker)
}

/**
 * The SDK's object graph, written out by hand. Each object is made on first use and kept, so every
 * caller shares one data manager, sender, location tracker, scanner and so on. Several accessors
 * answer the same object under the names the SDK files use.
 */
class ApplicationComponent private constructor(
    appModule: AppModule,
    serviceModule: ServiceModule,
    networkProvider: NetworkProvider,
    serviceModule2: ServiceModule2
) {
    private val context by lazy { appModule.provideContext() }
    private val gson by lazy { appModule.provideGson() }
    private val typedPreferences by lazy { appModule.provideTypedPreferences() }
    private val apiService by lazy {
        networkProvider.createApiService(networkProvider.createRetrofit(gson, networkProvider.createHttpClient()))
    }
    private val deviceInfo by lazy { serviceModule2.createDeviceInfo(context) }
    private val dataManager by lazy { serviceModule.createZennenixDataManager() }
    private val permissionRequester by lazy { serviceModule.createZennenixPermissionManager() }
    private val dataSender by lazy { serviceModule.createZennenixApiManager(apiService) }
    private val tracker by lazy { serviceModule.createZennenixLocationManager() }
    private val sessionManager by lazy {
        serviceModule2.createSessionManager(context, deviceInfo, dataManager, tracker)
    }
    private val geofenceManager by lazy { serviceModule.createZennenixNetworkMonitor() }
    private val notificationPresenter by lazy { serviceModule.createZennenixBeaconManager() }
    private val beaconScanner by lazy { serviceModule.createZennenixConfig() }
    private val wifiScanner by lazy { serviceModule.createZennenixWifiManager() }
    private val transitionManager by lazy {
        serviceModule.createZennenixScanner(context, permissionRequester, dataManager, dataSender)
    }
    private val sdkManager by lazy {
        serviceModule.createZennenixSdkManager(context, dataSender, permissionRequester, dataManager, deviceInfo)
    }
    private val templateController by lazy { serviceModule2.createTemplateController() }

    fun context(): Context = context

    fun gson(): Gson = gson

    fun typedPreferences(): TypedPreferences = typedPreferences

    fun sdkService(): SdkService = apiService

    fun deviceInfo(): DeviceInfo = deviceInfo
    fun zennenixUtils(): DeviceInfo = deviceInfo()
    fun getZennenixUtils(): DeviceInfo = deviceInfo()

    fun dataManager(): ZennenixDataManager = dataManager
    fun zennenixDataManager(): ZennenixDataManager = dataManager()
    fun sharedPreference(): ZennenixDataManager = dataManager()

    fun zennenixDataSender(): ZennenixDataSender = dataSender
    fun zennenixApiManager(): ZennenixDataSender = zennenixDataSender()
    fun apiManager(): ZennenixDataSender = zennenixDataSender()
    fun notificationHandler(): ZennenixDataSender = zennenixDataSender()

    fun locationProvider(): LocationTracker = tracker
    fun zennenixLocationManager(): LocationTracker = locationProvider()
    fun getLocationTracker(): LocationTracker = locationProvider()

    fun activityTransitionProvider(): ActivityTransitionManager = transitionManager
    fun getActivityTransitionManager(): ActivityTransitionManager = activityTransitionProvider()

    fun templateController(): TemplateController = templateController
    fun zennenixTemplateUtils(): TemplateController = templateController()

    fun permissionRequester(): PermissionRequester3 = permissionRequester

    internal fun notificationPresenter(): NotificationPresenter = notificationPresenter

    fun sessionManager(): ZennenixSessionManager = sessionManager

    fun geofenceManager(): GeofenceManager = geofenceManager

    fun beaconScanner(): BeaconScanner = beaconScanner

    fun wifiScanner(): WifiScanner = wifiScanner

    fun zennenixSdkManager(): ZennenixSdkManager = sdkManager

    class Builder {
        private var appModule: AppModule? = null
        private var serviceModule: ServiceModule? = null
        private var networkProvider: NetworkProvider? = null
        private var serviceModule2: ServiceModule2? = null

        fun appModule(module: AppModule) = apply { appModule = module }
        fun serviceModule(module: ServiceModule) = apply { serviceModule = module }
        fun networkProvider(provider: NetworkProvider) = apply { networkProvider = provider }
        fun serviceModule2(module: ServiceModule2) = apply { serviceModule2 = module }

        fun build(): ApplicationComponent = ApplicationComponent(
            checkNotNull(appModule) { "AppModule must be set" },
            serviceModule ?: ServiceModule(),
            networkProvider ?: NetworkProvider(),
            serviceModule2 ?: ServiceModule2()
        )
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}

/**
 * The SDK component held in Zennenix.component: fills the fields of the SDK classes that inject
 * themselves, and starts the Wi-Fi events and GSM monitoring.
 */
class BaseComponent private constructor(val applicationComponent: ApplicationComponent) {

    /** Its dependencies come through the constructor. */
    fun inject(activityTransitionManager: ActivityTransitionManager) {}

    fun inject(geofenceManager: GeofenceManager) {
        geofenceManager.context = applicationComponent.context()
        geofenceManager.zennenixPermissionManager = applicationComponent.permissionRequester()
        geofenceManager.zennenixDataManager = applicationComponent.dataManager()
    }

    fun inject(preferenceStore: PreferenceStore) {
        preferenceStore.context = applicationComponent.context()
        preferenceStore.sdkService = applicationComponent.sdkService()
    }

    fun inject(dataManager: ZennenixDataManager) {
        dataManager.prefs = applicationComponent.typedPreferences()
        dataManager.gson = applicationComponent.gson()
        dataManager.zennenixUtils = applicationComponent.deviceInfo()
        dataManager.resources = applicationComponent.context().resources
    }

    /** PermissionActivity has nothing to inject. */
    internal fun inject(permissionActivity: PermissionActivity) {}

    fun inject(locationTracker: LocationTracker) {
        locationTracker.context = applicationComponent.context()
        locationTracker.zennenixUtils = applicationComponent.deviceInfo()
        locationTracker.zennenixPermissionManager = applicationComponent.permissionRequester()
    }

    fun inject(dataSender: ZennenixDataSender) {
        dataSender.context = applicationComponent.context()
        dataSender.gson = applicationComponent.gson()
        dataSender.zennenixUtils = applicationComponent.deviceInfo()
        dataSender.dataManager = applicationComponent.dataManager()
        dataSender.locationTracker = applicationComponent.locationProvider()
        dataSender.sessionManager = applicationComponent.sessionManager()
        dataSender.zennenixNotificationManager = applicationComponent.notificationPresenter()
    }

    fun inject(beaconScanner: BeaconScanner) {
        beaconScanner.context = applicationComponent.context()
        beaconScanner.zennenixUtils = applicationComponent.deviceInfo()
        beaconScanner.zennenixDataManager = applicationComponent.dataManager()
        beaconScanner.zennenixApiManager = applicationComponent.zennenixDataSender()
    }

    fun inject(wifiScanner: WifiScanner) {
        wifiScanner.context = applicationComponent.context()
        wifiScanner.zennenixUtils = applicationComponent.deviceInfo()
        wifiScanner.zennenixPermissionManager = applicationComponent.permissionRequester()
        wifiScanner.zennenixDataManager = applicationComponent.dataManager()
        wifiScanner.zennenixApiManager = applicationComponent.zennenixDataSender()
    }

    /** Starts the Wi-Fi events (WifiScanner). */
    fun componentStopper() {
        applicationComponent.wifiScanner().startWifiEvents()
    }

    /** Starts the GSM monitoring (ZennenixSdkManager). */
    fun componentStarter() {
        applicationComponent.zennenixSdkManager().startGsmMonitoring()
    }

    class Builder {
        private var applicationComponent: ApplicationComponent? = null

        fun applicationComponent(component: ApplicationComponent) = apply { applicationComponent = component }

        fun build(): BaseComponent = BaseComponent(checkNotNull(applicationComponent) { "ApplicationComponent must be set" })
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}

/** The names the SDK files use for the two components. */
typealias DaggerApplicationComponent = ApplicationComponent
typealias AppComponent = ApplicationComponent
typealias ApplicationComponent2 = ApplicationComponent
typealias ApplicationComponentImpl = ApplicationComponent
typealias DaggerBaseComponent = BaseComponent
typealias ZennenixComponent = BaseComponent
typealias DaggerSdkComponent = BaseComponent
typealias FragmentComponent = BaseComponent
