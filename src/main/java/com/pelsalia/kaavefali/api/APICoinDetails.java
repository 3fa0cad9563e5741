/*
 * Holds a product entry: a numeric id, a product id, type and tier strings, and price data made of
 * a numeric price, a currency code and a display string. The three price values start null and are
 * replaced together by setPriceDetails. Every field is parcelled with Parcel's typed calls in one
 * fixed sequence.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class APICoinDetails implements Parcelable {

    @Expose
    private Long id = null;
    @Expose
    private String productId = null;
    @Expose
    private String type = null;
    @Expose
    private String tier = null;
    @Expose
    private String formattedPrice = null;
    @Expose
    private Double price = null;
    @Expose
    private String currencyCode = null;

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getTier() {
        return tier;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    /**
     * Replaces all three price values in one call; none of the arguments is checked.
     */
    public void setPriceDetails(Double price, String currencyCode, String formattedPrice) {
        this.price = price;
        this.currencyCode = currencyCode;
        this.formattedPrice = formattedPrice;
    }

    public APICoinDetails() {
    }

    public static final Parcelable.Creator<APICoinDetails> CREATOR = new Parcelable.Creator<APICoinDetails>() {
        public APICoinDetails createFromParcel(Parcel in) {
            return new APICoinDetails(in);
        }

        public APICoinDetails[] newArray(int size) {
            return new APICoinDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public APICoinDetails(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Reads id, productId, type, tier, price, currencyCode, formattedPrice. price is read before
     * currencyCode and formattedPrice to match writeToParcel, not the field declarations.
     */
    private void readFromParcel(Parcel in) {
        id = in.readLong();
        productId = in.readString();
        type = in.readString();
        tier = in.readString();
        price = in.readDouble();
        currencyCode = in.readString();
        formattedPrice = in.readString();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(productId);
        out.writeString(type);
        out.writeString(tier);
        out.writeDouble(price);
        out.writeString(currencyCode);
        out.writeString(formattedPrice);
    }

    /**
     * CoinType has the single constant QUESTION. The type field stays a String and is not
     * converted to this enum in this class.
     */
    public enum CoinType {
        QUESTION
    }

    /**
     * CoinTier lists four constants, T1 through T4. The tier field is a plain String and is not
     * converted to this enum here.
     */
    public enum CoinTier {
        T1, T2, T3, T4
    }
}
