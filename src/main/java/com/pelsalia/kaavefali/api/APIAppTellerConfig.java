/*
 * Holds thirteen values for one configuration entry and carries them between Android components as
 * a Parcelable: a mode, an extra string, cost and discount figures, purchase codes, a coin id and
 * coin discount, a duration, a start and end hour, a card id and a status. No setters are
 * declared, so apart from reflection the fields are set only by readFromParcel, which the Parcel
 * constructor calls when CREATOR rebuilds an instance. writeToParcel and readFromParcel must visit
 * the fields in the same sequence, because a Parcel is read back by position, not by name.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;

public class APIAppTellerConfig implements Parcelable {

    private String mode;
    private String extra;
    private Integer cost;
    private Integer discount;
    /**
     * iapOnly is kept as a String, not a Boolean, and passes through the parcel unchanged.
     */
    private String iapOnly;
    private String iapCode;
    private String coinId;
    private Integer coinDiscount;
    private Integer duration;
    /**
     * startHour and endHour are stored as given; nothing in this class checks their range or that
     * the start comes before the end.
     */
    private Integer startHour;
    private Integer endHour;
    private String cardId;
    private String status;

    public String getMode() {
        return mode;
    }

    public String getExtra() {
        return extra;
    }

    public Integer getCost() {
        return cost;
    }

    public Integer getDiscount() {
        return discount;
    }

    public String getIapOnly() {
        return iapOnly;
    }

    public String getIapCode() {
        return iapCode;
    }

    public String getCoinId() {
        return coinId;
    }

    public Integer getCoinDiscount() {
        return coinDiscount;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getCardId() {
        return cardId;
    }

    public String getStatus() {
        return status;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public Integer getEndHour() {
        return endHour;
    }

    /**
     * Leaves every field null; the Parcel constructor chains to it before reading.
     */
    public APIAppTellerConfig() {
    }

    /**
     * Android's Parcel machinery looks up this static CREATOR to rebuild instances; newArray only
     * allocates an array of the requested size filled with nulls.
     */
    public static final Parcelable.Creator<APIAppTellerConfig> CREATOR = new Parcelable.Creator<APIAppTellerConfig>() {
        public APIAppTellerConfig createFromParcel(Parcel in) {
            return new APIAppTellerConfig(in);
        }

        public APIAppTellerConfig[] newArray(int size) {
            return new APIAppTellerConfig[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    public APIAppTellerConfig(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Writes the thirteen values in declaration order and ignores flags. A new field must be added
     * at the same position here and in readFromParcel, or every later value is read into the wrong
     * field.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, mode);
        ParcelableUtils.write(out, extra);
        ParcelableUtils.write(out, cost);
        ParcelableUtils.write(out, discount);
        ParcelableUtils.write(out, iapOnly);
        ParcelableUtils.write(out, iapCode);
        ParcelableUtils.write(out, coinId);
        ParcelableUtils.write(out, coinDiscount);
        ParcelableUtils.write(out, duration);
        ParcelableUtils.write(out, startHour);
        ParcelableUtils.write(out, endHour);
        ParcelableUtils.write(out, cardId);
        ParcelableUtils.write(out, status);
    }

    /**
     * Mirrors writeToParcel one for one: strings are read with readString and the six Integer
     * fields with readInteger.
     */
    private void readFromParcel(Parcel in) {
        mode = ParcelableUtils.readString(in);
        extra = ParcelableUtils.readString(in);
        cost = ParcelableUtils.readInteger(in);
        discount = ParcelableUtils.readInteger(in);
        iapOnly = ParcelableUtils.readString(in);
        iapCode = ParcelableUtils.readString(in);
        coinId = ParcelableUtils.readString(in);
        coinDiscount = ParcelableUtils.readInteger(in);
        duration = ParcelableUtils.readInteger(in);
        startHour = ParcelableUtils.readInteger(in);
        endHour = ParcelableUtils.readInteger(in);
        cardId = ParcelableUtils.readString(in);
        status = ParcelableUtils.readString(in);
    }
}
