/*
 * Holds a result string, a transaction id and a list of guid and show-count pairs, and carries
 * them as a Parcelable. The list is written as a typed list and rebuilt with
 * ZennenixTemplateGuidShowCount.CREATOR. The Parcel constructor reads the three values in the
 * order writeToParcel writes them.
 */
package com.zennenix.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ZennenixTemplateNotifyResult implements Parcelable
{
    private String result;
    private String transactionId;
    /**
     * One entry per guid and count pair. Stays null unless set, mapped from JSON, or read back
     * from a non-null list.
     */
    private ArrayList<ZennenixTemplateGuidShowCount> templateResult;

    public ZennenixTemplateNotifyResult() { }

    /**
     * Reads result, transactionId, then the list. This order must match writeToParcel.
     */
    protected ZennenixTemplateNotifyResult(Parcel in)
    {
        this.result = in.readString();
        this.transactionId = in.readString();
        // A list written as null is read back as null; an empty list is read back as empty.
        this.templateResult = in.createTypedArrayList(ZennenixTemplateGuidShowCount.CREATOR);
    }

    public String getResult()
    {
        return result;
    }

    public ArrayList<ZennenixTemplateGuidShowCount> getTemplateResult()
    {
        return templateResult;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setTemplateResult(ArrayList<ZennenixTemplateGuidShowCount> templateResult)
    {
        this.templateResult = templateResult;
    }

    public void setTransactionId(String transactionId)
    {
        this.transactionId = transactionId;
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Creator<ZennenixTemplateNotifyResult> CREATOR = new Creator<ZennenixTemplateNotifyResult>()
    {
        @Override
        public ZennenixTemplateNotifyResult createFromParcel(Parcel in)
        {
            return new ZennenixTemplateNotifyResult(in);
        }

        @Override
        public ZennenixTemplateNotifyResult[] newArray(int size)
        {
            return new ZennenixTemplateNotifyResult[size];
        }
    };

    public void writeToParcel(Parcel parcel, int i)
    {
        // Any change to this order needs the same change in the Parcel constructor.
        parcel.writeString(this.result);
        parcel.writeString(this.transactionId);
        parcel.writeTypedList(this.templateResult);
    }
}
