/*
 * Holds loaded video adapters keyed by placement id so a later request can reuse them instead of
 * loading again. cacheResponse stores an adapter with an absolute millisecond expiry. takeResponse
 * removes the entry on every lookup and returns it only while unexpired, so each cached ad is
 * handed out at most once.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.model.AdMediatorCachedAd;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

import java.util.concurrent.ConcurrentHashMap;

public class AdResponseCache {
    public static AdResponseCache instance;
    public static final Object instanceLock = new Object();
    public ConcurrentHashMap<String, AdMediatorCachedAd> cacheMap = new ConcurrentHashMap<>();

    public static AdResponseCache getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AdResponseCache();
                }
            }
        }
        return instance;
    }

    public boolean cacheResponse(String placementKey, long expiryTime, VideoAdapterBase adapter) {
        if (adapter != null) {
            // Only adapters with a zone item, a positive lifetime and isSafeForCache() are stored;
            // otherwise false tells the caller nothing was cached.
            if (!(adapter.zoneResponseItem == null || adapter.zoneResponseItem.lifetime <= 0 || !adapter.isSafeForCache())) {
                // The storing request's listener is dropped here; InterstitialMediator.requestAd
                // later redirects this placement key to whichever request takes the ad.
                InterstitialMediator.getInstance().removeListener(placementKey);
                adapter.zoneResponseItem.waterfallLog.fromCache = true;
                adapter.zoneResponseItem.toString();
                // a non-positive expiry time falls back to the item's lifetime
                this.cacheMap.put(adapter.zoneResponseItem.placementId, new AdMediatorCachedAd(adapter.zoneResponseItem, placementKey, expiryTime <= 0L ? computeExpiry(adapter.zoneResponseItem) : expiryTime, adapter));
                return true;
            }
        }
        return false;
    }

    public long computeExpiry(AdMediatorZoneResponseItem zoneResponseItem) {
        long time = System.currentTimeMillis();
        int i = zoneResponseItem.lifetime;
        if (i <= 0) {
            i = 30;
        }
        // Lifetime is in minutes: 2 adds 2*60*1000 = 120000 to the current millisecond clock. A
        // lifetime of 0 uses 30, which adds 1800000.
        return time + ((long) i) * 60L * 1000L;
    }

    public AdMediatorCachedAd takeResponse(String placementId) {
        // Removal comes before the expiry check, so an expired entry is discarded rather than left
        // in the map.
        AdMediatorCachedAd cachedAd = this.cacheMap.remove(placementId);
        if (cachedAd == null || cachedAd.expiryTime <= System.currentTimeMillis()) {
            return null;
        }
        return cachedAd;
    }
}
