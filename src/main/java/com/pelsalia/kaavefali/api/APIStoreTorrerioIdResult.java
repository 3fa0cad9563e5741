/*
 * Carries one string identifier between Android components. The Parcelable Creator rebuilds an
 * instance by running the empty constructor and then readFromParcel, which reads back the single
 * value that writeToParcel wrote through ParcelableUtils. The @Expose field also lets Gson map the
 * value from a JSON result.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

/**
 * Parcelable holder for a single string, torrerioId. The parcel carries only this field, so
 * writeToParcel and readFromParcel must stay in step.
 */
public class APIStoreTorrerioIdResult implements Parcelable {

    @Expose
    private String torrerioId = null;

    public APIStoreTorrerioIdResult() {
    }

    public APIStoreTorrerioIdResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Must use the ParcelableUtils reader that pairs with ParcelableUtils.write in
        // writeToParcel, since both sides go through that helper rather than through Parcel
        // directly.
        torrerioId = ParcelableUtils.readString(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        ParcelableUtils.write(parcel, torrerioId);
    }

    public static final Parcelable.Creator<APIStoreTorrerioIdResult> CREATOR = new Parcelable.Creator<APIStoreTorrerioIdResult>() {
        @Override
        public APIStoreTorrerioIdResult createFromParcel(Parcel in) {
            return new APIStoreTorrerioIdResult(in);
        }

        public APIStoreTorrerioIdResult[] newArray(int size) {
            return new APIStoreTorrerioIdResult[size];
        }
    };

    public String getTorrerioId() {
        return torrerioId;
    }

    public void setTorrerioId(String torrerioId) {
        this.torrerioId = torrerioId;
    }
}
