/*
 * A Parcelable trigger for one geofence that adds the entity's radius to the base Trigger. The
 * Parcel constructor and writeToParcel must use the same order: superclass fields first, radius
 * last.
 */
package com.seltetro.sdk.geofence;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltetro.sdk.GeofenceEntity;
import com.seltetro.sdk.GeofenceState;
import com.seltetro.sdk.Trigger;
import com.seltetro.sdk.geofence.doc.IGeofenceTrigger;

public class GeofenceTrigger extends Trigger implements Parcelable, IGeofenceTrigger {

    /**
     * Lets code that receives the hit broadcast rebuild the trigger from the extra's parcel.
     */
    public static final Creator<GeofenceTrigger> CREATOR = new Creator<GeofenceTrigger>() {
        @Override
        public GeofenceTrigger createFromParcel(Parcel in) {
            return new GeofenceTrigger(in);
        }

        @Override
        public GeofenceTrigger[] newArray(int size) {
            return new GeofenceTrigger[size];
        }
    };

    public final float radius;

    public GeofenceTrigger(GeofenceEntity entity, GeofenceState state) {
        super(entity, state);
        // The radius is copied as a float when the trigger is built, so later changes to the
        // entity do not change this trigger.
        this.radius = entity.getRadius();
    }

    private GeofenceTrigger(Parcel in) {
        super(in);
        this.radius = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeFloat(radius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The output is labelled GeofenceTarget and shows id, name, coordinates and radius, but
        // not the state.
        final StringBuilder sb = new StringBuilder("GeofenceTarget{");
        sb.append("id=").append(mId);
        sb.append(", name=").append(mName);
        sb.append(", latitude=").append(mLatitude);
        sb.append(", longitude=").append(mLongitude);
        sb.append(", radius=").append(radius);
        sb.append('}');
        return sb.toString();
    }

}
