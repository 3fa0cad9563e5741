/*
 * Relays Android activity lifecycle callbacks to AdMediator's package-level dispatch methods,
 * which, unlike the public onResume-style methods, do not require launch to have happened. The
 * create and save-state callbacks do nothing.
 */
package com.jaltanex.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class AdMediatorAppLifecycle implements Application.ActivityLifecycleCallbacks {
    LifecycleConfig lifecycleConfig;

    public AdMediatorAppLifecycle(LifecycleConfig lifecycleConfig) {
        this.lifecycleConfig = lifecycleConfig;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        AdMediator.getInstance().dispatchDestroy(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        AdMediator.getInstance().dispatchPause(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume also records the current activity in the tracker and sets AdMediator's
        // foreground flag.
        AdMediator.getInstance().dispatchResume(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        AdMediator.getInstance().dispatchStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        AdMediator.getInstance().dispatchStop(activity);
    }

    /**
     * Declares no methods; it only types the value the constructor stores.
     */
    public interface LifecycleConfig {
    }
}
