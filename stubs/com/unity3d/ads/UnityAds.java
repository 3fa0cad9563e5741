/* Stand-in for the Unity Ads 3.x SDK (not served here): initialize() marks the SDK initialized; a placement
   starts loading the first time the app asks about it (isReady/getPlacementState) and is reported ready
   through the listener on the main Looper; show() reports start and a completed finish. No network. */
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class UnityAds {

    public enum FinishState { COMPLETED }

    public enum PlacementState { READY, WAITING, NO_FILL, DISABLED }

    public enum UnityAdsError { SHOW_ERROR }

    private static final String TAG = "UnityAdsStub";
    private static final String VERSION = "3.0.0-stub";

    private static volatile boolean initialized;
    private static volatile IUnityAdsListener listener;
    private static final Map<String, PlacementState> placements = new HashMap<String, PlacementState>();

    private UnityAds() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Activity activity, String gameId, IUnityAdsListener unityAdsListener, boolean testMode) {
        Log.d(TAG, "initialize " + gameId + " testMode=" + testMode);
        if (unityAdsListener != null) listener = unityAdsListener;
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static void setDebugMode(boolean debugMode) {
        Log.d(TAG, "setDebugMode " + debugMode);
    }

    public static String getVersion() {
        return VERSION;
    }

    /** The state of a placement; a placement not seen before starts loading and is WAITING until it is ready. */
    public static PlacementState getPlacementState(final String placementId) {
        synchronized (placements) {
            PlacementState state = placements.get(placementId);
            if (state != null) return state;
            placements.put(placementId, PlacementState.WAITING);
        }
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (placements) {
                    placements.put(placementId, PlacementState.READY);
                }
                IUnityAdsListener l = listener;
                if (l != null) l.onUnityAdsReady(placementId);
            }
        });
        return PlacementState.WAITING;
    }

    public static boolean isReady(String placementId) {
        return initialized && getPlacementState(placementId) == PlacementState.READY;
    }

    /** True when any placement is ready. */
    public static boolean isReady() {
        synchronized (placements) {
            return initialized && placements.containsValue(PlacementState.READY);
        }
    }

    public static void show(Activity activity, final String placementId) {
        final boolean ready = isReady(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (l == null) return;
                if (!ready) {
                    l.onUnityAdsError(UnityAdsError.SHOW_ERROR, "Placement " + placementId + " is not ready");
                    return;
                }
                l.onUnityAdsStart(placementId);
                l.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }
}
