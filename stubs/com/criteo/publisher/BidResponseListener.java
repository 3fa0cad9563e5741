/* Stand-in for the Criteo Publisher SDK (not served here): receives the answer to Criteo.loadBid. */
package com.criteo.publisher;

public interface BidResponseListener {
    void onResponse(Bid bid);
}
