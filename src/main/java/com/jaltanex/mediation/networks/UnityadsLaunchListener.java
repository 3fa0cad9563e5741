/*
 * Routes Unity Ads SDK events to the per-placement AdEventListeners kept in the adapter's
 * placementListeners map, keyed by placement id. A ready event notifies its own placement and then
 * fails every registered placement whose SDK state is NO_FILL or DISABLED. A finish event reports
 * completion and dismissal, then unregisters that placement. An SDK error fails every registered
 * placement at once.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.listener.AdEventListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

class UnityadsLaunchListener implements IUnityAdsListener {

    final
    UnityadsLaunchAdapter adapter;

    UnityadsLaunchListener(UnityadsLaunchAdapter adapter) {
        this.adapter=adapter;
    }

    @Override
    public void onUnityAdsReady(String key) {
        if (adapter.placementListeners.containsKey(key))
            adapter.placementListeners.get(key).onReady(AdNetwork.UA.getKey(),0);
        try {
            if (adapter.placementListeners.size()>0) {
                // The scan covers all registered placements, including the key just reported
                // ready, so one ready event can settle several pending loads.
                for (Map.Entry<String,AdEventListener> entry :adapter.placementListeners.entrySet()) {
                    String key1=entry.getKey();
                    if (UnityAds.getPlacementState(key1)==UnityAds.PlacementState.NO_FILL
                            || UnityAds.getPlacementState(key1)==UnityAds.PlacementState.DISABLED) {
                        entry.getValue().onFail(AdMediator.ERR_NO_FILL);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnityAdsStart(String key) {

    }

    @Override
    public void onUnityAdsFinish(String key, UnityAds.FinishState finishState) {
        if (adapter.placementListeners.containsKey(key)) {
            // Only a COMPLETED finish counts as completion; any other finish state still dismisses
            // the ad.
            if (finishState== UnityAds.FinishState.COMPLETED)
                adapter.placementListeners.get(key).onComplete(AdNetwork.UA.getKey());
            adapter.placementListeners.get(key).onDismiss("");
            // The listener is removed after it is notified, so later events for this key are
            // ignored until a listener is registered again.
            adapter.removeListenerForPlacement(key);
        }
    }

    @Override
    public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
        // The map's monitor is held while failing all entries, whatever the error type or
        // placement in the event.
        synchronized (adapter.placementListeners) {
            try {
                for (Map.Entry<String, AdEventListener> entry : adapter.placementListeners.entrySet()) {
                    entry.getValue().onFail(AdMediator.ERR_NO_FILL);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
