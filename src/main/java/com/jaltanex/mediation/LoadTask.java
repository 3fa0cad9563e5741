/*
 * Starts one adapter load on the handler thread after requestAd has reserved the adapter. It arms
 * the listener's deadline, hands the listener to the mediator watch thread, then calls the
 * adapter's load with a LoadCallback that routes results back through MediatorManager.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

import java.lang.ref.WeakReference;

class LoadTask implements Runnable {
    final MediatorManager owner;
    final AdMediatorZoneResponseItem item;
    final String placement;
    final AdShowListener listener;
    final VideoAdapterBase entry;
    final WeakReference reference;

    LoadTask(MediatorManager mediatorManager, AdMediatorZoneResponseItem item, String placement, AdShowListener adShowListener, VideoAdapterBase adapter, WeakReference weakReference) {
        this.owner = mediatorManager;
        this.item = item;
        this.placement = placement;
        this.listener = adShowListener;
        this.entry = adapter;
        this.reference = weakReference;
    }

    public void run() {
        // A network whose launcher reports a launch error fails at once with code 1, and the
        // listener is never armed or watched.
        if (AdapterManager.getInstance().loadLauncher(this.item.network).hasLaunchError) {
            MediatorManager mediatorManager = this.owner;
            AdMediatorZoneResponseItem failedItem = this.item;
            String listenerKey = this.placement;
            MediatorManager.dispatchFailed(mediatorManager, failedItem, listenerKey, 1);
            return;
        }
        // Locks on the same list the watch thread waits on, so adding and notifying cannot
        // interleave with its scan.
        synchronized (MediatorManager.pendingListeners) {
            if (this.listener != null) {
                this.listener.getClass();
                // Deadline is absolute: a timeoutMs of 15000 set at time T makes the watch thread
                // fail the load with code 7 once the clock passes T + 15000.
                this.listener.elapsed = System.currentTimeMillis() + this.listener.timeoutMs;
            }
            MediatorManager.pendingListeners.add(this.listener);
            // Wakes the watch thread, which otherwise may be blocked in an untimed wait on an
            // empty list.
            MediatorManager.pendingListeners.notify();
        }
        AdMediatorZoneResponseItem responseItem = this.item;
        String zoneId = responseItem.zoneId;
        String network = responseItem.network;
        String type = responseItem.type;
        String placementName = responseItem.placementName;
        String.valueOf(responseItem.ecpm);
        // The LoadCallback keeps a reference to this task so its callbacks can read the owner,
        // item and placement key.
        this.entry.load(this.item, this.reference, new LoadCallback(this));
    }
}
