/*
 * Describes a reading coin with an id, a source, a discount and two lists of strings, tellers and
 * readings, and copies them through a Parcel. There are no accessors, so the fields are filled
 * through Gson or a Parcel.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.List;

public class APIReadingCoinDetails implements Parcelable {

    @Expose
    private String id = null;
    @Expose
    private String source = null;
    @Expose
    private Integer discount = null;
    /**
     * Both lists default to null, and readFromParcel replaces them with whatever readStringList
     * returns.
     */
    @Expose
    private List<String> tellers = null;
    @Expose
    private List<String> readings = null;

    public APIReadingCoinDetails() {

    }

    public APIReadingCoinDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * discount is read second, between id and source, because writeToParcel writes it there. The
     * field declarations list source first, but only the write order matters for reading.
     */
    private void readFromParcel(Parcel in) {
        id = ParcelableUtils.readString(in);
        discount = ParcelableUtils.readInteger(in);
        source = ParcelableUtils.readString(in);
        tellers = ParcelableUtils.readStringList(in);
        readings = ParcelableUtils.readStringList(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out,id);
        ParcelableUtils.write(out, discount);
        ParcelableUtils.write(out,source);
        ParcelableUtils.writeStringList(out,tellers);
        ParcelableUtils.writeStringList(out,readings);
    }

    public static final Parcelable.Creator<APIReadingCoinDetails> CREATOR = new Parcelable.Creator<APIReadingCoinDetails>() {
        public APIReadingCoinDetails createFromParcel(Parcel in) {
            return new APIReadingCoinDetails(in);
        }

        public APIReadingCoinDetails[] newArray(int size) {
            return new APIReadingCoinDetails[size];
        }
    };

}
