package com.jaltanex.mediation;

import org.json.JSONObject;

/**
 * A cached service answer. state is set on each read by AdRequestTask.getCacheEntry: -1 expired,
 * 0 in its last minute, 1 fresh.
 */
public class CacheEntry {
    private final JSONObject data;
    private final long expiresAt;
    private final AdRequestTask.ServiceType type;
    private final int maxAge;
    private int state;

    public CacheEntry(JSONObject data, long expiresAt, AdRequestTask.ServiceType type, int maxAge) {
        this.data = data;
        this.expiresAt = expiresAt;
        this.type = type;
        this.maxAge = maxAge;
    }

    public JSONObject getData() {
        return data;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public AdRequestTask.ServiceType getType() {
        return type;
    }

    /**
     * Seconds the server allowed the answer to be kept.
     */
    public int getMaxAge() {
        return maxAge;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
