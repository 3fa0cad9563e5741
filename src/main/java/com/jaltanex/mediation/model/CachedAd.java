/*
 * Wraps a loaded ad object (a video or native adapter) with its network name and an expiry time.
 * isCacheable decides from the stored TTL and, for native ads, from the adapter's own cache check.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.adapter.NativeAdapter;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

public class CachedAd {

    public long expiresAt;
    private Object ad;
    private String network;
    public String placement;
    public String tag;
    private long ttlMinutes;

    /**
     * Stores lifetime directly as expiresAt, and tag goes into placement while the tag field stays
     * null. ttlMinutes stays 0, so isCacheable returns false for ads built this way.
     */
    public CachedAd(AdMediatorZoneResponseItem zoneResponseItem, String tag, long lifetime, VideoAdapterBase adContent) {

        this.ad = adContent;
        this.network = zoneResponseItem.network;
        this.expiresAt = lifetime;
        this.placement = tag;
    }

    public CachedAd(String network, long ttlMinutes, NativeAdapter adContent) {

        this.ad = adContent;
        this.ttlMinutes = ttlMinutes;
        this.network = network;

        // The 30-minute fallback reassigns only the parameter, after the field was set. For
        // example, ttlMinutes 0 gives expiresAt of now plus 1,800,000 ms, while isCacheable still
        // returns false.
        if (ttlMinutes <= 0) {
            ttlMinutes = 30;
        }

        // milliseconds: min * 60 * 1000
        this.expiresAt = System.currentTimeMillis() + (ttlMinutes * 1000 * 60);
    }

    public Object getAd() {
        return ad;
    }

    public String getNetwork() {
        return network;
    }

    /**
     * A native adapter must both have a positive TTL and pass its own isSafeForCache; any other ad
     * needs only the positive TTL.
     */
    public boolean isCacheable() {

        if (this.ad instanceof NativeAdapter) {
            return ttlMinutes > 0 && ((NativeAdapter) ad).isSafeForCache();
        }

        return ttlMinutes > 0;
    }

}
