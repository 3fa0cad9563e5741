/*
 * Holds a server reply of fourteen nullable fields: ids, a flag, credit and freebie counts, offer
 * and tip texts, a list of credit packs and loyalty-card data. Fields are marked @Expose for Gson,
 * and the class is Parcelable so a reply can move between Android components. readFromParcel and
 * writeToParcel walk the fourteen fields in one shared order. A parcel carries no field names, so
 * changing the order on one side only shifts every later value. The remaining methods are plain
 * accessors.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class APIAddSubmissionImageResult implements Parcelable {

    @Expose
    private Long submissionId;
    @Expose
    private Long autoRequestId;
    @Expose
    private Boolean processInitiated;
    @Expose
    private Integer credits;
    @Expose
    private Integer freebies;
    @Expose
    private String offerTeller;
    @Expose
    private String inappProductCode;
    @Expose
    private String customReadingTip;
    @Expose
    private String customReadingTeller;
    @Expose
    private String autoReadingTip;
    @Expose
    private String discountOffer;
    @Expose
    private ArrayList<APICreditPackDetails> discountPacks;
    @Expose
    private String loyaltyCardId;
    @Expose
    private Integer loyaltyCardFilledSlots;

    /**
     * Every field starts null, so a value the reply did not carry reads as null rather than 0 or
     * false. discountPacks is not assigned here and also keeps its default of null.
     */
    public APIAddSubmissionImageResult() {
        super();
        this.submissionId = null;
        this.autoRequestId = null;
        this.processInitiated = null;
        this.credits = null;
        this.freebies = null;
        this.offerTeller = null;
        this.inappProductCode = null;
        this.customReadingTip = null;
        this.customReadingTeller = null;
        this.autoReadingTip = null;
        this.discountOffer = null;
        this.loyaltyCardId = null;
        this.loyaltyCardFilledSlots = null;
    }

    public APIAddSubmissionImageResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * Reads must follow writeToParcel exactly: two Longs, a Boolean, two Integers, six Strings,
     * the pack list, a String and an Integer.
     */
    private void readFromParcel(Parcel parcel) {
        this.submissionId = ParcelableUtils.readLong(parcel);
        this.autoRequestId = ParcelableUtils.readLong(parcel);
        this.processInitiated = ParcelableUtils.readBoolean(parcel);
        this.credits = ParcelableUtils.readInteger(parcel);
        this.freebies = ParcelableUtils.readInteger(parcel);
        this.offerTeller = ParcelableUtils.readString(parcel);
        this.inappProductCode = ParcelableUtils.readString(parcel);
        this.customReadingTip = ParcelableUtils.readString(parcel);
        this.customReadingTeller = ParcelableUtils.readString(parcel);
        this.autoReadingTip = ParcelableUtils.readString(parcel);
        this.discountOffer = ParcelableUtils.readString(parcel);
        // The cast assumes the list read back is an ArrayList; any other List type would throw
        // ClassCastException here.
        this.discountPacks = (ArrayList<APICreditPackDetails>) ParcelableUtils.readParcelableList(parcel, APICreditPackDetails.class);
        this.loyaltyCardId = ParcelableUtils.readString(parcel);
        this.loyaltyCardFilledSlots = ParcelableUtils.readInteger(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the format readFromParcel expects; a new field has to be
        // added at the same position in both methods.
        ParcelableUtils.write(dest, this.submissionId);
        ParcelableUtils.write(dest, this.autoRequestId);
        ParcelableUtils.write(dest, this.processInitiated);
        ParcelableUtils.write(dest, this.credits);
        ParcelableUtils.write(dest, this.freebies);
        ParcelableUtils.write(dest, this.offerTeller);
        ParcelableUtils.write(dest, this.inappProductCode);
        ParcelableUtils.write(dest, this.customReadingTip);
        ParcelableUtils.write(dest, this.customReadingTeller);
        ParcelableUtils.write(dest, this.autoReadingTip);
        ParcelableUtils.write(dest, this.discountOffer);
        // The pack list sits between discountOffer and loyaltyCardId and is written with flags 0.
        // It has to keep that position on both sides.
        ParcelableUtils.write(dest, this.discountPacks, 0);
        ParcelableUtils.write(dest, this.loyaltyCardId);
        ParcelableUtils.write(dest, this.loyaltyCardFilledSlots);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the object from a parcel.
     * newArray only allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<APIAddSubmissionImageResult> CREATOR = new Parcelable.Creator<APIAddSubmissionImageResult>() {
        public APIAddSubmissionImageResult createFromParcel(Parcel p) {
            return new APIAddSubmissionImageResult(p);
        }

        public APIAddSubmissionImageResult[] newArray(int size) {
            return new APIAddSubmissionImageResult[size];
        }
    };

    public Long getSubmissionId() {
        return submissionId;
    }

    public void setSubmissionId(Long submissionId) {
        this.submissionId = submissionId;
    }

    public Long getAutoRequestId() {
        return autoRequestId;
    }

    public void setAutoRequestId(Long autoRequestId) {
        this.autoRequestId = autoRequestId;
    }

    /**
     * Returns the boxed value, so callers must handle null before treating it as true or false.
     */
    public Boolean getProcessInitiated() {
        return processInitiated;
    }

    public void setProcessInitiated(Boolean processInitiated) {
        this.processInitiated = processInitiated;
    }

    /**
     * Null when the reply carried no value; unboxing it into an int then throws
     * NullPointerException.
     */
    public Integer getCredits() {
        return credits;
    }

    public void setCredits(Integer credits) {
        this.credits = credits;
    }

    public Integer getFreebies() {
        return freebies;
    }

    public void setFreebies(Integer freebies) {
        this.freebies = freebies;
    }

    public String getOfferTeller() {
        return offerTeller;
    }

    public void setOfferTeller(String offerTeller) {
        this.offerTeller = offerTeller;
    }

    public void setInappProductCode(String inAppProductCode) {
        this.inappProductCode = inAppProductCode;
    }

    public String getCustomReadingTip() {
        return customReadingTip;
    }

    public void setCustomReadingTip(String customReadingTip) {
        this.customReadingTip = customReadingTip;
    }

    public String getCustomReadingTeller() {
        return customReadingTeller;
    }

    public void setCustomReadingTeller(String customReadingTeller) {
        this.customReadingTeller = customReadingTeller;
    }

    public String getAutoReadingTip() {
        return autoReadingTip;
    }

    public void setAutoReadingTip(String autoReadingTip) {
        this.autoReadingTip = autoReadingTip;
    }

    public String getDiscountOffer() {
        return discountOffer;
    }

    public void setDiscountOffer(String discountOffer) {
        this.discountOffer = discountOffer;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object.
     */
    public ArrayList<APICreditPackDetails> getDiscountPacks() {
        return discountPacks;
    }

    public void setDiscountPacks(ArrayList<APICreditPackDetails> discountPacks) {
        this.discountPacks = discountPacks;
    }

    public String getLoyaltyCardId() {
        return loyaltyCardId;
    }

    public void setLoyaltyCardId(String loyaltyCardId) {
        this.loyaltyCardId = loyaltyCardId;
    }

    /**
     * Null when the reply carried no value, as with the other boxed numbers.
     */
    public Integer getLoyaltyCardFilledSlots() {
        return loyaltyCardFilledSlots;
    }

    public void setLoyaltyCardFilledSlots(Integer loyaltyCardFilledSlots) {
        this.loyaltyCardFilledSlots = loyaltyCardFilledSlots;
    }
}
