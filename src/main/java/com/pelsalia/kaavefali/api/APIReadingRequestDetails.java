/*
 * Holds one reading request as the API returns it and lets it cross Android component boundaries
 * as a Parcelable. Gson fills the @Expose fields, and writeToParcel and readFromParcel flatten and
 * restore them in one fixed sequence. The linked reading, when there is one, is carried as a
 * nested APIReadingDetails parcel. The request and close times are stored in seconds and turned
 * into Date objects by the getters.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class APIReadingRequestDetails implements Parcelable {
    @Expose
    public Long id;
    @Expose
    public Long dateRequested;
    @Expose
    public Long dateClosed;
    @Expose
    public Boolean isValid;
    @Expose
    public String url;
    @Expose
    public String comment;
    @Expose
    public String reply;

    @Expose
    public String recordingUrl;

    @Expose
    public String readingMode;


    @Expose
    public String requestedTeller;

    /**
     * This embeds the full reading object, so parcelling a request also parcels the reading and
     * its teller details.
     */
    @Expose
    public APIReadingDetails readingDetails;


    @Expose
    public Boolean expedited;

    @Expose
    public Boolean interactive;


    public Long getId() {
        return id;
    }

    /**
     * Seconds are scaled to milliseconds, so 1700000000 becomes 1700000000000 ms.
     */
    public Date getDateRequested() {
        return new Date(dateRequested * 1000);
    }

    /**
     * A missing close time yields null rather than a Date.
     */
    public Date getDateClosed() {
        if (dateClosed != null) {
            return new Date(dateClosed * 1000);
        } else {
            return null;
        }

    }

    public String getComment() {
        return comment;
    }

    public String getReply() {
        return reply;
    }

    public String getRequestedTeller() {
        return requestedTeller;
    }

    public String getReadingMode() {
        return readingMode;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }

    public String getUrl() {
        return url;
    }

    public Boolean getIsValid() {
        return isValid;
    }

    public Boolean getExpedited() {
        return expedited;
    }

    public Boolean getInteractive() {
        return interactive;
    }

    public APIReadingDetails getReadingDetails() {
        return readingDetails;
    }


    public APIReadingRequestDetails(){

    }

    /**
     * CREATOR uses this constructor, and it fills every field from the parcel.
     */
    public APIReadingRequestDetails(Parcel parcel){
        this();
        readFromParcel(parcel);
    }
    /**
     * The reads follow writeToParcel's order, not the order the fields are declared in. For
     * example, url is declared before comment but is parcelled after reply. Any new field must go
     * in the same position on both sides.
     */
    private void readFromParcel(Parcel in) {
        this.id = ParcelableUtils.readLong(in);
        this.dateRequested = ParcelableUtils.readLong(in);
        this.dateClosed = ParcelableUtils.readLong(in);
        this.isValid = ParcelableUtils.readBoolean(in);

        this.comment = ParcelableUtils.readString(in);
        this.reply = ParcelableUtils.readString(in);
        this.url = ParcelableUtils.readString(in);
        this.requestedTeller = ParcelableUtils.readString(in);
        this.readingMode = ParcelableUtils.readString(in);
        this.recordingUrl = ParcelableUtils.readString(in);
        this.expedited = ParcelableUtils.readBoolean(in);
        this.interactive = ParcelableUtils.readBoolean(in);
        // The nested reading is read last, mirroring the final write.
        this.readingDetails = ParcelableUtils.readParcelable(in, APIReadingDetails.class);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableUtils.write(dest, id);
        ParcelableUtils.write(dest, dateRequested);
        ParcelableUtils.write(dest, dateClosed);
        ParcelableUtils.write(dest, isValid.booleanValue());
        ParcelableUtils.write(dest, comment);
        ParcelableUtils.write(dest, reply);
        ParcelableUtils.write(dest, url);
        ParcelableUtils.write(dest, requestedTeller);
        ParcelableUtils.write(dest, readingMode);
        ParcelableUtils.write(dest, recordingUrl);
        ParcelableUtils.write(dest, expedited.booleanValue());
        ParcelableUtils.write(dest, interactive.booleanValue());
        // The nested reading is written with flags 0 and is restored by readParcelable in
        // readFromParcel.
        ParcelableUtils.write(dest, readingDetails, 0);

    }

    /**
     * Android uses this static CREATOR to rebuild requests and to allocate typed arrays of them.
     */
    public static final Creator<APIReadingRequestDetails> CREATOR = new Creator<APIReadingRequestDetails>() {
        @Override
        public APIReadingRequestDetails createFromParcel(Parcel parcel) {
            return new APIReadingRequestDetails(parcel);
        }

        @Override
        public APIReadingRequestDetails[] newArray(int i) {
            return new APIReadingRequestDetails[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }



}
