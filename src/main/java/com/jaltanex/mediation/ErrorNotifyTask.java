/*
 * Reports a failed load with its numeric code to the listener resolved from the placement key.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.listener.AdShowListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;

class ErrorNotifyTask implements Runnable {
    final MediatorManager owner;
    final String placement;
    final AdMediatorZoneResponseItem item;
    final int code;

    ErrorNotifyTask(MediatorManager mediatorManager, String placement, AdMediatorZoneResponseItem item, int code) {
        this.owner = mediatorManager;
        this.placement = placement;
        this.item = item;
        this.code = code;
    }

    public void run() {
        // Resolved when the task runs on the handler, not when it was posted, so a listener
        // removed in between gets no call.
        AdShowListener findListener = MediatorManager.findListener(this.owner, this.placement);
        if (findListener != null) {
            findListener.onFailed(this.item, this.code);
        }
    }
}
