package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.listener.LoadCallback;

import java.util.TimerTask;

// Fails a pending view load with code 304 when the timer fires before the view is destroyed.
class TimeoutTask extends TimerTask {
    final AdMediatorView.TimeoutScheduler owner;
    TimeoutTask(AdMediatorView.TimeoutScheduler scheduler) { this.owner = scheduler; }

    @Override
    public void run() {
        // Does nothing when view status is 2 or no request is pending.
        if (owner.view.getViewStatus() != 2 && owner.view.pendingRequest != null) {
            // Set before the failure report on the next line, so that report can read 304.
            owner.view.errorCode = AdMediator.ERR_ZONE_TIMEOUT;
            owner.view.reportLoadFailure(null, null);
            owner.view.continueWaterfall((AdInstanceBase) null, (LoadCallback) null);
        }
    }
}
