/*
 * Main-thread task posted after an adapter loads an ad. It reports the adapter's zone item as
 * loaded to the interstitial behind the placement key's listener, after following redirects.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

public class LoadedDispatchTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;
    final VideoAdapterBase adapter;

    public LoadedDispatchTask(InterstitialMediator InterstitialMediator, String placementKey, VideoAdapterBase baseAdapter) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
        this.adapter = baseAdapter;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            AdMediatorZoneResponseItem zoneItem = this.adapter.zoneResponseItem;
            AdMediatorInterstitial.onAdLoaded(((AdMediatorInterstitial.InterstitialListener) listener).outer, zoneItem);
        }
        // Removed even when no listener resolved, so the key's entry is released after a single
        // loaded notice.
        InterstitialMediator.getListenerMap(this.mediator).remove(this.key);
    }
}
