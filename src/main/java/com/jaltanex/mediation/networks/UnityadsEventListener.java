/*
 * Forwards Unity Ads SDK callbacks to the per-placement AdEventListener objects in the adapter's
 * placementListeners map, keyed by placement id. Ready and finish events reach only the listener
 * for that placement, and a finish also unregisters it. An SDK error carries no placement id, so
 * it fails every registered listener with no-fill.
 */
package com.jaltanex.mediation.networks;

import com.jaltanex.mediation.AdMediator;
import com.jaltanex.mediation.AdNetwork;
import com.jaltanex.mediation.listener.AdEventListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityadsEventListener implements IUnityAdsListener {

	public final UnityadsLaunchAdapter adapter;

	public UnityadsEventListener(UnityadsLaunchAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void onUnityAdsReady(String placementId) {
		if (adapter.placementListeners.containsKey(placementId)) {
			// Readiness is reported with the Unity Ads network key and a fixed price of 0.
			adapter.placementListeners.get(placementId).onReady(AdNetwork.UA.getKey(), 0);
		}
	}

	@Override
	public void onUnityAdsStart(String placementId) {
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
		if (adapter.placementListeners.containsKey(placementId)) {
			if (finishState == UnityAds.FinishState.COMPLETED) {
				adapter.placementListeners.get(placementId).onComplete(AdNetwork.UA.getKey());
			}
			// Dismiss is sent for every finish state and comes after onComplete. Removal is last
			// because the lookups above still need the entry.
			adapter.placementListeners.get(placementId).onDismiss("");
			adapter.removeListenerForPlacement(placementId);
		}
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String dispString) {
		// The map stays locked while the loop runs over it.
		synchronized(adapter.placementListeners) {
			try {
				for (Map.Entry<String, AdEventListener> adsListener : adapter.placementListeners.entrySet()) {
					adsListener.getValue().onFail(AdMediator.ERR_NO_FILL);
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
