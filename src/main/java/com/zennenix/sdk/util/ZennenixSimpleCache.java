package com.zennenix.sdk.util;

import android.util.LruCache;

/**
 * A process-wide in-memory cache of SDK objects by key.
 */
public class ZennenixSimpleCache {
    private static final int MAX_ENTRIES = 100;
    private static ZennenixSimpleCache instance;

    private final LruCache<String, Object> lru = new LruCache<>(MAX_ENTRIES);

    private ZennenixSimpleCache() {
    }

    public static synchronized ZennenixSimpleCache getInstance() {
        if (instance == null) {
            instance = new ZennenixSimpleCache();
        }
        return instance;
    }

    public LruCache<String, Object> getLru() {
        return lru;
    }
}
