package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdShowListener;

/**
 * Reports an ad that failed to show to the listener's onStart, resolved through aliases at run
 * time.
 */
class ExpiredNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;

    ExpiredNotifyTask(MediatorManager mediatorManager, String placement) {
        this.owner = mediatorManager;
        this.placement = placement;
    }

    public void run() {
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onStart();
        }
    }
}
