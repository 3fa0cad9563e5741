/*
 * Base class holding per-network request settings plus an available flag that onResult and onRetry
 * consume.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.model.CachedAd;

public abstract class NetworkListener {

    public int priority;
    public int maxRequests;
    public boolean enabled;
    public int timeoutMs;
    public String name;
    public boolean available = true;
    public boolean loaded;
    public long lastShownAt = 0;

    public NetworkListener(int priority, int maxRequests, boolean enabled, int timeoutMs, String name) {

        this.priority = priority;
        this.maxRequests = maxRequests;
        this.enabled = enabled;
        // Non-positive timeouts fall back to 3000; for example, 0 and -5 both become 3000.
        this.timeoutMs = timeoutMs <= 0 ? 3000 : timeoutMs;
        this.name = name;
    }

    public int onResult(final String priceLabel, CachedAd adContent) {
        available = false;
        return 0;
    }

    /**
     * TIMEOUT and NO_FILL_MARKED return 0 without touching available. Any other reason returns 1
     * once while available is true and clears it, so a repeat call returns 0. A null reason throws
     * NullPointerException from the string switch.
     */
    public int onRetry (String reason){

        switch (reason) {

            case "TIMEOUT":

            case "NO_FILL_MARKED":

                return 0;
        }

        if (available){
            available = false;
            return 1;
        }

        return 0;
    }
}
