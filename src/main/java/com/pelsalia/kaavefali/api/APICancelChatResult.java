/*
 * Carries four values: a request id, an auto request id, and a credits count and a freebies count,
 * parcelled as two Longs followed by two Integers. The fields are marked @Expose, so a Gson
 * instance built to require that annotation will map them. Setters let callers replace the request
 * id, credits and freebies afterwards; autoRequestId has only a getter.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APICancelChatResult implements Parcelable {
    @Expose
    private Long requestId;
    @Expose
    private Long autoRequestId;
    @Expose
    private Integer credits;
    @Expose
    private Integer freebies;

    public APICancelChatResult() {
    }

    public APICancelChatResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Reads Long, Long, Integer, Integer, matching writeToParcel slot by slot. Each slot's read
     * type must match the type it was written with, as well as its position.
     */
    private void readFromParcel(Parcel in) {
        requestId = ParcelableUtils.readLong(in);
        autoRequestId = ParcelableUtils.readLong(in);
        credits = ParcelableUtils.readInteger(in);
        freebies = ParcelableUtils.readInteger(in);
    }

    public static final Parcelable.Creator<APICancelChatResult> CREATOR = new Parcelable.Creator<APICancelChatResult>() {
        public APICancelChatResult createFromParcel(Parcel in) {
            return new APICancelChatResult(in);
        }

        public APICancelChatResult[] newArray(int size) {
            return new APICancelChatResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * flags is unused. A new field has to be appended here and in readFromParcel at the same
     * position.
     */
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, requestId);
        ParcelableUtils.write(out, autoRequestId);
        ParcelableUtils.write(out, credits);
        ParcelableUtils.write(out, freebies);
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getAutoRequestId() {
        return autoRequestId;
    }

    public Integer getCredits() {
        return credits;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public Integer getFreebies() {
        return freebies;
    }

    public void setFreebies(Integer freebies) {
        this.freebies = freebies;
    }
}
