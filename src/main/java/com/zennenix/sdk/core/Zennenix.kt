/*
 * Singleton entry point of the SDK, which must receive the host Application before anything else.
 * application() builds the Dagger application component and then the base component from it.
 * Unless the device is below API 18, it also registers this object for activity lifecycle
 * callbacks and starts location, beacon and other background work. init() saves manifest meta-data
 * and caller values to shared preferences and then runs initCheck in a coroutine. The lifecycle
 * callbacks keep two activity counters that drive the foreground/background state and isAppAlive,
 * and the region callbacks switch beacon ranging on the shared beacon scanner.
 */
package com.zennenix.sdk.core

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import com.zennenix.sdk.core.di.AppModule
import com.zennenix.sdk.core.di.ApplicationComponent
import com.zennenix.sdk.core.di.BaseComponent
import com.zennenix.sdk.core.di.DeviceInfo
import com.zennenix.sdk.core.di.DaggerApplicationComponent
import com.zennenix.sdk.core.di.DaggerBaseComponent
import com.zennenix.sdk.core.di.NetworkProvider
import com.zennenix.sdk.core.di.ServiceModule
import com.zennenix.sdk.core.di.ServiceModule2
import com.zennenix.sdk.core.di.initCheck

import com.zennenix.sdk.core.service.models.ZennenixRemoteNotification
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.service.models.responses.isBeaconEventEnabled
import com.zennenix.sdk.core.ui.ZennenixMainActivity
import com.zennenix.sdk.core.ui.template.TemplateActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.powersave.BackgroundPowerSaver
import org.altbeacon.beacon.startup.RegionBootstrap

/**
 * Suppresses the lint warning about a static field, since this object keeps a reference to the
 * Application.
 */
@SuppressLint("StaticFieldLeak")
object Zennenix : Application.ActivityLifecycleCallbacks, MonitorNotifier {
    /**
     * Assigned only in application(); reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    @Volatile
    internal lateinit var component: BaseComponent
    @Volatile
    internal lateinit var applicationComponent: ApplicationComponent

    val TAG: String by lazy { Zennenix::class.java.simpleName }
    /**
     * Stays null until application() runs; checkApplication() throws while it is null.
     */
    private var application: Application? = null
    /**
     * Raised on resume and lowered on pause. Unlike the back-stack counter, it includes the SDK's
     * own activities.
     */
    private var activeActivityCount = 0
    /**
     * Created minus destroyed activities, not counting ZennenixMainActivity or TemplateActivity.
     */
    private var appActivityCountInTheBackStack = 0
    internal var isAppAlive = false
    private var isAppInForeground = true

    private var regionBootstrap: RegionBootstrap? = null
    private var backgroundPowerSaver: BackgroundPowerSaver? = null

    /**
     * Precondition for every other public call here: call it from Application.onCreate.
     */
    fun application(app: Application) {
        this.application = app
        checkApplication()
        applicationComponent = DaggerApplicationComponent.builder()
                .appModule(AppModule(app))
                .serviceModule(ServiceModule())
                .networkProvider(NetworkProvider())
                .serviceModule2(ServiceModule2())
                .build()

        // Must come after the application component is built, because the base component is
        // created from it.
        component = DaggerBaseComponent.builder()
                .applicationComponent(applicationComponent)
                .build()

        // On API 17 and lower the components exist, so init and the preference setters still work,
        // but no lifecycle callbacks are registered and no monitoring starts.
        if (applicationComponent.deviceInfo().isBelowApi18()) return

        application?.registerActivityLifecycleCallbacks(this)
        startLocationUpdates()
        startBeaconMonitoring()
        startWifiEvents()
        startGsmMonitoring()
        startActivityTransitionUpdates()
    }

    /**
     * A null argument counts as true, so ads end up enabled unless false is passed explicitly.
     */
    fun configure(adsEnabled: Boolean?) {
        setAdsEnabled(adsEnabled ?: true)
    }

    private fun checkApplication() {
        application ?: throw NullPointerException("Are you sure that you have called ZennenixSDK.application(this) in onCreate method in your Application Class?")
    }

    /**
     * The coroutine runs on GlobalScope with the default dispatcher, so it is not tied to any
     * activity or component lifetime. The silent flag is passed straight to initCheck.
     */
    private fun initZennenixSDK(silent: Boolean) {
        GlobalScope.launch {
            initCheck(silent)
        }
    }

    private fun startLocationUpdates() {
        applicationComponent.locationProvider().startLocationUpdates()
    }

    private fun startWifiEvents() {
        GlobalScope.launch(Dispatchers.Main) { component.componentStopper() }
    }

    private fun startGsmMonitoring() {
        GlobalScope.launch(Dispatchers.Main) { component.componentStarter() }
    }

    private fun startActivityTransitionUpdates() {
        try {
            applicationComponent.activityTransitionProvider().updateActivityTransitions()
        } catch (e: Exception) {
            Log.e(TAG, e.printStackTrace().toString())
        }
    }

    /**
     * A missing meta-data bundle becomes an empty Bundle, so each read falls back to its default.
     * The small icon falls back to the app icon, the colour to 0 and the app key to an empty
     * string.
     */
    private fun saveAppInitParams(context: Context, integrationId: String?, optionalKey: String?, pushToken: String?) {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        val appMetaData = appInfo.metaData ?: Bundle()
        val smallIconId = appMetaData.getInt("com.zennenix.sdk.notificationSmallIcon", appInfo.icon)
        val colorId = appMetaData.getInt("com.zennenix.sdk.notificationColor", 0)
        applicationComponent.sharedPreference().apply {
            setAppKey(appMetaData.getString("com.zennenix.sdk.appKey", ""))
            this.smallIconId = smallIconId
            this.colorId = colorId
            // A null argument leaves the stored value alone. A differing value sets its changed
            // flag, which is never cleared here. For example, stored pushToken "a" and argument
            // "b" give pushTokenChanged = true and pushToken "b".
            integrationId?.let {
                if (it != this.integrationId) this.integrationIdChanged = true
                this.integrationId = it
            }
            optionalKey?.let {
                if (it != this.optionalKey) this.optionalKeyChanged = true
                this.optionalKey = optionalKey
            }
            pushToken?.let {
                if (it != this.pushToken) this.pushTokenChanged = true
                this.pushToken = it
            }
        }
    }

    /**
     * Parameters are written synchronously before the coroutine starts, so initCheck reads the new
     * values.
     */
    fun init(integrationId: String?, optionalKey: String?, pushToken: String?) {
        checkApplication()
        val contextToUse = application!!.applicationContext
        saveAppInitParams(contextToUse, integrationId, optionalKey, pushToken)
        try {
            initZennenixSDK(false)
        } catch (e: Exception) {
            Log.e(TAG, e.printStackTrace().toString())
        }
    }

    /**
     * A change is either a missing key or a different stored value. Only a change logs, and it
     * re-runs init silently only when an earlier init response exists.
     */
    fun setLocationPermissionGranted(value: Boolean) {
        checkApplication()
        val sharedPreference = applicationComponent.sharedPreference()
        if (sharedPreference.containsKey("location_permission_granted").not() || sharedPreference.locationPermissionGranted != value) {
            sharedPreference.locationPermissionGranted = value
            Log.d(TAG, "Location permission state changed: $value")
            if (sharedPreference.getInitResponse() != null) initZennenixSDK(true)
        }
        sharedPreference.locationPermissionGranted = value
    }

    fun getLocationPermissionGranted(): Boolean = applicationComponent.sharedPreference().locationPermissionGranted

    fun setAdsEnabled(value: Boolean) {
        checkApplication()
        val sharedPreference = applicationComponent.sharedPreference()
        // The first call always counts as a change because the key is absent, even if the value
        // matches the default.
        val isStateIdenticalAsPrevious = sharedPreference.containsKey("app_ads_enabled") && sharedPreference.adsEnabled == value
        if (isStateIdenticalAsPrevious.not()) {
            sharedPreference.adsEnabled = value
            Log.d(TAG, "adsEnabled state changed: $value")
            // Re-initialises only if the stored init response lists "adsEnabled" among its trigger
            // parameters.
            if (sharedPreference.getInitResponse() != null &&
                    (sharedPreference.getInitResponse()?.initConditions?.triggerParameters)?.contains("adsEnabled") == true) initZennenixSDK(true)
        } else {
            sharedPreference.adsEnabled = value
        }
    }

    fun getAdsEnabled(): Boolean = applicationComponent.sharedPreference().adsEnabled

    // ***************** start Application.ActivityLifecycleCallbacks - lifecycle callbacks *****************
    override fun onActivityPaused(activity: Activity) {
        // Once no resumed activity remains, the app is reported as BACKGROUND.
        activeActivityCount--
        if (activeActivityCount < 1) {
            isAppInForeground = false
            Log.d(TAG, "isAppInForeground: $isAppInForeground")
            applicationComponent.deviceInfo().setAppState(DeviceInfo.AppState.BACKGROUND)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // SDK activities are skipped, so isAppAlive reflects only the host app's own screens.
        if (isZennenixActivity(activity).not()) {
            appActivityCountInTheBackStack++
            Log.d(TAG, "onActivityCreated: ${activity?.toString()} - appActivityCountInTheBackStack: $appActivityCountInTheBackStack")
            if (appActivityCountInTheBackStack > 0) {
                isAppAlive = true
                Log.d(TAG, "onActivityCreated - isAppAlive: $isAppAlive")
            }
        }
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (isZennenixActivity(activity).not()) {
            appActivityCountInTheBackStack--
            Log.d(TAG, "onActivityDestroyed: ${activity.toString()} - appActivityCountInTheBackStack: $appActivityCountInTheBackStack")
            // Reaching zero or below marks the app as no longer alive.
            if (appActivityCountInTheBackStack < 1) {
                isAppAlive = false
                Log.d(TAG, "onActivityDestroyed - isAppAlive: $isAppAlive")
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // Unmatched pauses can leave the counter negative. For example, -2 becomes -1 and is then
        // clamped to 1, so one resume always means foreground.
        activeActivityCount++
        if (activeActivityCount < 1) {
            activeActivityCount = 1
        }
        isAppInForeground = true
        Log.d(TAG, "isAppInForeground: $isAppInForeground")
        applicationComponent.deviceInfo().setAppState(DeviceInfo.AppState.FOREGROUND)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "onActivityStarted: ${activity.toString()}")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped: ${activity.toString()}")
    }

    private fun isZennenixActivity(activity: Activity?): Boolean {
        Log.d(TAG, "onActivity isZennenixActivity: ${activity?.javaClass?.name}")
        // Matches by exact class name, so subclasses do not match, and a null activity gives
        // false. Each call creates a throwaway instance of both activity classes just to read
        // their names.
        return activity?.javaClass?.name == ZennenixMainActivity().javaClass.name || activity?.javaClass?.name == TemplateActivity().javaClass.name
    }

    // *************************** end of activity lifecycle callbacks ***************************

    fun onRemoteMessageDataReceived(data: Map<String, String>) {
        // Payloads without this key are ignored. Types other than "reference" and "content" are
        // parsed and then dropped.
        if (data.containsKey("zennenixRemoteNotification")) {
            val zennenixRemoteNotification = applicationComponent.gson().fromJson(data["zennenixRemoteNotification"], ZennenixRemoteNotification::class.java)
            when (zennenixRemoteNotification.type) {
                "reference" -> {
                    val url = zennenixRemoteNotification.url
                    // A "reference" notification without a url throws NullPointerException here.
                    applicationComponent.notificationHandler().sendEvent(url!!, zennenixRemoteNotification.data)
                }
                "content" -> {
                    // The nested "notification" entry is a JSON string parsed a second time with
                    // Gson.
                    val notification: Notification = applicationComponent.gson().fromJson(zennenixRemoteNotification.data["notification"], Notification::class.java)
                    applicationComponent.notificationHandler().sendNotification(notification)
                }
            }
        }
    }

    override fun didEnterRegion(region: Region) {
        Log.d(TAG, "I just saw a beacon for the first time! didEnterRegion: ${region.uniqueId}")
    }

    override fun didExitRegion(region: Region) {
        Log.d(TAG, "I no longer see a beacon. didExitRegion: ${region.uniqueId}")
    }

    override fun didDetermineStateForRegion(state: Int, region: Region) {
        Log.d(TAG, "I have just switched from seeing/not seeing beacons. didDetermineStateForRegion: $state")
        // In AltBeacon, 1 is MonitorNotifier.INSIDE; any other state, including OUTSIDE, stops
        // ranging.
        if (state == 1) {
            Log.d(TAG, "INSIDE of Region: ${region.uniqueId}")
            startBeaconRanging()
        } else {
            Log.d(TAG, "OUTSIDE of Region: ${region.uniqueId}")
            stopBeaconRanging()
        }
    }

    private fun startBeaconRanging() {
        Log.d(TAG, "startBeaconRanging")
        val beaconScanner = applicationComponent.beaconScanner()
        // Throws NullPointerException when the scanner has no stored init response.
        val beaconEventEnabled = beaconScanner.getInitResponse()?.isBeaconEventEnabled() ?: throw NullPointerException()
        if (beaconEventEnabled) {
            beaconScanner.let { scanner ->
                scanner.beaconManager?.apply {
                    if (checkAvailability()) {
                        Log.d(scanner.TAG, "startRanging")
                        // Both intervals fall back to 60.0 before conversion with toMillis when
                        // the init response omits them.
                        scanner.reportIntervalMillis = scanner.zennenixUtils.toMillis(scanner.getInitResponse()?.beaconEventInterval ?: 60.0)
                        scanner.beaconTimeoutMillis = scanner.zennenixUtils.toMillis(scanner.getInitResponse()?.beaconExitInterval ?: 60.0)
                        // Resets the reporting clock so the first report waits a full interval
                        // from now.
                        scanner.lastReportTime = System.currentTimeMillis()
                        scanner.stopScanning()
                        scanner.beaconManager?.bind(scanner)
                    }
                }
            }
        } else {
            // Beacon events are disabled, so any running scan is stopped instead.
            beaconScanner.stopScanning()
        }
    }

    private fun stopBeaconRanging() {
        Log.d(TAG, "stopBeaconRanging")
        applicationComponent.beaconScanner().stopScanning()
    }

    /**
     * Does nothing until an init response has been stored. A disabled response both stops ranging
     * and tears down region monitoring.
     */
    internal fun startBeaconMonitoring() {
        // here we are starting the beacon monitoring
        applicationComponent.sharedPreference().getInitResponse()?.let {
            if (it.isBeaconEventEnabled()) {
                try {
                    enableBeaconMonitoring()
                    // Any exception from enabling monitoring or creating the power saver is only
                    // printed.
                    backgroundPowerSaver = BackgroundPowerSaver(application)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                Log.d(TAG, "startBeaconMonitoring -> else")
                stopBeaconRanging()
                // Nulling the bootstrap makes repeated disables harmless.
                disableBeaconMonitoring()
            }
        }
    }

    private fun enableBeaconMonitoring() {
        // AltBeacon treats null identifiers as wildcards, so this region matches any beacon. The
        // bootstrap delivers its enter, exit and state callbacks to this object.
        regionBootstrap = RegionBootstrap(application, this, Region("com.zennenix.beacon", null, null, null))
    }

    private fun disableBeaconMonitoring() {
        regionBootstrap?.disable()
        regionBootstrap = null
    }
}
