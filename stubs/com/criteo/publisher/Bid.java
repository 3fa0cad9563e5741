/* Stand-in for the Criteo Publisher SDK (not served here): a bid for an ad unit with its price. */
package com.criteo.publisher;

import com.criteo.publisher.model.AdUnit;

public class Bid {
    private final AdUnit adUnit;
    private final double price;

    Bid(AdUnit adUnit, double price) {
        this.adUnit = adUnit;
        this.price = price;
    }

    public double getPrice() {
        return price;
    }
}
