/*
 * Wraps the list of user message details returned by the API. It passes the list through a Parcel
 * as one value, written and read by ParcelableUtils with APIUserMessageDetails as the element
 * class.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class APIGetUserMessagesResult implements Parcelable {
    /**
     * Starts as null rather than empty, so callers of getMessages must handle null when neither
     * Gson, the setter nor a Parcel has set it.
     */
    @Expose
    private ArrayList<APIUserMessageDetails> messages = null;

    public APIGetUserMessagesResult() {

    }

    public APIGetUserMessagesResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Replaces the field outright with the list ParcelableUtils reads, instead of adding to an
        // existing one.
        messages = ParcelableUtils.readParcelableList(in, APIUserMessageDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, messages, 0);
    }

    public static final Parcelable.Creator<APIGetUserMessagesResult> CREATOR = new Parcelable.Creator<APIGetUserMessagesResult>() {
        public APIGetUserMessagesResult createFromParcel(Parcel in) {
            return new APIGetUserMessagesResult(in);
        }

        public APIGetUserMessagesResult[] newArray(int size) {
            return new APIGetUserMessagesResult[size];
        }
    };

    //<editor-fold desc="Getters & Setters">
    public ArrayList<APIUserMessageDetails> getMessages() {
        return messages;
    }

    public void setMessages(ArrayList<APIUserMessageDetails> messages) {
        this.messages = messages;
    }
    //</editor-fold>
}
