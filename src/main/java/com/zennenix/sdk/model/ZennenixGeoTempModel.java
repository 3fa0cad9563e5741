/*
 * Parcelable bundle of location entries, templates and a flag named deleteGoefences.
 * isGeoDataAvailable reports whether any locations are present. The parcel form writes both lists
 * as typed lists and then the flag as a single byte, and the constructor reads them back in that
 * order.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ZennenixGeoTempModel implements Parcelable {
    /**
     * Stored in the parcel as one byte, 1 for true and 0 for false.
     */
    private boolean deleteGoefences;
    private ArrayList<ZennenixGeoModel> locationSet;
    private ArrayList<ZennenixTemplateModel> templates;

    public ZennenixGeoTempModel() {
    }

    protected ZennenixGeoTempModel(Parcel parcel) {

        // Each list is rebuilt through its element type's CREATOR; the read order must match
        // writeToParcel.
        this.locationSet = parcel.createTypedArrayList(ZennenixGeoModel.CREATOR);
        this.templates = parcel.createTypedArrayList(ZennenixTemplateModel.CREATOR);
        // Any nonzero byte reads as true, although writeToParcel only ever writes 0 or 1.
        this.deleteGoefences = parcel.readByte() != 0;

    }

    public static final Creator<ZennenixGeoTempModel> CREATOR = new Creator<ZennenixGeoTempModel>() {
        @Override
        public ZennenixGeoTempModel createFromParcel(Parcel in) {
            return new ZennenixGeoTempModel(in);
        }

        @Override
        public ZennenixGeoTempModel[] newArray(int size) {
            return new ZennenixGeoTempModel[size];
        }
    };

    public boolean isDeleteGoefences() {
        return deleteGoefences;
    }

    /**
     * Returns the model's own list rather than a copy, so changes by the caller alter this model.
     */
    public ArrayList<ZennenixGeoModel> getLocationSet() {
        return locationSet;
    }

    public ArrayList<ZennenixTemplateModel> getTemplates() {
        return templates;
    }

    /**
     * A null list and an empty list both give false; one or more entries gives true.
     */
    public boolean isGeoDataAvailable() {
        if (locationSet != null && locationSet.size() > 0) {
            return true;
        }
        return false;
    }

    public void setDeleteGoefences(boolean deleteGoefences) {
        this.deleteGoefences = deleteGoefences;
    }

    public void setLocationSet(ArrayList<ZennenixGeoModel> locationSet) {
        this.locationSet = locationSet;
    }

    public void setTemplates(ArrayList<ZennenixTemplateModel> templates) {
        this.templates = templates;
    }

    @Override
    public String toString() {
        return "ZennenixGeoTempModel{" +
                "locationSet=" + locationSet +
                ", templates=" + templates +
                ", deleteGeofences=" + String.valueOf(deleteGoefences) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a length of -1, which createTypedArrayList turns back into
        // null, so null survives the round trip.
        dest.writeTypedList(locationSet);
        dest.writeTypedList(templates);
        dest.writeByte((byte) (this.deleteGoefences ? 1 : 0));
    }
}
