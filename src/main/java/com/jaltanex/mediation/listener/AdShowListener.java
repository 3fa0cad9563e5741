/*
 * Holds the state of one ad show for subclasses to build on: the zone item, placement id, ad type,
 * start time, a safety timeout and three flags. The empty hooks are for subclasses to override.
 * Only onFailed and onPlayed change state: both clear active, and onFailed also sets either closed
 * or stopped depending on the code.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

/**
 * tracks ad show callbacks and timings
 */
public abstract class AdShowListener {

    public boolean closed;
    public boolean stopped;
    public long startedAt;
    public long elapsed;
    public boolean active = true;
    public long timeoutMs;
    public String placementId;
    public String adType;
    public AdMediatorZoneResponseItem item;

    protected AdShowListener(AdMediatorZoneResponseItem item, long safetyTimeoutMs, String placementId, String adType, long startedAt) {
        // Timeouts below 10 fall back to 5000; for example, 3 becomes 5000 while 10 and 8000 are
        // kept as given.
        this.timeoutMs = safetyTimeoutMs < 10 ? 5000 : safetyTimeoutMs;
        this.startedAt = startedAt;
        this.item = item;
        this.placementId = placementId;
        this.adType = adType;
    }

    public void onStart() {

    }

    public void onLoaded(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {

    }

    public void onClosed(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {

    }

    /**
     * The flags change only in this base method, so an override that skips super leaves active,
     * closed and stopped untouched.
     */
    public void onFailed(final AdMediatorZoneResponseItem adMediatorZoneResponseItem, int code) {

        // code 7 only marks the show as closed, any other code stops it
        if (code != 7) {
            active = false;
            stopped = true;
        } else {
            closed = true;
        }
    }

    /**
     * Only active changes, so a played ad still reports closed and stopped as false.
     */
    public void onPlayed(final VideoAdapterBase adapterBase, long millis) {
        active = false;
    }

    public void onClicked(final AdMediatorZoneResponseItem adMediatorZoneResponseItem) {

    }

}
