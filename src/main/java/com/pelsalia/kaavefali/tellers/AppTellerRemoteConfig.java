/*
 * Holds one set of reading options as nullable fields (four enums from KaaveFaliApplication plus
 * boxed numbers and strings) and moves them across Android Parcels. The fields are filled through
 * setters or, when unparcelled, by CREATOR calling the Parcel constructor, which calls
 * readFromParcel. writeToParcel and readFromParcel pass the thirteen values through
 * ParcelableUtils in one fixed sequence, and both must keep that same sequence.
 */
package com.pelsalia.kaavefali.tellers;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.ParcelableUtils;

public class AppTellerRemoteConfig implements Parcelable {
    /**
     * Boxed Integer fields stay null until a setter assigns them, so callers reading cost,
     * discount or the hour fields must allow for null rather than a zero default.
     */
    private Integer cost;
    private Integer discount;
    private Integer coinDiscount;
    private String iapCode;
    private String coinId;
    private Integer duration;
    private Integer startHour;
    private Integer endHour;
    private String cardId;

    /**
     * These four enum fields are written and read with ParcelableUtils enum helpers, separately
     * from the numeric and string fields.
     */
    private KaaveFaliApplication.ReadingMode mode;
    private KaaveFaliApplication.ReadingExtra extra;
    private KaaveFaliApplication.IapOnlyType iapOnly;
    private KaaveFaliApplication.TellerStatus status;

    public KaaveFaliApplication.ReadingMode getMode() {
        return mode;
    }

    public void setMode(KaaveFaliApplication.ReadingMode mode) {
        this.mode = mode;
    }

    public KaaveFaliApplication.ReadingExtra getExtra() {
        return extra;
    }

    public void setExtra(KaaveFaliApplication.ReadingExtra extra) {
        this.extra = extra;
    }

    public Integer getCost() {
        return cost;
    }

    public void setCost(Integer cost) {
        this.cost = cost;
    }

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public KaaveFaliApplication.IapOnlyType getIapOnly() {
        return iapOnly;
    }

    public void setIapOnly(KaaveFaliApplication.IapOnlyType iapOnly) {
        this.iapOnly = iapOnly;
    }

    public String getIapCode() {
        return iapCode;
    }

    public void setIapCode(String iapCode) {
        this.iapCode = iapCode;
    }

    public String getCoinId() {
        return coinId;
    }

    public void setCoinId(String coinId) {
        this.coinId = coinId;
    }

    public Integer getCoinDiscount() {
        return coinDiscount;
    }

    public void setCoinDiscount(Integer coinDiscount) {
        this.coinDiscount = coinDiscount;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public KaaveFaliApplication.TellerStatus getStatus() {
        return status;
    }

    public void setStatus(KaaveFaliApplication.TellerStatus status) {
        this.status = status;
    }

    public Integer getStartHour() {
        return startHour;
    }

    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }

    public Integer getEndHour() {
        return endHour;
    }

    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }

    public AppTellerRemoteConfig() {
    }

    /**
     * Fills a fresh instance by reading the Parcel from its current position, so the Parcel must
     * hold exactly what writeToParcel wrote for one instance, in that order.
     */
    public AppTellerRemoteConfig(Parcel in) {
        this();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // Returning 0 reports that no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel( Parcel parcel, int flags ) {
        // A Parcel stores values by position, not by name, so this order (mode, extra, cost,
        // discount, iapOnly, iapCode, coinId, coinDiscount, duration, startHour, endHour, cardId,
        // status) must match readFromParcel exactly. Adding a field means adding it at the same
        // place in both methods, or every later value is read into the wrong field. The flags
        // argument is not used.
        ParcelableUtils.write( parcel, mode );
        ParcelableUtils.write( parcel, extra );

        ParcelableUtils.write( parcel, cost );
        ParcelableUtils.write( parcel, discount );

        ParcelableUtils.write( parcel, iapOnly );
        ParcelableUtils.write( parcel, iapCode );

        ParcelableUtils.write( parcel, coinId );
        ParcelableUtils.write( parcel, coinDiscount );

        ParcelableUtils.write( parcel, duration );
        ParcelableUtils.write( parcel, startHour );
        ParcelableUtils.write( parcel, endHour );

        ParcelableUtils.write( parcel, cardId );
        ParcelableUtils.write( parcel, status );
    }

    /**
     * Reads in the exact order writeToParcel writes. Each enum read is given its class so
     * ParcelableUtils can rebuild the constant of the right enum type.
     */
    private void readFromParcel( Parcel parcel ) {
        mode = ParcelableUtils.readEnum( parcel, KaaveFaliApplication.ReadingMode.class );
        extra = ParcelableUtils.readEnum( parcel, KaaveFaliApplication.ReadingExtra.class );

        cost = ParcelableUtils.readInteger( parcel );
        discount = ParcelableUtils.readInteger( parcel );

        iapOnly = ParcelableUtils.readEnum( parcel, KaaveFaliApplication.IapOnlyType.class );
        iapCode = ParcelableUtils.readString( parcel );

        coinId = ParcelableUtils.readString( parcel );
        coinDiscount = ParcelableUtils.readInteger( parcel );

        duration = ParcelableUtils.readInteger( parcel );
        startHour = ParcelableUtils.readInteger( parcel );
        endHour = ParcelableUtils.readInteger( parcel );

        cardId = ParcelableUtils.readString( parcel );
        status = ParcelableUtils.readEnum( parcel, KaaveFaliApplication.TellerStatus.class );
    }

    /**
     * Android finds this static CREATOR field to rebuild instances from a Parcel. newArray returns
     * an array whose slots are all null.
     */
    public static final Parcelable.Creator<AppTellerRemoteConfig> CREATOR = new Parcelable.Creator<AppTellerRemoteConfig>() {
        public AppTellerRemoteConfig createFromParcel( Parcel in ) {
            return new AppTellerRemoteConfig( in );
        }

        public AppTellerRemoteConfig[] newArray( int size ) {
            return new AppTellerRemoteConfig[size];
        }
    };
}
