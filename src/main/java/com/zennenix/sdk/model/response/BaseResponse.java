/*
 * Wraps a single response string and passes it between components as a Parcelable. CREATOR
 * rebuilds it through the protected constructor.
 */
package com.zennenix.sdk.model.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class to hold a response
 */
public class BaseResponse implements Parcelable {

    private String response;

    public BaseResponse() {

    }

    /**
     * Reads the one string that writeToParcel writes, so a null response comes back as null.
     */
    protected BaseResponse(Parcel in) {
        response = in.readString();
    }

    public static final Creator<BaseResponse> CREATOR = new Creator<BaseResponse>() {
        @Override
        public BaseResponse createFromParcel(Parcel in) {
            return new BaseResponse(in);
        }

        @Override
        public BaseResponse[] newArray(int size) {
            return new BaseResponse[size];
        }
    };

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(response);
    }
}
