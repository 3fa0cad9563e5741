/*
 * Receives load results for an AdMediatorView: a ready native adapter is handed to the view, and a
 * paired result registers the other adapter with LifecycleTracker together with the cached entry.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.listener.LoadCallback;
import com.jaltanex.mediation.model.CachedAd;

class WaterfallListener implements LoadCallback {
    final AdMediatorView view;
    final CachedAd entry;

    WaterfallListener(AdMediatorView adMediatorView, CachedAd cachedAd) {
        this.view = adMediatorView;
        this.entry = cachedAd;
    }

    public void onLoaded(AdInstanceBase adAdapter) {
        // Nothing happens unless both the adapter and its response item exist; the adapter is then
        // cast to NativeAdapter.
        if ((adAdapter != null ? adAdapter.getZoneResponseItem() : null) != null) {
            AdMediatorView.onNativeAdLoaded(this.view, (NativeAdapter) adAdapter);
        }
    }

    public void onLoadedPair(AdInstanceBase adAdapter, AdInstanceBase otherAdapter) {
        if (adAdapter.getZoneResponseItem() != null) {
            String network = adAdapter.getZoneResponseItem().network;
        }
        // The other adapter's item gives the tracker key under which this listener's cached entry
        // is recorded.
        if (otherAdapter != null) {
            LifecycleTracker.getInstance().track(LifecycleTracker.getInstance().keyFor(otherAdapter.getZoneResponseItem()), this.entry);
        }
    }
}
