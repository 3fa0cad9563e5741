package com.jaltanex.mediation.adapter;

import com.jaltanex.mediation.listener.ValueListener;

/**
 * An adapter that takes part in header bidding: it asks its network for a price before loading.
 */
public interface AdInstance {

    void bid(ValueListener listener);

    double getBiddingPrice();

    void sendWinNotice(double topBidPrice);

    void sendLossNotice(double topBidPrice, int reason);
}
