package net.torrerio.sdk;

/**
 * What an offer-status report is about: the result of a purchase, or the user's choice in a
 * promotion dialog.
 */
public enum OfferStatusType {
    PURCHASERESULT(1),
    DIALOGCHOICE(2);

    private final int value;

    OfferStatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
