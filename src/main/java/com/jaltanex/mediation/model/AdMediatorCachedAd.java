/*
 * Wraps a cached native or video adapter with a key and an expiry time. isValid decides whether
 * the entry may still be used.
 */
package com.jaltanex.mediation.model;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.adapter.NativeAdapter;

public class AdMediatorCachedAd {

    public String key;

    public long cacheMinutes;
    public long expiryTime;
    public String tag;

    public Object ad;

    public String placementKey;

    public AdMediatorCachedAd(String key, long cacheMinutes, NativeAdapter adapter) {
        this.ad = adapter;
        this.cacheMinutes = cacheMinutes;
        this.key = key;
        // The 30-minute default only affects expiryTime, because the field was already assigned
        // the raw value. A zero cacheMinutes therefore gives a 30-minute expiry but an invalid
        // entry; 5 minutes gives now plus 300000 ms.
        cacheMinutes = cacheMinutes <= 0 ? 30 : cacheMinutes;
        this.expiryTime = System.currentTimeMillis() + (cacheMinutes * 60 * 1000);
    }

    public Object getAd() {
        return ad;
    }

    public String getKey() {
        return key;
    }

    /**
     * Validity never checks expiryTime. Native ads also need isSafeForCache to return true, and
     * any other object only needs a positive cacheMinutes.
     */
    public boolean isValid() {

        if (ad instanceof NativeAdapter) {

            if (cacheMinutes <= 0) {
                return false;
            }

            NativeAdapter adapter = (NativeAdapter) ad;

            return adapter.isSafeForCache();
        } else {

            if (cacheMinutes <= 0) {
                return false;
            }

        }
        return true;
    }


    /**
     * The key is the item's network. cacheMinutes stays 0 here, so isValid returns false for
     * entries built this way.
     */
    public AdMediatorCachedAd(AdMediatorZoneResponseItem item, String placementId, long expiryTime, VideoAdapterBase adapter) {

        this.ad = adapter;
        this.key = item.network;
        this.expiryTime = expiryTime;
        this.placementKey = placementId;
    }
}
