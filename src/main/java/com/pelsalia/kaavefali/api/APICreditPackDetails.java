/*
 * Holds a pack entry: a numeric id, a product id, a name, a details text, a credit count, and
 * price data made of a numeric price, a currency code and a display string. The three price values
 * are replaced together by setPriceDetails. Every field travels through a Parcel using Parcel's
 * typed calls in one fixed sequence.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class APICreditPackDetails implements Parcelable {

    @Expose
    private Long id = null;
    @Expose
    private String productId = null;
    @Expose
    private String name = null;
    @Expose
    private String details = null;
    @Expose
    private Integer creditCount = null;
    @Expose
    private String formattedPrice = null;
    @Expose
    private Double price = null;
    @Expose
    private String currencyCode = null;

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public Integer getCreditCount() {
        return creditCount;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public Double getPrice() {
        return price;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Sets all three price values in one call with no checks. For example, setPriceDetails(9.99,
     * "USD", "$9.99") stores each value exactly as given.
     */
    public void setPriceDetails(Double price, String currencyCode, String formattedPrice) {
        this.price = price;
        this.currencyCode = currencyCode;
        this.formattedPrice = formattedPrice;
    }

    public APICreditPackDetails() {
    }

    public static final Parcelable.Creator<APICreditPackDetails> CREATOR = new Parcelable.Creator<APICreditPackDetails>() {
        public APICreditPackDetails createFromParcel(Parcel in) {
            return new APICreditPackDetails(in);
        }

        public APICreditPackDetails[] newArray(int size) {
            return new APICreditPackDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public APICreditPackDetails(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Reads id, productId, name, details, creditCount, price, currencyCode, formattedPrice. The
     * numbers come back boxed from primitive reads, so id, creditCount and price are never null
     * after a round trip.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        productId = in.readString();
        name = in.readString();
        details = in.readString();
        creditCount = in.readInt();
        price = in.readDouble();
        currencyCode = in.readString();
        formattedPrice = in.readString();
    }

    /**
     * price is written before currencyCode and formattedPrice, unlike the field declarations;
     * readFromParcel follows this write order.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(productId);
        out.writeString(name);
        out.writeString(details);
        out.writeInt(creditCount);
        out.writeDouble(price);
        out.writeString(currencyCode);
        out.writeString(formattedPrice);
    }
}
