/*
 * Carries one reading's data as the API sends it: Gson fills the @Expose fields, and the
 * Parcelable methods let the object pass between Android components. readFromParcel restores
 * fields in exactly the order writeToParcel writes them. The nested teller details travel as a
 * child Parcelable, and the date getters turn stored seconds into Date objects.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class APIReadingDetails implements Parcelable {
    @Expose
    public Long id;

    @Expose
    public String telling;
    @Expose
    public Long dateCreated;
    @Expose
    public Long dateRead;
    @Expose
    public String symbols;

    @Expose
    public Integer rating;
    @Expose
    public Boolean isLate;
    @Expose
    public Boolean isDeleted;

    @Expose
    public String tellerName;

    @Expose
    public APIUserDetails tellerDetails;

    public Long getId() {
        return id;
    }

    public String getTelling() {
        return telling;
    }

    public String getSymbols() {
        return symbols;
    }

    public String getTellerName() {
        return tellerName;
    }

    /**
     * Timestamps are held in seconds, and Date wants milliseconds, so 1500000000 becomes
     * 1500000000000.
     */
    public Date getDateCreated() {
        return new Date(dateCreated * 1000);
    }

    public Date getDateRead() {
        // If no read time was set, this returns null instead of unboxing a null Long.
        if(dateRead==null) return null;
        return new Date(dateRead * 1000);
    }

    public Integer getRating() {
        return rating;
    }

    public Boolean getIsLate() {
        return isLate;
    }


    /**
     * CREATOR calls this constructor to rebuild an instance, so every field comes from the parcel
     * and not from Gson.
     */
    public APIReadingDetails(Parcel parcel){
        this();
        readFromParcel(parcel);
    }

    public APIReadingDetails(){

    }

    /**
     * Parcel values are positional, so this order must match writeToParcel line for line. Swapping
     * two reads would shift every later field into the wrong slot.
     */
    private void readFromParcel(Parcel in) {
        this.id = ParcelableUtils.readLong(in);
        this.telling = ParcelableUtils.readString(in);

        this.dateCreated = ParcelableUtils.readLong(in);
        this.dateRead = ParcelableUtils.readLong(in);
        this.rating = ParcelableUtils.readInteger(in);
        this.isLate = ParcelableUtils.readBoolean(in);
        this.isDeleted = ParcelableUtils.readBoolean(in);
        this.symbols = ParcelableUtils.readString(in);
        this.tellerName = ParcelableUtils.readString(in);

        // The nested user details are read last, matching the final write.
        this.tellerDetails = ParcelableUtils.readParcelable(in, APIUserDetails.class);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.write(dest, id);
        ParcelableUtils.write(dest, telling);
        ParcelableUtils.write(dest, dateCreated);
        ParcelableUtils.write(dest, dateRead);
        ParcelableUtils.write(dest, rating);
        ParcelableUtils.write(dest, isLate.booleanValue());
        ParcelableUtils.write(dest, isDeleted.booleanValue());
        ParcelableUtils.write(dest, symbols);
        ParcelableUtils.write(dest, tellerName);


        ParcelableUtils.write(dest, tellerDetails, 0);

    }

    /**
     * Android looks up this static CREATOR by name when it unparcels the object.
     */
    public static final Creator<APIReadingDetails> CREATOR = new Creator<APIReadingDetails>() {
        @Override
        public APIReadingDetails createFromParcel(Parcel parcel) {
            return new APIReadingDetails(parcel);
        }

        @Override
        public APIReadingDetails[] newArray(int i) {
            return new APIReadingDetails[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }




}
