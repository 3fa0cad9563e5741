package com.criteo.events;

import com.criteo.events.product.Product;

import java.util.Currency;

public class ProductViewEvent extends Event {
    private final Product product;
    private Currency currency;

    public ProductViewEvent(String productId, double price) {
        this.product = new Product(productId, price);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    Product getProduct() {
        return product;
    }

    Currency getCurrency() {
        return currency;
    }
}
