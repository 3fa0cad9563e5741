package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.broadcasts.ActivityTransitionBroadcastReceiver
import com.zennenix.sdk.core.broadcasts.LocationUpdatesBroadcastReceiver
import com.zennenix.sdk.core.ui.ZennenixMainActivity
import com.zennenix.sdk.core.ui.template.TemplateActivity
import com.zennenix.sdk.core.utils.GeofenceTransitionsJobIntentService

/** Field setters the SDK classes use to take their dependencies from the component. */
internal object ActivityInjector {
    fun injectZennenixUtils(activity: ZennenixMainActivity, zennenixUtils: DeviceInfo) {
        activity.zennenixUtils = zennenixUtils
    }
}

internal object TemplateInjector {
    fun injectZennenixApiManager(activity: TemplateActivity, zennenixApiManager: ZennenixDataSender) {
        activity.zennenixApiManager = zennenixApiManager
    }

    fun injectZennenixTemplateUtils(activity: TemplateActivity, zennenixTemplateUtils: TemplateController) {
        activity.zennenixTemplateUtils = zennenixTemplateUtils
    }

    fun injectZennenixUtils(activity: TemplateActivity, zennenixUtils: DeviceInfo) {
        activity.zennenixUtils = zennenixUtils
    }
}

internal object DependencyInjector {
    fun inject(controller: TemplateController, zennenixUtils: DeviceInfo) {
        controller.zennenixUtils = zennenixUtils
    }

    fun inject(controller: TemplateController, zennenixApiManager: ZennenixDataSender) {
        controller.zennenixApiManager = zennenixApiManager
    }

    fun inject(controller: TemplateController, preferences: PermissionRequester3) {
        controller.preferences = preferences
    }

    fun inject(controller: TemplateController, zennenixDataManager: ZennenixDataManager) {
        controller.zennenixDataManager = zennenixDataManager
    }

    fun inject(controller: TemplateController, zennenixNotificationManager: NotificationPresenter) {
        controller.zennenixNotificationManager = zennenixNotificationManager
    }

    fun injectZennenixApiManager(service: GeofenceTransitionsJobIntentService, zennenixApiManager: ZennenixDataSender) {
        service.zennenixApiManager = zennenixApiManager
    }

    fun injectZennenixUtils(service: GeofenceTransitionsJobIntentService, zennenixUtils: DeviceInfo) {
        service.zennenixUtils = zennenixUtils
    }

    fun injectZennenixLocationManager(service: GeofenceTransitionsJobIntentService, zennenixLocationManager: LocationTracker) {
        service.zennenixLocationManager = zennenixLocationManager
    }

    fun injectZennenixDataManager(service: GeofenceTransitionsJobIntentService, zennenixDataManager: ZennenixDataManager) {
        service.zennenixDataManager = zennenixDataManager
    }
}

internal object FragmentInjector {
    fun inject(fragment: TemplateFragment, eventTracker: ZennenixDataSender) {
        fragment.eventTracker = eventTracker
    }

    fun inject(fragment: TemplateFragment, zennenixTemplateUtils: TemplateController) {
        fragment.zennenixTemplateUtils = zennenixTemplateUtils
    }

    fun inject(fragment: TemplateFragment, zennenixUtils: DeviceInfo) {
        fragment.zennenixUtils = zennenixUtils
    }

    fun inject(fragment: TemplateFragment, zennenixDataManager: ZennenixDataManager) {
        fragment.zennenixDataManager = zennenixDataManager
    }
}

internal object ActivityTransitionReceiverInjector {
    fun inject(receiver: ActivityTransitionBroadcastReceiver, zennenixUtils: DeviceInfo) {
        receiver.zennenixUtils = zennenixUtils
    }

    fun inject(receiver: ActivityTransitionBroadcastReceiver, activityTransitionManager: ActivityTransitionManager) {
        receiver.zennenixActivityTransitionManager = activityTransitionManager
    }
}

internal object LocationUpdatesReceiverInjector {
    fun inject(receiver: LocationUpdatesBroadcastReceiver, zennenixLocationManager: LocationTracker) {
        receiver.zennenixLocationManager = zennenixLocationManager
    }

    fun inject(receiver: LocationUpdatesBroadcastReceiver, zennenixUtils: DeviceInfo) {
        receiver.zennenixUtils = zennenixUtils
    }
}
