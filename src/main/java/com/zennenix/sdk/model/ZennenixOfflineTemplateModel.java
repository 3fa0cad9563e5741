/*
 * Carries two show counters and a map from string keys to lists of template models as a
 * Parcelable. The map is stored in the parcel with Java serialization instead of typed lists. The
 * Parcel constructor reads the two ints and then the map, in the same order writeToParcel writes
 * them.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

public class ZennenixOfflineTemplateModel implements Parcelable
{
    private int maxShowCount;
    private int totalShowCount;
    private HashMap<String, ArrayList<ZennenixTemplateModel>> merchants;

    /**
     * Leaves both counters at 0 and merchants null.
     */
    public ZennenixOfflineTemplateModel() { }

    protected ZennenixOfflineTemplateModel(Parcel in)
    {
        this.maxShowCount = in.readInt();
        this.totalShowCount = in.readInt();
        // The cast is unchecked: whatever object was written is returned as this map type without
        // checking its contents.
        this.merchants = (HashMap<String, ArrayList<ZennenixTemplateModel>>) in.readSerializable();
    }

    public int getMaxShowCount()
    {
        return maxShowCount;
    }

    public HashMap<String, ArrayList<ZennenixTemplateModel>> getMerchants()
    {
        return merchants;
    }

    public int getTotalShowCount()
    {
        return totalShowCount;
    }

    public void setMaxShowCount(int maxShowCount)
    {
        this.maxShowCount = maxShowCount;
    }

    public void setMerchants(HashMap<String, ArrayList<ZennenixTemplateModel>> merchants)
    {
        this.merchants = merchants;
    }

    public void setTotalShowCount(int totalShowCount)
    {
        this.totalShowCount = totalShowCount;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixOfflineTemplateModel> CREATOR = new Creator<ZennenixOfflineTemplateModel>()
    {
        @Override
        public ZennenixOfflineTemplateModel createFromParcel(Parcel in)
        {
            return new ZennenixOfflineTemplateModel(in);
        }

        @Override
        public ZennenixOfflineTemplateModel[] newArray(int size)
        {
            return new ZennenixOfflineTemplateModel[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        // Must stay in step with the Parcel constructor: maxShowCount, totalShowCount, then
        // merchants.
        parcel.writeInt(this.maxShowCount);
        parcel.writeInt(this.totalShowCount);
        parcel.writeSerializable(this.merchants);
    }
}
