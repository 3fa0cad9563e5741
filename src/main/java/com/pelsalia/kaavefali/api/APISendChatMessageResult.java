/*
 * Holds the server's answer to sending a chat message: two request ids, a local id string and
 * optional chat details. Gson fills the @Expose fields, and the Parcelable methods let the result
 * move between Android components. The read and write methods walk the same field sequence, and
 * the chat details ride along as a nested parcel.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APISendChatMessageResult implements Parcelable {
    @Expose
    private Long requestId;

    @Expose
    private Long autoRequestId;

    @Expose
    private String localId;

    /**
     * This stays null unless the response or the parcel supplies chat details.
     */
    @Expose
    private APIChatDetails chatDetails = null;


    public APISendChatMessageResult() {

    }


    public APISendChatMessageResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * The order must match writeToParcel exactly, because a parcel holds no field names, only a
     * sequence of values.
     */
    private void readFromParcel(Parcel in) {
        this.requestId = ParcelableUtils.readLong(in);
        this.autoRequestId = ParcelableUtils.readLong(in);
        this.localId = ParcelableUtils.readString(in);
        this.chatDetails = ParcelableUtils.readParcelable(in, APIChatDetails.class);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.write(dest, requestId);
        ParcelableUtils.write(dest, autoRequestId);
        ParcelableUtils.write(dest, localId);
        // The nested chat details are written last, with flags 0, and are read back by
        // readParcelable.
        ParcelableUtils.write(dest, chatDetails, 0);
    }

    /**
     * Android looks up this static CREATOR to unparcel results.
     */
    public static final Creator<APISendChatMessageResult> CREATOR = new Creator<APISendChatMessageResult>() {
        @Override
        public APISendChatMessageResult createFromParcel(Parcel parcel) {
            return new APISendChatMessageResult(parcel);
        }

        @Override
        public APISendChatMessageResult[] newArray(int i) {
            return new APISendChatMessageResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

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

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public APIChatDetails getChatDetails() {
        return chatDetails;
    }

    public void setChatDetails(APIChatDetails chatDetails) {
        this.chatDetails = chatDetails;
    }
}
