package com.jaltanex.mediation;

import android.os.Handler;
import android.os.Looper;

import com.jaltanex.mediation.adapter.AdInstance;
import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.LoadCallback;
import com.jaltanex.mediation.listener.ValueListener;
import com.jaltanex.mediation.model.AdMediatorZoneResponseItem;
import com.jaltanex.mediation.model.AdZoneResponse;

import java.util.ArrayList;

/**
 * Waterfall and bidding core of a placement. Beside the waterfall the subclass walks, the zone's
 * bid items hold an auction that ends after the config's bid timeout. A bid winner raises the
 * ecpm the waterfall must beat and is loaded through loadAd; a waterfall fill that arrives during
 * the auction waits for its end and goes to the higher price.
 */
abstract class AdMediatorBase {
    AdZoneResponse zoneResponse;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<AdInstanceBase> bidders = new ArrayList<>();
    private AdInstanceBase bidWinner;
    private boolean bidding;
    private boolean waterfallEnded;
    private VideoAdapterBase pendingFill;
    private LoadCallback pendingCallback;
    private int auction;

    /**
     * Forgets the previous load's auction.
     */
    void resetState() {
        auction++;
        bidders.clear();
        bidWinner = null;
        bidding = false;
        waterfallEnded = false;
        pendingFill = null;
        pendingCallback = null;
    }

    /**
     * Asks the bidders of the zone's bid items for their prices.
     */
    void startLoading(String instanceId) {
        if (zoneResponse == null || zoneResponse.bidItems == null || zoneResponse.bidItems.isEmpty()) {
            return;
        }
        for (AdMediatorZoneResponseItem item : zoneResponse.bidItems) {
            item.extra = instanceId;
            VideoAdapterBase adapter = AdapterManager.getInstance().createVideoAdapter(item, false, true);
            if (adapter == null) {
                continue;
            }
            bidders.add(adapter);
            ((AdInstance) adapter).bid(new ValueListener() {
                @Override
                public void onValue(double value) {
                }

                @Override
                public void onMessage(String message) {
                }
            });
        }
        if (bidders.isEmpty()) {
            return;
        }
        bidding = true;
        final int thisAuction = auction;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (thisAuction == auction) {
                    endAuction();
                }
            }
        }, AdMediator.getInstance().getConfig().getBidTimeout());
    }

    private void endAuction() {
        bidding = false;
        double top = 0;
        for (AdInstanceBase bidder : bidders) {
            double price = ((AdInstance) bidder).getBiddingPrice();
            if (price > top) {
                top = price;
                bidWinner = bidder;
            }
        }
        for (AdInstanceBase bidder : bidders) {
            if (bidder != bidWinner) {
                AdManager.getInstance().reportResult((AdInstance) bidder, top, 1);
            }
        }
        if (pendingFill != null) {
            VideoAdapterBase fill = pendingFill;
            LoadCallback callback = pendingCallback;
            pendingFill = null;
            pendingCallback = null;
            if (bidWinner != null && top > fill.zoneResponseItem.ecpm) {
                callback.onLoadedPair(bidWinner, fill);
                loadAd(bidWinner, fill);
            } else {
                bidWinner = null;
                callback.onLoaded(fill);
            }
        } else if (bidWinner != null) {
            loadAd(bidWinner, null);
        } else if (waterfallEnded) {
            onShowFailed();
        }
    }

    /**
     * The ecpm the auction's winner offers; waterfall items below it are skipped.
     */
    double getCurrentEcpm() {
        return bidWinner != null ? ((AdInstance) bidWinner).getBiddingPrice() : 0;
    }

    /**
     * True once a bid winner is being loaded; waterfall fills are then only cached.
     */
    boolean isBidMode() {
        return bidWinner != null;
    }

    /**
     * Hands the waterfall's fill to the callback, after the auction if one runs.
     */
    void loadWithListener(VideoAdapterBase fill, LoadCallback callback) {
        if (bidding) {
            pendingFill = fill;
            pendingCallback = callback;
        } else {
            callback.onLoaded(fill);
        }
    }

    /**
     * A result of the waterfall: a loaded adapter goes to the callback; none is handled as the
     * waterfall's end.
     */
    void handleResult(AdInstanceBase adapter, LoadCallback callback) {
        if (adapter != null && callback != null) {
            callback.onLoaded(adapter);
        } else {
            requestNext(adapter, callback);
        }
    }

    /**
     * The waterfall is over without a fill: the load fails unless the auction still runs or its
     * winner is loading.
     */
    void requestNext(AdInstanceBase adapter, LoadCallback callback) {
        if (bidding) {
            waterfallEnded = true;
        } else if (bidWinner == null) {
            onShowFailed();
        }
    }

    /**
     * Reports that nothing could be loaded.
     */
    abstract void onShowFailed();

    abstract void loadAd(AdInstanceBase adInstanceBase, AdInstanceBase adInstanceBase2);
}
