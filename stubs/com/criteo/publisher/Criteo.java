/* Stand-in for the Criteo Publisher SDK (not served here): the Builder keeps the publisher id and ad units
   and init() makes the instance; loadBid() answers every request on the main Looper with a Bid of price 0
   (no network bids here). Nothing is contacted. */
package com.criteo.publisher;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.criteo.publisher.model.AdUnit;

import java.util.ArrayList;
import java.util.List;

public class Criteo {
    private static Criteo instance;

    private final String publisherId;
    private final List<AdUnit> adUnits;
    private final boolean usPrivacyOptOut;

    private Criteo(Builder builder) {
        this.publisherId = builder.publisherId;
        this.adUnits = builder.adUnits;
        this.usPrivacyOptOut = builder.usPrivacyOptOut;
    }

    public static Criteo getInstance() {
        return instance;
    }

    public static String getVersion() {
        return "stand-in";
    }

    public void loadBid(final AdUnit adUnit, final BidResponseListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(new Bid(adUnit, 0.0));
            }
        });
    }

    public static class Builder {
        private final String publisherId;
        private List<AdUnit> adUnits = new ArrayList<>();
        private boolean usPrivacyOptOut;

        public Builder(Application application, String publisherId) {
            this.publisherId = publisherId;
        }

        public Builder usPrivacyOptOut(boolean optOut) {
            this.usPrivacyOptOut = optOut;
            return this;
        }

        public Builder adUnits(List<AdUnit> adUnits) {
            this.adUnits = adUnits;
            return this;
        }

        public Criteo init() throws CriteoInitException {
            if (publisherId == null || publisherId.isEmpty()) {
                throw new CriteoInitException("Criteo publisher id is missing");
            }
            instance = new Criteo(this);
            return instance;
        }
    }
}
