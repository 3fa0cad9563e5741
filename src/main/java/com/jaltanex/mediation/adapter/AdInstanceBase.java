package com.jaltanex.mediation.adapter;

import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

/**
 * Root of every network ad adapter: it holds the zone item the adapter serves.
 */
public abstract class AdInstanceBase {

    public AdMediatorZoneResponseItem zoneResponseItem;

    public AdMediatorZoneResponseItem getZoneResponseItem() {
        return zoneResponseItem;
    }

    /**
     * Whether a loaded but unshown ad may be kept for a later request; adapters whose SDK keeps
     * one global ad state say no.
     */
    public boolean isSafeForCache() {
        return true;
    }
}
