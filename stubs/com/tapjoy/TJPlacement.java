/* Stand-in for the Tapjoy SDK (not served here): a placement whose requestContent() succeeds and reports
   the content ready through its listener on the main Looper. No network. */
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TJPlacement {

    private final String name;
    private final TJPlacementListener listener;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.name = placementName;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    public void requestContent() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                listener.onRequestSuccess(TJPlacement.this);
                listener.onContentReady(TJPlacement.this);
            }
        });
    }
}
