package com.criteo.events;

import com.criteo.events.product.BasketProduct;

import java.util.Currency;

public class TransactionConfirmationEvent extends Event {
    private final String transactionId;
    private final BasketProduct basketProduct;
    private Currency currency;

    public TransactionConfirmationEvent(String transactionId, BasketProduct basketProduct) {
        this.transactionId = transactionId;
        this.basketProduct = basketProduct;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    String getTransactionId() {
        return transactionId;
    }

    BasketProduct getBasketProduct() {
        return basketProduct;
    }

    Currency getCurrency() {
        return currency;
    }
}
