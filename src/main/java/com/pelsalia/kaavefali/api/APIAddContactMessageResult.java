/*
 * Wraps the single message-details object sent back when a contact message is added. Its field is
 * marked @Expose for Gson, and the class is Parcelable so it can be passed between Android
 * components. The field is read back from a parcel in the same form writeToParcel wrote it.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIAddContactMessageResult implements Parcelable {

    @Expose
    private APIUserMessageDetails message = null;

    public APIAddContactMessageResult() {
        super();
    }

    /**
     * CREATOR uses this constructor to rebuild an object from a parcel produced by writeToParcel.
     */
    public APIAddContactMessageResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    private void readFromParcel(Parcel parcel) {
        this.message = ParcelableUtils.readParcelable(parcel, APIUserMessageDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested object is written with flags 0 rather than the incoming flags.
        ParcelableUtils.write(dest, this.message, 0);
    }

    public static final Parcelable.Creator<APIAddContactMessageResult> CREATOR = new Parcelable.Creator<APIAddContactMessageResult>() {
        public APIAddContactMessageResult createFromParcel(Parcel p) {
            return new APIAddContactMessageResult(p);
        }

        public APIAddContactMessageResult[] newArray(int size) {
            return new APIAddContactMessageResult[size];
        }
    };

    public APIUserMessageDetails getMessage() {
        return message;
    }

    public void setMessage(APIUserMessageDetails message) {
        this.message = message;
    }
}
