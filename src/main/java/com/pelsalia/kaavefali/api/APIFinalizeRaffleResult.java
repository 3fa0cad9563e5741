/*
 * Carries a credits count, a freebies count and a map of string details, parcelled as two Integers
 * followed by the map. Values arrive through the Gson-exposed fields or the setters. Only the
 * details map has a getter.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.Map;

public class APIFinalizeRaffleResult implements Parcelable {

    @Expose
    private Integer credits = null;
    @Expose
    private Integer freebies = null;
    /**
     * Starts null. setDetails stores the given map by reference and getDetails returns that same
     * instance, so callers share one map.
     */
    @Expose
    private Map<String, String> details = null;

    public APIFinalizeRaffleResult() {
    }

    public APIFinalizeRaffleResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * The map is read last, matching writeToParcel, where writeStringMap follows the two Integers.
     */
    private void readFromParcel(Parcel in) {
        credits = ParcelableUtils.readInteger(in);
        freebies = ParcelableUtils.readInteger(in);
        details = ParcelableUtils.readStringMap(in);
    }

    public static final Parcelable.Creator<APIFinalizeRaffleResult> CREATOR = new Parcelable.Creator<APIFinalizeRaffleResult>() {
        public APIFinalizeRaffleResult createFromParcel(Parcel in) {
            return new APIFinalizeRaffleResult(in);
        }

        public APIFinalizeRaffleResult[] newArray(int size) {
            return new APIFinalizeRaffleResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, credits);
        ParcelableUtils.write(out, freebies);
        ParcelableUtils.writeStringMap(out, details);
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public void setFreebies(Integer freebies) {
        this.freebies = freebies;
    }

    public Map<String, String> getDetails() {
        return details;
    }

    public void setDetails(Map<String, String> details) {
        this.details = details;
    }

}
