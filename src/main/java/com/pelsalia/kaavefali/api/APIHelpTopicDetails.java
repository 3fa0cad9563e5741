/*
 * Holds one help topic, with its id, name, content text and sort order, and copies these four
 * values through a Parcel.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIHelpTopicDetails implements Parcelable {
    @Expose
	private String id = null;
    @Expose
	private String name = null;
    @Expose
	private String content = null;
    /**
     * A boxed Integer that is null by default, so a missing order stays null rather than becoming
     * zero. It is written with the Integer overload and read back with readInteger.
     */
    @Expose
	private Integer order = null;

    public APIHelpTopicDetails() {

    }

    public APIHelpTopicDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The four reads follow exactly the order of the four writes: id, name, content, order. A
        // new field must be added at the same position in both methods, or every later value is
        // read from the wrong place.
        id = ParcelableUtils.readString(in);
        name = ParcelableUtils.readString(in);
        content = ParcelableUtils.readString(in);
        order = ParcelableUtils.readInteger(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out,id);
        ParcelableUtils.write(out,name);
        ParcelableUtils.write(out,content);
        ParcelableUtils.write(out, order);
    }

    public static final Parcelable.Creator<APIHelpTopicDetails> CREATOR = new Parcelable.Creator<APIHelpTopicDetails>() {
        public APIHelpTopicDetails createFromParcel(Parcel in) {
            return new APIHelpTopicDetails(in);
        }

        public APIHelpTopicDetails[] newArray(int size) {
            return new APIHelpTopicDetails[size];
        }
    };

    //<editor-fold desc="Getters & Setters">
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }

    public Integer getOrder() {
        return order;
    }
    //</editor-fold>
}
