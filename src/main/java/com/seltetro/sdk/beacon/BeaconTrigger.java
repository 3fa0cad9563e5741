package com.seltetro.sdk.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.seltetro.sdk.BeaconEntity;
import com.seltetro.sdk.BeaconState;
import com.seltetro.sdk.Trigger;

public class BeaconTrigger extends Trigger implements Parcelable {

    public static final Creator<BeaconTrigger> CREATOR = new Creator<BeaconTrigger>() {
        @Override
        public BeaconTrigger createFromParcel(Parcel in) {
            return new BeaconTrigger(in);
        }

        @Override
        public BeaconTrigger[] newArray(int size) {
            return new BeaconTrigger[size];
        }
    };

    public BeaconTrigger(BeaconEntity entity, BeaconState state) {
        super(entity, state);
    }

    private BeaconTrigger(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
