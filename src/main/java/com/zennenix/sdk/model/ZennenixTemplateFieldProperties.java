package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Display properties built by ZennenixTemplateField.getProperties(). fontSize has any "px" already
 * removed, and the colours are kept as the raw strings from the JSON.
 */
public class ZennenixTemplateFieldProperties implements Parcelable
{
    private ZennenixRect frame;
    private String fontSize;
    private String fontColor;
    private String backgroundColor;

    public ZennenixTemplateFieldProperties() { }

    protected ZennenixTemplateFieldProperties(Parcel in)
    {
        // ZennenixRect's class loader is used so the nested Parcelable can be created. A null frame
        // written by writeParcelable reads back as null.
        this.frame = in.readParcelable(ZennenixRect.class.getClassLoader());
        this.fontSize = in.readString();
        this.fontColor = in.readString();
        this.backgroundColor = in.readString();
    }

    public String getBackgroundColor()
    {
        return backgroundColor;
    }

    public String getFontColor()
    {
        return fontColor;
    }

    public String getFontSize()
    {
        return fontSize;
    }

    public ZennenixRect getFrame()
    {
        return frame;
    }

    public void setBackgroundColor(String backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public void setFontColor(String fontColor)
    {
        this.fontColor = fontColor;
    }

    public void setFontSize(String fontSize)
    {
        this.fontSize = fontSize;
    }

    public void setFrame(ZennenixRect frame)
    {
        this.frame = frame;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateFieldProperties> CREATOR = new Creator<ZennenixTemplateFieldProperties>()
    {
        @Override
        public ZennenixTemplateFieldProperties createFromParcel(Parcel in)
        {
            return new ZennenixTemplateFieldProperties(in);
        }

        @Override
        public ZennenixTemplateFieldProperties[] newArray(int size)
        {
            return new ZennenixTemplateFieldProperties[size];
        }
    };

    /**
     * Order must match the Parcel constructor: the frame first, then fontSize, fontColor and
     * backgroundColor.
     */
    public void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeParcelable(this.frame, i);
        parcel.writeString(this.fontSize);
        parcel.writeString(this.fontColor);
        parcel.writeString(this.backgroundColor);
    }
}
