package com.jaltanex.mediation.adapter;

import android.app.Activity;

import com.jaltanex.mediation.listener.AdEventListener;
import com.jaltanex.mediation.listener.StatusListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One per network SDK: starts the SDK, tells the adapters when it is ready and fans the SDK's
 * global callbacks out to per-placement listeners.
 */
public abstract class LaunchAdapter {

    public boolean launchRequired;
    public int launchParameterCount;
    public int minSdkVersion;
    public boolean isLaunchLightWeight;
    /**
     * zoneType + "_" + type pairs this network serves, e.g. "FULLSCREEN_VIDEO".
     */
    public List<String> supportedAdTypes;

    public boolean hasLaunchError;
    public boolean hasBiddingError;
    public boolean isLaunched;
    public boolean isLaunchFailed;
    public boolean isLaunchAdNetworkCompletedSuccessfully;

    public final Map<String, AdEventListener> placementListeners = Collections.synchronizedMap(new HashMap<String, AdEventListener>());
    private final ArrayList<StatusListener> launchListeners = new ArrayList<>();

    public LaunchAdapter(boolean launchRequired, int launchParameterCount, int minSdkVersion) {
        this(launchRequired, launchParameterCount, minSdkVersion, false);
    }

    public LaunchAdapter(boolean launchRequired, int launchParameterCount, int minSdkVersion, boolean isLaunchLightWeight, String... supportedAdTypes) {
        this.launchRequired = launchRequired;
        this.launchParameterCount = launchParameterCount;
        this.minSdkVersion = minSdkVersion;
        this.isLaunchLightWeight = isLaunchLightWeight;
        this.supportedAdTypes = Arrays.asList(supportedAdTypes);
    }

    /**
     * params are the network's init ids from the config.
     */
    public void launch(Activity activity, String[] params) {
    }

    public String getVersion() {
        return "";
    }

    public void setUserId(String userId) {
    }

    protected void setAsLaunched() {
        isLaunched = true;
    }

    /**
     * Waiting adapters get onReset once the SDK is ready, or onFailed if its launch fails; each
     * listener is told once.
     */
    public void setLaunchListener(StatusListener listener) {
        synchronized (launchListeners) {
            launchListeners.add(listener);
        }
    }

    protected void sendSuccessToLaunchListeners() {
        for (StatusListener listener : takeLaunchListeners()) {
            listener.onReset();
        }
    }

    public void sendFailToLaunchListeners() {
        for (StatusListener listener : takeLaunchListeners()) {
            listener.onFailed("launch failed");
        }
    }

    private ArrayList<StatusListener> takeLaunchListeners() {
        synchronized (launchListeners) {
            ArrayList<StatusListener> listeners = new ArrayList<>(launchListeners);
            launchListeners.clear();
            return listeners;
        }
    }

    public void setListenerForPlacement(String placement, AdEventListener listener) {
        placementListeners.put(placement, listener);
    }

    public void removeListenerForPlacement(String placement) {
        placementListeners.remove(placement);
    }

    /**
     * Only the app's own activities are passed to the SDKs; the SDKs' ad activities are not.
     */
    protected boolean ignoreInLifeCycle(Activity activity) {
        return activity == null || !activity.getClass().getName().startsWith(activity.getPackageName());
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    /**
     * @return false when the SDK consumed the back press
     */
    public boolean onBackPressed(Activity activity) {
        return true;
    }
}
