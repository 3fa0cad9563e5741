/*
 * Timer task that fails an interstitial load with a zone timeout if it is still waiting when the
 * timer fires.
 */
package com.jaltanex.mediation;

import java.util.TimerTask;

class InterstitialTimeoutTask extends TimerTask {
    final AdMediatorInterstitial.TimeoutScheduler owner;

    InterstitialTimeoutTask(AdMediatorInterstitial.TimeoutScheduler scheduler) {
        this.owner = scheduler;
    }

    public void run() {
        AdMediatorInterstitial adMediatorInterstitial = this.owner.interstitial;
        // Only state 1 triggers the failure, so a load that finished or was never started in that
        // state is left alone; a missing main handler also skips it.
        if (adMediatorInterstitial != null && adMediatorInterstitial.state == 1 && this.owner.interstitial.mainHandler != null) {
            AdMediatorInterstitial.notifyLoadFailed(this.owner.interstitial, 161, AdMediator.ERR_ZONE_TIMEOUT);
        }
    }
}
