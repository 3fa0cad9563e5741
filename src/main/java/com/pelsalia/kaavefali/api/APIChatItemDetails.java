/*
 * Represents one item in a chat list: an id, an item type, a control type, message text, a symbol
 * code, a Long timestamp and a new-item flag. It parcels these with Parcel's typed calls so that
 * APIChatDetails can embed a list of them using writeTypedList and this CREATOR.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

public class APIChatItemDetails implements Parcelable {

    @Expose
    private String id;
    @Expose
    private String itemType;
    @Expose
    private String controlType;
    @Expose
    private String message;
    @Expose
    private String symbolCode;
    @Expose
    private Long timestamp;
    @Expose
    private Boolean newItem;

    public String getId() {
        return id;
    }

    public String getItemType() {
        return itemType;
    }

    public String getControlType() {
        return controlType;
    }

    public String getMessage() {
        return message;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Collapses the nullable flag to true or false: null and false both give false, and only a
     * stored true gives true.
     */
    public Boolean isNewItem() {
        return newItem != null && newItem;
    }

    public APIChatItemDetails() {
    }

    public static final Parcelable.Creator<APIChatItemDetails> CREATOR = new Parcelable.Creator<APIChatItemDetails>() {
        public APIChatItemDetails createFromParcel(Parcel in) {
            return new APIChatItemDetails(in);
        }

        public APIChatItemDetails[] newArray(int size) {
            return new APIChatItemDetails[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public APIChatItemDetails(Parcel in) {
        this();
        this.readFromParcel(in);
    }

    /**
     * Reads in the order writeToParcel writes. The timestamp comes back as a boxed long, and the
     * flag is rebuilt from an int with a > 0 test.
     */
    private void readFromParcel(Parcel in) {
        id = in.readString();
        itemType = in.readString();
        controlType = in.readString();
        message = in.readString();
        symbolCode = in.readString();
        timestamp = in.readLong();
        newItem = in.readInt() > 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(itemType);
        out.writeString(controlType);
        out.writeString(message);
        out.writeString(symbolCode);
        out.writeLong(timestamp);
        // Writes through isNewItem() rather than the field itself. A null flag is therefore sent
        // as 0 and read back as false: null → 0 → false.
        out.writeInt(isNewItem() ? 1 : 0);
    }
}
