package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdShowListener;

/**
 * Reports a dismissed ad to the listener's onClicked, resolved through aliases at run time.
 */
class NoFillNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final VideoAdapterBase entry;

    NoFillNotifyTask(MediatorManager mediatorManager, String placement, VideoAdapterBase adapter) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.entry = adapter;
    }

    public void run() {
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onClicked(this.entry.zoneResponseItem);
        }
    }
}
