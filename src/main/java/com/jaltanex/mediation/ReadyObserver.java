package com.jaltanex.mediation;

import java.util.Observable;
import java.util.Observer;

/**
 * Restarts a deferred load when AdEventBus reports 1. arg is an Object[] whose first element
 * is an Integer; other values are ignored.
 */
class ReadyObserver implements Observer
{
    final AdMediatorInterstitial interstitial;
    final boolean autoShow;
    final boolean keepZone;

    ReadyObserver(final AdMediatorInterstitial interstitial, final boolean autoShow, final boolean keepZone) {
        this.interstitial = interstitial;
        this.autoShow = autoShow;
        this.keepZone = keepZone;
    }

@Override
    public void update(final Observable observable, final Object arg) {
        final int intValue = ((Integer)((Object[])arg)[0]).intValue();
        if (intValue == 1) {
            if (!this.interstitial.observing) {
                return;
            }
            // Clearing observing stops the ten-second timeout from also reporting a failure.
            this.interstitial.observing = false;
            this.interstitial.mainHandler.postDelayed((Runnable)new ResetTask(this), AdMediator.getInstance().getSessionTimeout());
        }
    }
}
