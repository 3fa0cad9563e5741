package net.torrerio.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A speed test the server asked for (extra vlx_st_obj of the vlx_st_test broadcast).
 */
public class VlxSpeedTest implements Parcelable {

    public VlxSpeedTest() {
    }

    protected VlxSpeedTest(Parcel in) {
    }

    public static final Creator<VlxSpeedTest> CREATOR = new Creator<VlxSpeedTest>() {
        @Override
        public VlxSpeedTest createFromParcel(Parcel in) {
            return new VlxSpeedTest(in);
        }

        @Override
        public VlxSpeedTest[] newArray(int size) {
            return new VlxSpeedTest[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
