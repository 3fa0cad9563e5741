/*
 * Holds the result of a chat ping: a request id, an auto-request id and the chat details. It
 * copies them through a Parcel, writing the two Long ids before the nested APIChatDetails and
 * reading them back in the same order. Every field has a getter and a setter.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIPingChatResult implements Parcelable {
    @Expose
    private Long requestId;

    @Expose
    private Long autoRequestId;

    @Expose
    private APIChatDetails chatDetails = null ;


    public APIPingChatResult() {

    }

    public APIPingChatResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // requestId must be read before autoRequestId. Both are Longs in adjacent positions, so
        // swapping them here alone would silently exchange the two values rather than fail.
        requestId = ParcelableUtils.readLong(in);
        autoRequestId = ParcelableUtils.readLong(in);
        chatDetails = ParcelableUtils.readParcelable(in,APIChatDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, requestId);
        ParcelableUtils.write(out, autoRequestId);
        ParcelableUtils.write(out, chatDetails, 0);
    }

    public static final Parcelable.Creator<APIPingChatResult> CREATOR = new Parcelable.Creator<APIPingChatResult>() {
        public APIPingChatResult createFromParcel(Parcel in) {
            return new APIPingChatResult(in);
        }

        public APIPingChatResult[] newArray(int size) {
            return new APIPingChatResult[size];
        }
    };

    //<editor-fold desc="Getters & Setters">
    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public Long getAutoRequestId() {
        return autoRequestId;
    }

    public void setAutoRequestId(Long autoRequestId) {
        this.autoRequestId = autoRequestId;
    }

    public APIChatDetails getChatDetails() {
        return chatDetails;
    }

    public void setChatDetails(APIChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }
    //</editor-fold>
}
