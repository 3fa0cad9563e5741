/*
 * Holds one venue's details as returned by the API and moves them between screens as a Parcelable.
 * Gson fills the @Expose fields from JSON. Only id, name and distance have getters, while the
 * other fields are carried through the parcel without being read here. The Creator rebuilds an
 * instance through the Parcel constructor, which runs readFromParcel in the order that
 * writeToParcel uses.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class APIVenueDetails implements Parcelable {

    @Expose
    private String id = null;

    public String getId() {
        return id;
    }

    @Expose
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Boxed numeric fields stay null when the JSON lacks them. They go through writeValue and
     * readValue rather than writeLong or writeInt so that null survives the round trip.
     */
    @Expose
    private Long hereNow;

    @Expose
    private Integer totalCheckins;

    @Expose
    private Integer totalUsers;

    @Expose
    private Double distance;

    /**
     * Returns null when the JSON carried no distance value.
     */
    public Double getDistance() {
        return distance;
    }

    @Expose
    private String address;

    @Expose
    private Integer wasHere;

    @Expose
    private String promoDesc;

    public APIVenueDetails() {
    }

    public APIVenueDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    /**
     * Must read in exactly the order writeToParcel writes: string, string, then hereNow,
     * totalCheckins, totalUsers and distance as nullable values (writeValue), string, wasHere as
     * a nullable value, string. Reordering or adding a field on one side only shifts every later
     * value.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        name = in.readString();
        hereNow = (Long) in.readValue(Long.class.getClassLoader());
        totalCheckins = (Integer) in.readValue(Integer.class.getClassLoader());
        totalUsers = (Integer) in.readValue(Integer.class.getClassLoader());
        distance = (Double) in.readValue(Double.class.getClassLoader());
        address = in.readString();
        wasHere = (Integer) in.readValue(Integer.class.getClassLoader());
        promoDesc = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeString accepts null, so id, name, address and promoDesc need no null check before
        // writing.
        parcel.writeString(id);
        parcel.writeString(name);
        parcel.writeValue(hereNow);
        parcel.writeValue(totalCheckins);
        parcel.writeValue(totalUsers);
        parcel.writeValue(distance);
        parcel.writeString(address);
        parcel.writeValue(wasHere);
        parcel.writeString(promoDesc);
    }

    public static final Parcelable.Creator<APIVenueDetails> CREATOR = new Parcelable.Creator<APIVenueDetails>() {
        @Override
        public APIVenueDetails createFromParcel(Parcel in) {
            return new APIVenueDetails(in);
        }

        public APIVenueDetails[] newArray(int size) {
            return new APIVenueDetails[size];
        }

    };
}
