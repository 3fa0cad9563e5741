/*
 * Delivers a closed-style event by calling onLoaded on whichever listener currently owns the
 * placement key.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

class ClosedNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final AdMediatorZoneResponseItem item;

    ClosedNotifyTask(MediatorManager mediatorManager, String placement, AdMediatorZoneResponseItem item) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.item = item;
    }

    public void run() {
        // findListener follows the alias chain, so a key handed over after a cache hit still
        // reaches its new owner; with no listener nothing happens.
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onLoaded(this.item);
        }
    }
}
