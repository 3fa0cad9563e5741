/*
 * Base state for one network request slot: its index, attempt limit, cacheability, timeout and a
 * one-shot retry flag. By default, either a load or the first retriable error clears retryAllowed,
 * so at most one retry is granted.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.model.AdMediatorCachedAd;

public abstract class AdMediatorRequestHandler {

    public int index;
    public int maxAttempts;
    public boolean cacheable;

    public boolean ready;

    public long lastCheckTime = 0;

    public boolean retryAllowed = true;

    public int timeoutMs;

    public String networkName;

    public AdMediatorRequestHandler(int index, int maxAttempts, boolean cacheable, int timeoutMs, String networkName) {
        this.index = index;
        this.maxAttempts = maxAttempts;
        this.cacheable = cacheable;
        // A zero or negative timeout becomes 3000 ms.
        this.timeoutMs = timeoutMs <= 0 ? 3000 : timeoutMs;
        this.networkName = networkName;
    }


    /**
     * A successful load blocks any later retry, and the method returns 0.
     */
    public int onLoaded(String msg, AdMediatorCachedAd ad) {
        retryAllowed = false;
        return 0;
    }

    public int checkRetry(String errorCode) {

        // TIMEOUT and NO_FILL_MARKED never retry. Any other code returns 1 once and then 0; for
        // example NO_FILL gives 1, and a second NO_FILL gives 0.
        if (!errorCode.equals("TIMEOUT") && !errorCode.equals("NO_FILL_MARKED") && (retryAllowed)) {
            retryAllowed = false;
            return 1;
        }
        return 0;
    }


}
