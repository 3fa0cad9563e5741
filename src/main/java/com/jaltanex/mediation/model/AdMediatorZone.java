/*
 * Runtime state for one placement zone: a name, an expiry taken from the item's lifetime, a
 * filling flag, and vectors of request handlers and cached ads. It is built from a zone item,
 * refreshed by updateFrom and cleared by reset.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.listener.AdMediatorRequestHandler;

import java.util.Vector;

public class AdMediatorZone {

    public long expiry;
    public String name;
    public boolean filling = false;

    public Vector<AdMediatorRequestHandler> listeners = new Vector<>();

    public Vector<AdMediatorCachedAd> cachedAds = new Vector<>();

    public AdMediatorZone(AdMediatorZoneResponseItem item) {
        this.name = item.placementName;
        this.expiry = item.lifetime;

    }

    /**
     * Only the name and expiry are refreshed; the handlers, cached ads and filling flag are kept.
     */
    public void updateFrom(AdMediatorZoneResponseItem zone) {
        this.name = zone.placementName;
        this.expiry = zone.lifetime;
    }

    public String getName() {
        return name;
    }

    /**
     * A zero or negative lifetime counts as having no expiry.
     */
    public boolean hasExpiry() {
        return expiry > 0;
    }

    /**
     * The vectors are emptied in place rather than replaced, so other holders of them see them
     * empty. Afterwards hasExpiry is false and the name is empty rather than null.
     */
    public void reset() {
        if (cachedAds != null && cachedAds.size() > 0) {
            cachedAds.removeAllElements();
        }

        if (listeners != null && listeners.size() > 0) {
            listeners.removeAllElements();
        }

        this.filling = false;
        expiry = 0;
        name = "";
    }

}
