/*
 * Parcelable pair of a guid string and a nullable Integer count; the Parcel constructor reads both
 * back in the order writeToParcel writes them.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Pairs a template guid with its show count, as carried in ZennenixTemplateNotifyResult.
 */
public class ZennenixTemplateGuidShowCount implements Parcelable
{
    private String guid;
    /**
     * Integer rather than int, so a count that was never set stays null instead of becoming 0.
     */
    private Integer showCount;


    public ZennenixTemplateGuidShowCount() { }

    protected ZennenixTemplateGuidShowCount(Parcel in)
    {
        this.guid = in.readString();
        // readValue pairs with writeValue, which records the value's type before the value itself.
        // That lets a null count survive a round trip through the parcel.
        this.showCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getGuid()
    {
        return guid;
    }

    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    public Integer getShowCount()
    {
        return showCount;
    }

    public void setShowCount(Integer showCount)
    {
        this.showCount = showCount;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateGuidShowCount> CREATOR = new Creator<ZennenixTemplateGuidShowCount>()
    {
        @Override
        public ZennenixTemplateGuidShowCount createFromParcel(Parcel in)
        {
            return new ZennenixTemplateGuidShowCount(in);
        }

        @Override
        public ZennenixTemplateGuidShowCount[] newArray(int size)
        {
            return new ZennenixTemplateGuidShowCount[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(this.guid);
        parcel.writeValue(this.showCount);
    }
}
