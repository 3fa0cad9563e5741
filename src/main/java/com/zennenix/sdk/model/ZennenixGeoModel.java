/*
 * Parcelable location entry holding a guid, a latitude/longitude pair and a radius. Coordinates
 * are stored as doubles, but the setters take floats, so values set through them carry only float
 * precision. writeToParcel and the parcel constructor move the four fields in the same fixed
 * order.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ZennenixGeoModel implements Parcelable {
    private String guid;
    private double latitude;
    private double longitude;
    private float radius;

    public ZennenixGeoModel() {
    }

    /**
     * Order must match writeToParcel (guid, latitude, longitude, radius); the doubles and float
     * are read by type, so any mismatch shifts every later value.
     */
    protected ZennenixGeoModel(Parcel parcel) {

        this.guid = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.radius = parcel.readFloat();

    }

    public static final Creator<ZennenixGeoModel> CREATOR = new Creator<ZennenixGeoModel>() {
        @Override
        public ZennenixGeoModel createFromParcel(Parcel in) {
            return new ZennenixGeoModel(in);
        }

        @Override
        public ZennenixGeoModel[] newArray(int size) {
            return new ZennenixGeoModel[size];
        }
    };

    public String getGuid() {
        return this.guid;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public float getRadius() {
        return this.radius;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The float argument is widened to double, so digits beyond float precision are already lost
     * when it is stored.
     */
    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    /**
     * Same widening as setLatitude, so both coordinates share float precision when set here.
     */
    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    @Override
    public String toString() {
        // Unlike the other numbers, radius is wrapped in quotes in this output.
        return "ZennenixGeoModel{" +
                "guid='" + guid + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", radius='" + radius + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order defines the parcel layout that the protected constructor reads back.
        dest.writeString(this.guid);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeFloat(this.radius);
    }
}
