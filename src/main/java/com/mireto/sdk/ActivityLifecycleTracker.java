package com.mireto.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered by CFMobileSdk.startMonitoring. Each time an activity comes to the foreground the
 * config is fetched again if its fetch frequency has passed.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final CFMobileSdk sdk;

    public ActivityLifecycleTracker(CFMobileSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            sdk.refreshConfigIfStale();
        } catch (Exception e) {
            sdk.reportEvent("Activity lifecycle exception\nmessage: " + e.getMessage(),
                    InitMetricsStore.InitErrorType.ACTIVITY_LIFECYCLE_EXCEPTION);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
