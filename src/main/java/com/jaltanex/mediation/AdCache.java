/*
 * Keeps at most one ready video adapter per placement id, each with an absolute expiry time, in a
 * process-wide singleton. store files an adapter under its item's placement id and detaches the
 * listener registered under the given placement key. take hands an entry back once at most, and
 * drops an entry that has passed its expiry without returning it. The map is concurrent, so store
 * and take may run on different threads.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.CachedAd;

import java.util.concurrent.ConcurrentHashMap;

public class AdCache {
    private static AdCache instance;
    private static final Object lock = new Object();
    private ConcurrentHashMap<String, CachedAd> entries = new ConcurrentHashMap<>();

    /**
     * Double-checked creation: the unsynchronised null test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing callers from each building one.
     */
    public static AdCache getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false without changing anything when the adapter, its item, a positive lifetime or
     * the adapter's own cache check is missing. On success it replaces any earlier entry for the
     * same placement id.
     */
    public boolean store(String placement, long expiresAt, VideoAdapterBase adapter) {
        if (adapter == null || adapter.zoneResponseItem == null || adapter.zoneResponseItem.lifetime <= 0 || !adapter.isSafeForCache()) {
            return false;
        }
        // Detaches the listener under the caller's key, so later callbacks for that key find no
        // listener until requestAd registers one again.
        MediatorManager.getInstance().removeListener(placement);

        adapter.zoneResponseItem.waterfallLog.isCached = true;
        adapter.zoneResponseItem.toString();

        ConcurrentHashMap<String, CachedAd> concurrentHashMap = this.entries;
        String placementId = adapter.zoneResponseItem.placementId;
        // A caller passing 0 or less gets an expiry from the item's lifetime, e.g. lifetime 5
        // gives now + 300000 ms.
        if (expiresAt <= 0) {
            expiresAt = computeExpiry(adapter.zoneResponseItem);
        }
        concurrentHashMap.put(placementId, new CachedAd(adapter.zoneResponseItem, placement, expiresAt, adapter));
        return true;
    }

    /**
     * Lifetime is in minutes: 2 gives now + 120000 ms. Lifetime zero or less falls back to 30, giving now + 1800000 ms.
     */
    public long computeExpiry(AdMediatorZoneResponseItem item) {
        long currentTimeMillis = System.currentTimeMillis();
        int lifetime = item.lifetime;
        if (lifetime <= 0) {
            lifetime = 30;
        }
        return currentTimeMillis + lifetime * 60L * 1000;
    }

    /**
     * Removes the entry before checking it, so an expired entry is discarded rather than left in
     * the map; null means missing or expired.
     */
    public CachedAd take(String str) {
        CachedAd cachedAd = this.entries.remove(str);
        if (cachedAd == null || cachedAd.expiresAt <= System.currentTimeMillis()) {
            return null;
        }
        return cachedAd;
    }
}
