/* Stand-in for the Criteo Publisher SDK (not served here): loadAd() (with or without a bid) delivers a
   native ad to the listener on the main Looper; no network. */
package com.criteo.publisher.advancednative;

import android.os.Handler;
import android.os.Looper;

import com.criteo.publisher.Bid;
import com.criteo.publisher.model.NativeAdUnit;

public class CriteoNativeLoader {
    private final NativeAdUnit adUnit;
    private final CriteoNativeAdListener listener;
    private final CriteoNativeRenderer renderer;

    public CriteoNativeLoader(NativeAdUnit adUnit, CriteoNativeAdListener listener, CriteoNativeRenderer renderer) {
        this.adUnit = adUnit;
        this.listener = listener;
        this.renderer = renderer;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdReceived(new CriteoNativeAd(listener, renderer));
            }
        });
    }

    public void loadAd(Bid bid) {
        loadAd();
    }
}
