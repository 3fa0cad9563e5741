package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdShowListener;

/**
 * Reports a failed load (code 5) to the listener, then drops the listener, as the request is over.
 */
class BidWinNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final VideoAdapterBase entry;

    BidWinNotifyTask(MediatorManager mediatorManager, String placement, VideoAdapterBase adapter) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.entry = adapter;
    }

    public void run() {
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onFailed(this.entry.zoneResponseItem, 5);
        }
        this.owner.listeners.remove(this.placement);
    }
}
