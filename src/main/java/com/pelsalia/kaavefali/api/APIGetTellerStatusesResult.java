/*
 * Holds two string-keyed maps of string maps, one for coffee tellers and one for counselors, and
 * copies both through a Parcel. Each map is written as a count followed by key and inner-map
 * pairs, with coffeeTellers first. Reading is only correct if it walks the same sequence.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class APIGetTellerStatusesResult implements Parcelable {
    @Expose
    private Map<String, Map<String, String>> coffeeTellers = new HashMap<String, Map<String, String>>();
    @Expose
    private Map<String, Map<String, String>> counselors = new HashMap<String, Map<String, String>>();

    public APIGetTellerStatusesResult() {

    }

    public APIGetTellerStatusesResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        int cSize = in.readInt();
        for (int i = 0; i < cSize; i++) {
            String key = in.readString();
            Map<String, String> value = ParcelableUtils.readStringMap(in);
            coffeeTellers.put(key, value);
        }

        // The counselor count is read only after every coffee-teller entry has been consumed.
        // Swapping the two blocks here without swapping them in writeToParcel would misread the
        // rest of the stream.
        int xSize = in.readInt();
        for (int i = 0; i < xSize; i++) {
            String key = in.readString();
            Map<String, String> value = ParcelableUtils.readStringMap(in);
            counselors.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Looking up each key while iterating keeps each inner map right after its key, so two
        // tellers produce: 2, key1, map1, key2, map2.
        out.writeInt(coffeeTellers.size());
        for (String key : coffeeTellers.keySet()) {
            out.writeString(key);
            ParcelableUtils.writeStringMap(out, coffeeTellers.get(key));
        }

        out.writeInt(counselors.size());
        for (String key : counselors.keySet()) {
            out.writeString(key);
            ParcelableUtils.writeStringMap(out, counselors.get(key));
        }

    }

    public static final Parcelable.Creator<APIGetTellerStatusesResult> CREATOR = new Parcelable.Creator<APIGetTellerStatusesResult>() {
        public APIGetTellerStatusesResult createFromParcel(Parcel in) {
            return new APIGetTellerStatusesResult(in);
        }

        public APIGetTellerStatusesResult[] newArray(int size) {
            return new APIGetTellerStatusesResult[size];
        }
    };
}
