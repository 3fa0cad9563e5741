package com.criteo.events;

import com.criteo.events.product.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.List;

public class ProductListViewEvent extends Event {
    private final List<Product> products;
    private Currency currency;

    public ProductListViewEvent(Collection<Product> products) {
        this.products = new ArrayList<>(products);
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    List<Product> getProducts() {
        return products;
    }

    Currency getCurrency() {
        return currency;
    }
}
