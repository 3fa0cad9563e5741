/*
 * Carries a string-keyed map of teller details and moves it between Android components as a
 * Parcel. writeToParcel writes the entry count, then each key followed by its value. The Parcel
 * constructor reads them back in that same order into the map that the field initializer created.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class APIGetTellerDetailsResult implements Parcelable {
    /**
     * Starts as an empty HashMap so that readFromParcel can put entries into it directly.
     * setTellers may replace it, and writeToParcel needs it non-null because it calls size().
     */
    @Expose
    private Map<String, APIAppTellerDetails> tellers = new HashMap<String, APIAppTellerDetails>();

    public APIGetTellerDetailsResult() {

    }

    public APIGetTellerDetailsResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String key = in.readString();
            APIAppTellerDetails value = ParcelableUtils.readParcelable(in, APIAppTellerDetails.class);
            tellers.put(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(tellers.size());
        // HashMap iteration order is unspecified, so a round trip may reorder entries; this is
        // harmless because each value is written right after its key.
        for (String key : tellers.keySet()) {
            out.writeString(key);
            ParcelableUtils.write(out, tellers.get(key), 0);
        }

    }

    public static final Parcelable.Creator<APIGetTellerDetailsResult> CREATOR = new Parcelable.Creator<APIGetTellerDetailsResult>() {
        public APIGetTellerDetailsResult createFromParcel(Parcel in) {
            return new APIGetTellerDetailsResult(in);
        }

        public APIGetTellerDetailsResult[] newArray(int size) {
            return new APIGetTellerDetailsResult[size];
        }
    };

    //<editor-fold desc="Getters & Setters">
    public void setTellers(Map<String, APIAppTellerDetails> tellers) {
        this.tellers = tellers;
    }

    public Map<String, APIAppTellerDetails> getTellers() {
        return tellers;
    }
    //</editor-fold>

}
