/*
 * Restarts loading of one interstitial after a delay, then detaches from the event bus the
 * observer that scheduled it, on both branches.
 */
package com.jaltanex.mediation;

public class RetryTask implements Runnable {

    public final ZoneObserver observer;

    public RetryTask(ZoneObserver observer) {
        this.observer = observer;
    }

    @Override
    public void run() {
        // In state 4 no reload is started, but the observer is still removed and cleared.
        if (AdMediatorInterstitial.getState(observer.interstitial) == 4) {
            AdEventBus.getInstance().deleteObserver(AdMediatorInterstitial.getZoneObserver(observer.interstitial));
            AdMediatorInterstitial.setZoneObserver(observer.interstitial, null);
            return;
        }
        AdMediatorInterstitial.setState(observer.interstitial, 0);
        // Reloads with the flags captured when the observer was built.
        AdMediatorInterstitial.triggerStartLoad(observer.interstitial, observer.autoShow, observer.resetItems);
        AdEventBus.getInstance().deleteObserver(AdMediatorInterstitial.getZoneObserver(observer.interstitial));
        AdMediatorInterstitial.setZoneObserver(observer.interstitial, null);
    }
}
