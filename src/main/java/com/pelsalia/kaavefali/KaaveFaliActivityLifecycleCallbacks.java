package com.pelsalia.kaavefali;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tracks whether any of the app's activities is started, i.e. whether the app is in the
 * foreground. The remote API service is only bound while it is.
 */
public class KaaveFaliActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    public static volatile boolean isAppForeground = false;

    private static KaaveFaliActivityLifecycleCallbacks instance;

    private int startedActivities = 0;

    public static synchronized KaaveFaliActivityLifecycleCallbacks getInstance() {
        if (instance == null) {
            instance = new KaaveFaliActivityLifecycleCallbacks();
        }
        return instance;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        isAppForeground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        isAppForeground = startedActivities > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
