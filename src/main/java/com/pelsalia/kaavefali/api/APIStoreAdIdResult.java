/*
 * Wraps a single ad id string returned by the API. Gson fills it, and the Parcelable methods let
 * it pass between Android components. The parcel carries this one string.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIStoreAdIdResult implements Parcelable {
    @Expose
    private String adId = null;

    public APIStoreAdIdResult() {

    }


    public APIStoreAdIdResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * Only adId is parcelled, so this single read pairs with the single write.
     */
    private void readFromParcel(Parcel in) {
        this.adId = ParcelableUtils.readString(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.write(dest, adId);
    }

    /**
     * Android finds this static CREATOR by name to rebuild the result from a parcel.
     */
    public static final Creator<APIStoreAdIdResult> CREATOR = new Creator<APIStoreAdIdResult>() {
        @Override
        public APIStoreAdIdResult createFromParcel(Parcel parcel) {
            return new APIStoreAdIdResult(parcel);
        }

        @Override
        public APIStoreAdIdResult[] newArray(int i) {
            return new APIStoreAdIdResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
}
