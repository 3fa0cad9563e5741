/*
 * Main-thread task that tells the AdMediatorInterstitial behind a placement key's listener that a
 * zone item is available, following redirects first. Nothing happens if no listener resolves, and
 * the listener entry is kept for later callbacks.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

public class ItemDispatchTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;
    final AdMediatorZoneResponseItem item;

    public ItemDispatchTask(InterstitialMediator InterstitialMediator, String placementKey, AdMediatorZoneResponseItem baseItem) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
        this.item = baseItem;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            AdMediatorZoneResponseItem zoneItem = this.item;
            // The cast assumes the resolved listener is an InterstitialListener.
            AdMediatorInterstitial.notifyAvailable(((AdMediatorInterstitial.InterstitialListener) listener).outer, zoneItem);
        }
    }
}
