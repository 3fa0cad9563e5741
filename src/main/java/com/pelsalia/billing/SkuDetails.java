package com.pelsalia.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store listing of one product as reported by the billing service. Two instances are equal when
 * they have the same item type and the same JSON, so a set keeps one copy of an unchanged listing.
 */
public class SkuDetails {
    private final String itemType;
    private final String json;
    private final String sku;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        sku = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        priceAmountMicros = o.optLong("price_amount_micros");
        priceCurrencyCode = o.optString("price_currency_code");
        title = o.optString("title");
        description = o.optString("description");
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
    public String getType() { return type; }
    /** Formatted price for display, e.g. "€4,99". */
    public String getPrice() { return price; }
    /** Price in millionths of the currency unit: 4.99 is 4990000. */
    public long getPriceAmountMicros() { return priceAmountMicros; }
    /** ISO 4217 currency code, e.g. "EUR". */
    public String getPriceCurrencyCode() { return priceCurrencyCode; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getOriginalJson() { return json; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SkuDetails)) return false;
        SkuDetails that = (SkuDetails) other;
        return equalStrings(itemType, that.itemType) && equalStrings(json, that.json);
    }

    @Override
    public int hashCode() {
        return 31 * (itemType == null ? 0 : itemType.hashCode()) + (json == null ? 0 : json.hashCode());
    }

    private static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
