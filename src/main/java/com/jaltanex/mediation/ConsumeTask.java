/*
 * Main-thread task run when an adapter reports it is ready. It marks the waiting interstitial
 * consumed and, if that interstitial is still on the same placement, either reloads it or reports
 * it loaded. The listener entry for the key is removed afterwards, whether or not a listener was
 * found.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;

public class ConsumeTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;

    public ConsumeTask(InterstitialMediator InterstitialMediator, String placementKey) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            AdMediatorInterstitial.InterstitialListener listener2 = (AdMediatorInterstitial.InterstitialListener) listener;
            String str = listener2.zoneItem.network;
            AdMediatorInterstitial.markConsumed(listener2.outer);
            AdMediatorInterstitial.getState(listener2.outer);
            String.valueOf(AdMediatorInterstitial.getFallbackMode(listener2.outer));
            // Acts only while the interstitial's state is 2, 3 or 4 and its current item has this
            // listener's placement id, so a response for a placement it has moved past is ignored.
            if ((AdMediatorInterstitial.getState(listener2.outer) == 2 || AdMediatorInterstitial.getState(listener2.outer) == 3 || AdMediatorInterstitial.getState(listener2.outer) == 4) && AdMediatorInterstitial.getCurrentItem(listener2.outer) != null && AdMediatorInterstitial.getCurrentItem(listener2.outer).placementId.equals(listener2.zoneItem.placementId)) {
                // Fallback mode 1 is cleared and the placement kept pending for a forced reload;
                // any other mode clears pending and reports the item loaded.
                if (AdMediatorInterstitial.getFallbackMode(listener2.outer) == 1) {
                    AdMediatorInterstitial.setFallbackMode(listener2.outer, 0);
                    AdMediatorInterstitial.setPendingPlacementId(listener2.outer, AdMediatorInterstitial.getCurrentItem(listener2.outer).placementId);
                    AdMediatorInterstitial.reload(listener2.outer, true, true);
                } else {
                    AdMediatorInterstitial.setPendingPlacementId(listener2.outer, "");
                    AdMediatorInterstitial.onAdLoaded(listener2.outer, listener2.zoneItem);
                }
            }
        }
        // Runs even when no listener resolved, so the key's entry never outlives this task.
        InterstitialMediator.getListenerMap(this.mediator).remove(this.key);
    }
}
