/*
 * Holds per-request state for one zone item: a timeout, a fetch time, an expiry deadline, and
 * enabled, failed and skipped flags. Subclasses can change the default handling by overriding the
 * callbacks.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

public abstract class AdMediatorBaseListener {

    public boolean enabled = true;

    public long timeoutMs;
    public long fetchTime;

    public long expiryTime;

    public boolean failed;
    public boolean skipped;
    public String placementId, placementType;
    public AdMediatorZoneResponseItem zoneItem;


    public AdMediatorBaseListener(AdMediatorZoneResponseItem item, long timeoutMs, String placementId, String placementType, long fetchTime) {
        // Any timeout below 10 ms, including zero or negative, becomes 5000 ms; for example 3
        // becomes 5000, while 10 is kept.
        if (timeoutMs < 10) {
            timeoutMs = 5000;
        }
        this.timeoutMs = timeoutMs;
        this.fetchTime = fetchTime;
        this.zoneItem = item;
        this.placementId = placementId;
        this.placementType = placementType;
    }

    /**
     * The deadline is measured from the moment of the call, so it must be called again whenever
     * the wait restarts; with timeoutMs 5000 it is now plus 5000.
     */
    public void resetExpiry() {
        this.expiryTime = System.currentTimeMillis() + timeoutMs;
    }


    /**
     * By default a finished request only disables the listener; the adapter and duration are
     * ignored.
     */
    public void onRequestFinished(VideoAdapterBase adapter, long duration) {
        enabled = false;
    }

    /**
     * The item argument is not used. A skip only sets skipped and leaves enabled as it was, while
     * any other code disables the listener and marks it failed.
     */
    public void onError(AdMediatorZoneResponseItem item, int errorCode) {

        // error code 7 marks a skipped network
        if (errorCode != 7) {
            enabled = false;
            failed = true;
        } else {
            skipped = true;
        }
    }


}
