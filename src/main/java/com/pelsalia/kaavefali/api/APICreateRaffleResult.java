/*
 * Carries five values: a raffle id, a nonce string, a prize constant from
 * KaaveFaliApplication.RafflePrize, and credits and freebies counts. The fields are Gson-exposed
 * and also have setters. All five are parcelled through ParcelableUtils in one fixed sequence that
 * readFromParcel and writeToParcel share.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APICreateRaffleResult implements Parcelable {
    @Expose
    private String raffleId;
    @Expose
    private String nonce;
    /**
     * The prize is an enum, so it goes through ParcelableUtils' enum write and readEnum pair
     * rather than being stored as a string field.
     */
    @Expose
    private KaaveFaliApplication.RafflePrize prize;
    @Expose
    private Integer credits = null;
    @Expose
    private Integer freebies = null;

    public APICreateRaffleResult() {
    }

    public APICreateRaffleResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Reads raffleId, nonce, prize, credits, freebies, which is exactly the sequence writeToParcel
     * produces.
     */
    private void readFromParcel(Parcel in) {
        raffleId = ParcelableUtils.readString(in);
        nonce = ParcelableUtils.readString(in);
        // readEnum receives the enum class so it can turn the stored value back into a RafflePrize
        // constant.
        prize = ParcelableUtils.readEnum(in, KaaveFaliApplication.RafflePrize.class);
        credits = ParcelableUtils.readInteger(in);
        freebies = ParcelableUtils.readInteger(in);
    }

    public static final Parcelable.Creator<APICreateRaffleResult> CREATOR = new Parcelable.Creator<APICreateRaffleResult>() {
        public APICreateRaffleResult createFromParcel(Parcel in) {
            return new APICreateRaffleResult(in);
        }

        public APICreateRaffleResult[] newArray(int size) {
            return new APICreateRaffleResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * flags is ignored. A new field must be added at the same position here and in readFromParcel.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, raffleId);
        ParcelableUtils.write(out, nonce);
        ParcelableUtils.write(out, prize);
        ParcelableUtils.write(out, credits);
        ParcelableUtils.write(out, freebies);
    }

    public String getRaffleId() {
        return raffleId;
    }

    public void setRaffleId(String raffleId) {
        this.raffleId = raffleId;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public KaaveFaliApplication.RafflePrize getPrize() {
        return prize;
    }

    public void setPrize(KaaveFaliApplication.RafflePrize prize) {
        this.prize = prize;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public void setFreebies(Integer freebies) {
        this.freebies = freebies;
    }
}
