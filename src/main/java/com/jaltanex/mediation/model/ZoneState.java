/*
 * Per-zone state: the name and TTL copied from a zone item, a ready flag, and synchronized Vectors
 * of network listeners and cached ads. update refreshes the name and TTL, and clear empties
 * everything.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.listener.NetworkListener;

import java.util.Vector;

public class ZoneState {

    private String zoneName;
    private long ttl;
    public boolean ready = false;
    public Vector<NetworkListener> listeners = new Vector<>();
    public Vector<CachedAd> cachedAds = new Vector<>();

    public ZoneState(AdMediatorZoneResponseItem item) {
        this.zoneName = item.placementName;
        // lifetime becomes the TTL. hasTtl is true only when it is positive, so the parsed default
        // of 30 gives true and 0 gives false.
        this.ttl = item.lifetime;
    }

    public void update(AdMediatorZoneResponseItem item) {
        this.zoneName = item.placementName;
        this.ttl = item.lifetime;
    }

    public String getZoneName() {
        return zoneName;
    }

    public boolean hasTtl() {
        return ttl > 0;
    }

    /**
     * Resets to an empty, not-ready state with TTL 0 and an empty name. hasTtl stays false until
     * update is called with a positive lifetime.
     */
    public void clear() {
        if (cachedAds != null && cachedAds.size() > 0)
            cachedAds.removeAllElements();

        if (listeners != null && listeners.size() > 0)
            listeners.removeAllElements();

        this.ready = false;
        this.ttl = 0;
        this.zoneName = "";
    }

}
