/*
 * Main-thread task that delivers an error code for a zone item to the listener currently bound to
 * a placement key, after following redirects. If no listener resolves, the error is dropped.
 * Unlike the loaded and consume tasks, it leaves the listener map untouched.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdMediatorBaseListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

public class ErrorDispatchTask implements Runnable {
    final InterstitialMediator mediator;
    final String key;
    final AdMediatorZoneResponseItem item;
    final int errorCode;

    public ErrorDispatchTask(InterstitialMediator InterstitialMediator, String placementKey, AdMediatorZoneResponseItem baseItem, int errorCode2) {
        this.mediator = InterstitialMediator;
        this.key = placementKey;
        this.item = baseItem;
        this.errorCode = errorCode2;
    }

    @Override
    public void run() {
        AdMediatorBaseListener listener = InterstitialMediator.findListener(this.mediator, this.key);
        if (listener != null) {
            listener.onError(this.item, this.errorCode);
        }
    }
}
