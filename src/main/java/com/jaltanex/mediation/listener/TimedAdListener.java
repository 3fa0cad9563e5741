/*
 * Tracks one ad load attempt: the zone item, the placement, a timeout and the AdInstance to report
 * on. onLoadFinished and onError both clear active. An ERROR_REQUEST_TIMEOUT error also flags the
 * zone's waterfall log, reports through AdManager and dispatches event 13 with the zone.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.AdEventDispatcher;
import com.jaltanex.mediation.AdManager;
import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

/**
 * tracks a single ad load attempt with a timeout
 */
public abstract class TimedAdListener {

    public boolean active = true;
    public long timeoutMs;
    public AdMediatorZoneResponseItem item;
    public String placementId;
    public long startTime;
    public AdInstance callback;

    protected TimedAdListener(AdMediatorZoneResponseItem item, long timeoutMs, String placementId) {
        // Non-positive timeouts default to 1000; for example, 0 becomes 1000.
        this.timeoutMs = timeoutMs <= 0 ? 1000 : timeoutMs;
        this.item = item;
        this.placementId = placementId;
    }

    public void onLoadFinished(AdInstance callback) {
        active = false;
    }

    public void onError(final AdMediatorZoneResponseItem zone, final String callback) {

        active = false;

        // The error string must match exactly, and a null one throws here after active has already
        // been cleared. The report below uses the callback field, not this string parameter of the
        // same name.
        if (callback.equals("ERROR_REQUEST_TIMEOUT")) {

            zone.waterfallLog.isTimeout = true;

            AdManager.getInstance().reportResult(this.callback, 0, 2);

            AdEventDispatcher.getInstance().dispatch(13, zone);
        }

    }

}
