/*
 * Main-thread task that reports an interstitial close. It resolves the listener for a placement
 * key, following redirects, and forwards the close to the AdMediatorInterstitial that owns it.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

public class CloseDispatchTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;
    final AdMediatorZoneResponseItem item;

    public CloseDispatchTask(InterstitialMediator InterstitialMediator, String placementKey, AdMediatorZoneResponseItem baseItem) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
        this.item = baseItem;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            // The cast assumes any listener reaching this path is an InterstitialListener.
            AdMediatorInterstitial.notifyClosed(((AdMediatorInterstitial.InterstitialListener) listener).outer);
        }
    }
}
