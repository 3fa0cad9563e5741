/*
 * Runs the deferred load that ReadyObserver schedules once the mediator is ready. It resets the
 * state to 0, because startLoad ignores state 1, then reruns startLoad with the saved flags and
 * unregisters the observer; a destroyed instance is only unregistered.
 */
package com.jaltanex.mediation;

class ResetTask implements Runnable
{
    final ReadyObserver observer;

    ResetTask(final ReadyObserver observer) {
        this.observer = observer;
    }

@Override
    public void run() {
        if (this.observer.interstitial.state == 4) {
            AdEventBus.getInstance().deleteObserver(this.observer.interstitial.observer);
            this.observer.interstitial.observer = null;
            return;
        }
        this.observer.interstitial.state = 0;
        this.observer.interstitial.startLoad(this.observer.autoShow, this.observer.keepZone);
        AdEventBus.getInstance().deleteObserver(this.observer.interstitial.observer);
        this.observer.interstitial.observer = null;
    }
}
