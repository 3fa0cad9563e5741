/*
 * Adapter state listener for one LoadTask that turns each adapter callback into a MediatorManager
 * dispatch for the task's placement key. The dispatch chosen does not follow the callback name:
 * onShow maps to dispatchBidWin, onClick to dispatchLoaded, onClose to dispatchExpired, onReward
 * to dispatchNoFill, onFail to dispatchWaterfallWin and onExpire to dispatchClosed.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.AdStateListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

class LoadCallback implements AdStateListener {
    final LoadTask task;

    LoadCallback(LoadTask loadTask) {
        this.task = loadTask;
    }

    /**
     * Goes to dispatchBidWin, which updates counters, releases the singleton key, logs event 5 and
     * posts a BidWinNotifyTask.
     */
    public void onShow(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        String placement = this.task.placement;
        MediatorManager.dispatchBidWin(interstitialManager, adapter, placement);
    }

    /**
     * Passes the task's stored item, not the adapter's, so the listener sees the item the load was
     * started with.
     */
    public void onClick(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        AdMediatorZoneResponseItem item = this.task.item;
        String placement = this.task.placement;
        MediatorManager.dispatchLoaded(interstitialManager, item, placement);
    }

    /**
     * Releases the singleton key and posts an ExpiredNotifyTask, which carries only the placement
     * key.
     */
    public void onClose(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        String placement = this.task.placement;
        MediatorManager.dispatchExpired(interstitialManager, adapter, placement);
    }

    /**
     * Releases the singleton key and posts a NoFillNotifyTask.
     */
    public void onReward(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        String placement = this.task.placement;
        MediatorManager.dispatchNoFill(interstitialManager, adapter, placement);
    }

    /**
     * The one path that keeps the singleton key held: it logs event 3, resets the zone counter and
     * posts a WinNotifyTask with timeout 0.
     */
    public void onFail(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        String placement = this.task.placement;
        MediatorManager.dispatchWaterfallWin(interstitialManager, adapter, placement);
    }

    /**
     * Uses the task's item, like onClick, and posts a ClosedNotifyTask that calls onLoaded on the
     * listener.
     */
    public void onExpire(VideoAdapterBase adapter) {
        MediatorManager interstitialManager = this.task.owner;
        AdMediatorZoneResponseItem item = this.task.item;
        String placement = this.task.placement;
        MediatorManager.dispatchClosed(interstitialManager, item, placement);
    }
}
