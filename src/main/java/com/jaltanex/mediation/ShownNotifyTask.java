/*
 * Posted to tell the interstitial's listener which network's ad was shown.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

class ShownNotifyTask implements Runnable {
    final AdMediatorInterstitial interstitial;
    final AdMediatorZoneResponseItem item;

    ShownNotifyTask(AdMediatorInterstitial adMediatorInterstitial, AdMediatorZoneResponseItem item) {
        this.interstitial = adMediatorInterstitial;
        this.item = item;
    }

    public void run() {
        // The listener is read when the task runs, so one cleared in the meantime gets no call.
        if (this.interstitial.adListener != null) {
            this.interstitial.adListener.onShown(this.item.network);
        }
    }
}
