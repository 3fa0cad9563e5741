package com.seltetro.sdk;

import android.os.Parcel;

/**
 * A hit on an inventory item, as broadcast to the app: the item and the event that was reported.
 */
public abstract class Trigger {
    protected final long mId;
    protected final String mName;
    protected final Double mLatitude;
    protected final Double mLongitude;
    protected final int mEvent;

    protected Trigger(InventoryEntity entity, InventoryState state) {
        mId = entity.getId();
        mName = entity.getName();
        mLatitude = entity.getLatitude();
        mLongitude = entity.getLongitude();
        mEvent = state == null ? 0 : state.getLastEvent();
    }

    protected Trigger(Parcel in) {
        mId = in.readLong();
        mName = in.readString();
        mLatitude = (Double) in.readValue(Double.class.getClassLoader());
        mLongitude = (Double) in.readValue(Double.class.getClassLoader());
        mEvent = in.readInt();
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(mId);
        parcel.writeString(mName);
        parcel.writeValue(mLatitude);
        parcel.writeValue(mLongitude);
        parcel.writeInt(mEvent);
    }
}
