/*
 * Delivers a loaded or cached ad to the listener that owns the placement key, with the cache
 * expiry as the timeout, or 0 for a fresh load.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdShowListener;

class WinNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final VideoAdapterBase entry;
    final long timeout;

    WinNotifyTask(MediatorManager mediatorManager, String placement, VideoAdapterBase adapter, long timeout) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.entry = adapter;
        this.timeout = timeout;
    }

    public void run() {
        // Resolved at run time through the alias chain, so a cached ad reaches the listener that
        // took it.
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onPlayed(this.entry, this.timeout);
        } else {
            // With no listener left, the adapter's singleton key is released so that network can
            // be requested again.
            this.owner.releaseSingleton(this.entry);
        }
    }
}
