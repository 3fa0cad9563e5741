/*
 * Wraps one APISponsorshipDetails object, exposed to Gson and parcelled as a single nested
 * Parcelable through ParcelableUtils.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIGetSponsorshipResult implements Parcelable {
    @Expose
    private APISponsorshipDetails details;

    public APIGetSponsorshipResult() {
    }

    public APIGetSponsorshipResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The class argument lets the reader rebuild the APISponsorshipDetails value that
        // writeToParcel stored.
        details = ParcelableUtils.readParcelable(in, APISponsorshipDetails.class);
    }

    public static final Parcelable.Creator<APIGetSponsorshipResult> CREATOR = new Parcelable.Creator<APIGetSponsorshipResult>() {
        public APIGetSponsorshipResult createFromParcel(Parcel in) {
            return new APIGetSponsorshipResult(in);
        }

        public APIGetSponsorshipResult[] newArray(int size) {
            return new APIGetSponsorshipResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // The 0 passes no flags to the nested write. This is the only value in the parcel, so the
        // read side has no other slot to keep in step with.
        ParcelableUtils.write(out, details, 0);
    }

    public APISponsorshipDetails getDetails() {
        return details;
    }

    public void setDetails(APISponsorshipDetails details) {
        this.details = details;
    }
}
