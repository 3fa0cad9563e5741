/*
 * Holds the API's answer to storing an address string: the address, a switchUser flag and optional
 * user details. Gson fills the @Expose fields, and the Parcelable methods move the object between
 * Android components. The read and write methods use one shared order: address, then flag, then
 * the nested user details.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIStoreMACAddressResult implements Parcelable {
    @Expose
    private String address = null;

    @Expose
    private Boolean switchUser = null;

    @Expose
    private APIUserDetails userDetails;

    public APIStoreMACAddressResult() {

    }


    public APIStoreMACAddressResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * The read order must mirror writeToParcel, because values in a parcel are positional.
     */
    private void readFromParcel(Parcel in) {
        this.address = ParcelableUtils.readString(in);
        this.switchUser = ParcelableUtils.readBoolean(in);
        this.userDetails = ParcelableUtils.readParcelable(in, APIUserDetails.class);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.write(dest, address);
        ParcelableUtils.write(dest, switchUser.booleanValue());
        // The user details go in as a nested Parcelable with flags 0, last in the sequence.
        ParcelableUtils.write(dest, userDetails, 0);

    }

    /**
     * Android uses this static CREATOR to rebuild the object from a parcel.
     */
    public static final Creator<APIStoreMACAddressResult> CREATOR = new Creator<APIStoreMACAddressResult>() {
        @Override
        public APIStoreMACAddressResult createFromParcel(Parcel parcel) {
            return new APIStoreMACAddressResult(parcel);
        }

        @Override
        public APIStoreMACAddressResult[] newArray(int i) {
            return new APIStoreMACAddressResult[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getSwitchUser() {
        return switchUser;
    }

    public void setSwitchUser(Boolean switchUser) {
        this.switchUser = switchUser;
    }

    public APIUserDetails getUserDetails() {
        return userDetails;
    }

    public void setUserDetails(APIUserDetails userDetails) {
        this.userDetails = userDetails;
    }
}
