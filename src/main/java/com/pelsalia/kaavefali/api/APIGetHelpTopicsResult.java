/*
 * Wraps a list of APIHelpCategoryDetails, exposed to Gson and parcelled as a single list through
 * ParcelableUtils.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class APIGetHelpTopicsResult implements Parcelable {
    /**
     * Declared as an ArrayList rather than a List, so the getter and setter pass that concrete
     * type. It starts null.
     */
    @Expose
    private ArrayList<APIHelpCategoryDetails> categories = null;


    public APIGetHelpTopicsResult() {
    }

    public APIGetHelpTopicsResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Passing the element class lets the list reader create APIHelpCategoryDetails instances;
        // this call must pair with the list write in writeToParcel.
        categories = ParcelableUtils.readParcelableList(in, APIHelpCategoryDetails.class);
    }

    public static final Parcelable.Creator<APIGetHelpTopicsResult> CREATOR = new Parcelable.Creator<APIGetHelpTopicsResult>() {
        public APIGetHelpTopicsResult createFromParcel(Parcel in) {
            return new APIGetHelpTopicsResult(in);
        }

        public APIGetHelpTopicsResult[] newArray(int size) {
            return new APIGetHelpTopicsResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, categories, 0);
    }

    public ArrayList<APIHelpCategoryDetails> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<APIHelpCategoryDetails> categories) {
        this.categories = categories;
    }
}
