/*
 * Holds one message item (a sender flag, a type, the content and a timestamp) in fields marked for
 * Gson, and carries it between Android components as a Parcelable. CREATOR and the Parcel
 * constructor rebuild an instance by reading the fields in the same order that writeToParcel
 * writes them, so the two sequences must stay aligned whenever a field is added.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIUserMessageItemDetails implements Parcelable{
    public static final Creator<APIUserMessageItemDetails> CREATOR = new Creator<APIUserMessageItemDetails>() {
        @Override
        public APIUserMessageItemDetails createFromParcel(Parcel source) {
            return new APIUserMessageItemDetails(source);
        }

        @Override
        public APIUserMessageItemDetails[] newArray(int size) {
            return new APIUserMessageItemDetails[size];
        }
    };
    @Expose
    private Boolean byUser = null;

    @Expose
    private String type = null;

    @Expose
    private String content = null;

    @Expose
    private Long timestamp = null;

    public APIUserMessageItemDetails(){
    }

    public APIUserMessageItemDetails(Parcel in){
        this();
        readFromParcel(in);
    }

    /**
     * The order must match writeToParcel exactly: flag, type, content, timestamp. A mismatch
     * shifts every later read onto the wrong value.
     */
    private void readFromParcel(Parcel in){
        byUser = ParcelableUtils.readBoolean(in);
        type = ParcelableUtils.readString(in);
        content = ParcelableUtils.readString(in);
        timestamp = ParcelableUtils.readLong(in);
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags){
        // A null byUser is written as false here, so the flag is never passed as null.
        ParcelableUtils.write(dest, Boolean.TRUE.equals(byUser));
        ParcelableUtils.write(dest, type);
        ParcelableUtils.write(dest, content);
        ParcelableUtils.write(dest, timestamp);
    }

    public Boolean getByUser() {
        return byUser;
    }

    public String getType(){
        return type;
    }

    public String getContent() {
        return content;
    }

    public Long getTimestamp(){
        return timestamp;
    }
}
