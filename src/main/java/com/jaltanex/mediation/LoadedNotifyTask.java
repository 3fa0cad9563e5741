package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

/**
 * Reports a completed (rewarded) ad to the listener's onClosed, resolved through aliases at run
 * time.
 */
class LoadedNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final AdMediatorZoneResponseItem item;

    LoadedNotifyTask(MediatorManager mediatorManager, String placement, AdMediatorZoneResponseItem item) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.item = item;
    }

    public void run() {
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onClosed(this.item);
        }
    }
}
