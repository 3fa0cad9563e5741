/*
 * Holds the result of rating a chat: a request id, an auto-request id, a rating and the chat
 * details, which it copies through a Parcel. The write order is requestId, autoRequestId,
 * chatDetails, rating. That differs from the field declaration order, and readFromParcel follows
 * the write order. Every field has a getter and a setter.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIRateChatResult implements Parcelable {
    @Expose
    private Long requestId;

    @Expose
    private Long autoRequestId;

    /**
     * A boxed Integer that stays null until the API or setRating supplies it; no range is checked
     * here.
     */
    @Expose
    private Integer rating;

    @Expose
    private APIChatDetails chatDetails = null ;


    public APIRateChatResult() {

    }

    public APIRateChatResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        requestId = ParcelableUtils.readLong(in);
        autoRequestId = ParcelableUtils.readLong(in);
        chatDetails = ParcelableUtils.readParcelable(in,APIChatDetails.class);
        // rating is read last because writeToParcel writes it after chatDetails. Reading it right
        // after the ids would consume data that belongs to the chat details.
        rating = ParcelableUtils.readInteger(in);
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
        ParcelableUtils.write(out,rating);
    }

    public static final Parcelable.Creator<APIRateChatResult> CREATOR = new Parcelable.Creator<APIRateChatResult>() {
        public APIRateChatResult createFromParcel(Parcel in) {
            return new APIRateChatResult(in);
        }

        public APIRateChatResult[] newArray(int size) {
            return new APIRateChatResult[size];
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

    public Integer getRating() {
        return rating;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public APIChatDetails getChatDetails() {
        return chatDetails;
    }

    public void setChatDetails(APIChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }
    //</editor-fold>
}
