/*
 * Models a help category with an id, a name, a sort order and its list of help topics, and copies
 * it through a Parcel. Fields are written as id, name, order, topics and read back in that same
 * order. Each topic goes through ParcelableUtils as an APIHelpTopicDetails. Only getters are
 * offered, so values arrive through Gson or a Parcel.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class APIHelpCategoryDetails implements Parcelable {
    @Expose
	private String id = null;
    @Expose
    private String name = null;
    @Expose
    private Integer order = null;
    @Expose
    private List<APIHelpTopicDetails> topics = new ArrayList<APIHelpTopicDetails>();

    public APIHelpCategoryDetails() {

    }

    public APIHelpCategoryDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        id = ParcelableUtils.readString(in);
        name = ParcelableUtils.readString(in);
        order = ParcelableUtils.readInteger(in);
        topics = ParcelableUtils.readParcelableList(in,APIHelpTopicDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out,id);
        ParcelableUtils.write(out,name);
        ParcelableUtils.write(out, order);
        ParcelableUtils.write(out, topics,0);
    }

    public static final Parcelable.Creator<APIHelpCategoryDetails> CREATOR = new Parcelable.Creator<APIHelpCategoryDetails>() {
        public APIHelpCategoryDetails createFromParcel(Parcel in) {
            return new APIHelpCategoryDetails(in);
        }

        public APIHelpCategoryDetails[] newArray(int size) {
            return new APIHelpCategoryDetails[size];
        }
    };


    //<editor-fold desc="Getters & Setters">
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getOrder() {
        return order;
    }

    public List<APIHelpTopicDetails> getTopics() {
        return topics;
    }
    //</editor-fold>
}
