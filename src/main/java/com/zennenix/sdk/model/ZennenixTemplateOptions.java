/*
 * Holds four nullable Integer settings for a template and carries them as a Parcelable. Each value
 * is written with writeValue and read back with readValue, so a value that was never set stays
 * null after the trip. The Parcel constructor reads the four values in the same order
 * writeToParcel writes them. toString prints all four values, with null shown as "null".
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ZennenixTemplateOptions implements Parcelable
{
    /**
     * Boxed Integer fields default to null when the no-arg constructor is used or a key is absent
     * from the JSON. Callers must check for null before unboxing.
     */
    private Integer minFrequency;
    private Integer maxTimes;
    private Integer duration;
    private Integer showCount;

    public ZennenixTemplateOptions() { }

    protected ZennenixTemplateOptions(Parcel in)
    {
        // Reads minFrequency, maxTimes, duration, then showCount. This sequence must match
        // writeToParcel, because the parcel holds no field names.
        this.minFrequency = (Integer) in.readValue(Integer.class.getClassLoader());
        this.maxTimes = (Integer) in.readValue(Integer.class.getClassLoader());
        this.duration = (Integer) in.readValue(Integer.class.getClassLoader());
        this.showCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public Integer getDuration()
    {
        return duration;
    }

    public Integer getMaxTimes()
    {
        return maxTimes;
    }

    public Integer getMinFrequency()
    {
        return minFrequency;
    }

    public Integer getShowCount()
    {
        return showCount;
    }

    public void setDuration(Integer duration)
    {
        this.duration = duration;
    }

    public void setMaxTimes(Integer maxTimes)
    {
        this.maxTimes = maxTimes;
    }

    public void setMinFrequency(Integer minFrequency)
    {
        this.minFrequency = minFrequency;
    }

    public void setShowCount(Integer showCount)
    {
        this.showCount = showCount;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateOptions> CREATOR = new Creator<ZennenixTemplateOptions>()
    {
        @Override
        public ZennenixTemplateOptions createFromParcel(Parcel in)
        {
            return new ZennenixTemplateOptions(in);
        }

        @Override
        public ZennenixTemplateOptions[] newArray(int size)
        {
            return new ZennenixTemplateOptions[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        // writeValue tags each value with its type, so null is written as a null marker rather
        // than as 0.
        parcel.writeValue(this.minFrequency);
        parcel.writeValue(this.maxTimes);
        parcel.writeValue(this.duration);
        parcel.writeValue(this.showCount);
    }

    @Override
    public String toString()
    {
        // String concatenation prints a null field as "null", e.g. "minFrequency=null".
        return "ZennenixTemplateOptions{" +
                "minFrequency=" + minFrequency +
                ", maxTimes=" + maxTimes +
                ", duration=" + duration +
                ", showCount=" + showCount +
                '}';
    }
}
