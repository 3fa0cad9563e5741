/*
 * Describes a virtual cup as an id plus a string-to-string map of image URLs, and copies both
 * through a Parcel. writeToParcel writes cupId and then the map, and readFromParcel reads them in
 * that order, so the two methods must change together.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.Map;

public class APIGetVirtualCupResult implements Parcelable {
    @Expose
    private String cupId;
    @Expose
    private Map<String, String> imageUrls;

    public APIGetVirtualCupResult() {

    }

    public APIGetVirtualCupResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        cupId = ParcelableUtils.readString(in);
        setImageUrls(ParcelableUtils.readStringMap(in));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // cupId is written with the String overload and read back with readString at the same
        // position, ahead of the map.
        ParcelableUtils.write(out, cupId);
        ParcelableUtils.writeStringMap(out,getImageUrls());
    }

    public static final Parcelable.Creator<APIGetVirtualCupResult> CREATOR = new Parcelable.Creator<APIGetVirtualCupResult>() {
        public APIGetVirtualCupResult createFromParcel(Parcel in) {
            return new APIGetVirtualCupResult(in);
        }

        public APIGetVirtualCupResult[] newArray(int size) {
            return new APIGetVirtualCupResult[size];
        }
    };

    //<editor-fold desc="Getters & Setters">
    public String getCupId() {
        return cupId;
    }

    public void setCupId(String cupId) {
        this.cupId = cupId;
    }

    public Map<String, String> getImageUrls() {
        return imageUrls;
    }

    public void setImageUrls(Map<String, String> imageUrls) {
        this.imageUrls = imageUrls;
    }
    //</editor-fold>

}
