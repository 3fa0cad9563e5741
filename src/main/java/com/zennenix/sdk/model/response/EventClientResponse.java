/*
 * Carries a list of templates and a list of geo locations, and parcels both as typed lists. The
 * writer puts templates first and locations second, and the Parcel constructor reads them back in
 * that same order using each element type's CREATOR.
 */
package com.zennenix.sdk.model.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.zennenix.sdk.model.ZennenixGeoModel;
import com.zennenix.sdk.model.ZennenixTemplateModel;

import java.util.ArrayList;

/**
 * Class to hold Zennenix templates response
 */
public class EventClientResponse implements Parcelable {


    private ArrayList<ZennenixGeoModel> locationSet;
    private ArrayList<ZennenixTemplateModel> templates;

    /**
     * Only locationSet starts as an empty list here. templates stays null until setTemplates runs,
     * so callers of getTemplates must handle null.
     */
    public EventClientResponse() {
        locationSet = new ArrayList<>();
    }

    protected EventClientResponse(Parcel in) {
        templates = in.createTypedArrayList(ZennenixTemplateModel.CREATOR);
        locationSet = in.createTypedArrayList(ZennenixGeoModel.CREATOR);
    }

    public static final Creator<EventClientResponse> CREATOR = new Creator<EventClientResponse>() {
        @Override
        public EventClientResponse createFromParcel(Parcel in) {
            return new EventClientResponse(in);
        }

        @Override
        public EventClientResponse[] newArray(int size) {
            return new EventClientResponse[size];
        }
    };

    /**
     * Returns the stored list itself, so changes made by a caller alter this response.
     */
    public ArrayList<ZennenixGeoModel> getLocationSet() {
        return locationSet;
    }

    public ArrayList<ZennenixTemplateModel> getTemplates() {
        return templates;
    }

    /**
     * True only when locationSet is non-null and holds at least one entry. An empty list and a
     * null list both give false.
     */
    public boolean isGeoDataAvailable() {
        return (locationSet != null && locationSet.size() > 0);
    }

    public void setLocationSet(ArrayList<ZennenixGeoModel> locationSet) {
        this.locationSet = locationSet;
    }

    public void setTemplates(ArrayList<ZennenixTemplateModel> templates) {
        this.templates = templates;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("EventClientResponse{");
        sb.append("locationSet=").append(locationSet);
        sb.append(", templates=").append(templates);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(templates);
        dest.writeTypedList(locationSet);
    }
}
