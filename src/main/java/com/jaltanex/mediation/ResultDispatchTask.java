/*
 * Main-thread task that hands a finished adapter and its expiry time to the listener for a
 * placement key; expiry 0 comes from the impression path and a stored time from the cache path.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.adapter.VideoAdapterBase;

public class ResultDispatchTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;
    final VideoAdapterBase loader;
    final long expiryTime;

    public ResultDispatchTask(InterstitialMediator InterstitialMediator, String placementKey, VideoAdapterBase baseAdapter, long expiry) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
        this.loader = baseAdapter;
        this.expiryTime = expiry;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            listener.onRequestFinished(this.loader, this.expiryTime);
        } else {
            // With no listener left to own the adapter, its singleton key is freed so other
            // requests can reserve it.
            this.mediator.releaseKey(this.loader);
        }
    }
}
