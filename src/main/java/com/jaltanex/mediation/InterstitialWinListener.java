/*
 * Receives waterfall and bidding results for an interstitial and passes a waterfall winner on with
 * the placement and timeout it was created with.
 */
package com.jaltanex.mediation;

import com.jaltanex.mediation.adapter.AdInstanceBase;
import com.jaltanex.mediation.adapter.VideoAdapterBase;
import com.jaltanex.mediation.listener.LoadCallback;

class InterstitialWinListener implements LoadCallback {
    final AdMediatorInterstitial interstitial;
    final String placement;
    final long timeout;

    InterstitialWinListener(AdMediatorInterstitial adMediatorInterstitial, String placement, long timeout) {
        this.interstitial = adMediatorInterstitial;
        this.placement = placement;
        this.timeout = timeout;
    }

    /**
     * The adapter is cast to VideoAdapterBase, so a winner of any other kind throws
     * ClassCastException; a null adapter throws when the message is built.
     */
    public void onLoaded(AdInstanceBase adAdapter) {
        if (adAdapter != null) {
            adAdapter.getZoneResponseItem();
        }
        String message = "Bidding onWaterfallWins >>> " + adAdapter.getZoneResponseItem().network;
        AdMediatorInterstitial.onAdLoaded(this.interstitial, (VideoAdapterBase) adAdapter, this.placement, this.timeout);
    }

    /**
     * Only builds a log-style message; an exception from a null adapter or item is caught and
     * printed.
     */
    public void onLoadedPair(AdInstanceBase adAdapter, AdInstanceBase otherAdapter) {
        try {
            String message = "Bidding onBiddingWins >>> " + adAdapter.getZoneResponseItem().network;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
