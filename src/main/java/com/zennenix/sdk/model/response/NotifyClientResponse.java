/*
 * Holds the single result string of a notification call and parcels it so it can be handed between
 * Android components. CREATOR rebuilds it through the protected constructor.
 */
package com.zennenix.sdk.model.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Class to hold an EVENT notification response
 */
public class NotifyClientResponse implements Parcelable {

    private String result;

    public NotifyClientResponse() {

    }

    /**
     * Reads back the one string written by writeToParcel, so the result, including null, arrives
     * unchanged.
     */
    protected NotifyClientResponse(Parcel in) {
        result = in.readString();
    }

    public static final Creator<NotifyClientResponse> CREATOR = new Creator<NotifyClientResponse>() {
        @Override
        public NotifyClientResponse createFromParcel(Parcel in) {
            return new NotifyClientResponse(in);
        }

        @Override
        public NotifyClientResponse[] newArray(int size) {
            return new NotifyClientResponse[size];
        }
    };

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(result);
    }

}
