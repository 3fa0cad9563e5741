package com.criteo.events;

import com.criteo.events.product.BasketProduct;

public class BasketViewEvent extends Event {
    private final BasketProduct basketProduct;

    public BasketViewEvent(BasketProduct basketProduct) {
        this.basketProduct = basketProduct;
    }

    BasketProduct getBasketProduct() {
        return basketProduct;
    }
}
