/*
 * Holds a server reply of twenty-three nullable fields: ids, a delay flag, credit and freebie
 * counts, several URLs, message-of-the-day and Twitter texts, subscription data, free-reading-coin
 * data and a nested APITargetedAdDetails. Fields are marked @Expose for Gson, and the class is
 * Parcelable so the reply can move between Android components. The nested ad details have the type
 * TargetedAdsHelper.setDetailsWithAdDetails takes, so a reply's ad can be handed to that method
 * directly. readFromParcel and writeToParcel share one field order, and the parcel depends on
 * nothing else.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIAddSubmissionResult implements Parcelable {

    @Expose
    private Long submissionId;
    @Expose
    private Long autoRequestId;
    @Expose
    private Boolean hasDelay;
    @Expose
    private Integer credits;
    @Expose
    private Integer freebies;
    @Expose
    private String teller;
    @Expose
    private String persona;
    @Expose
    private String url;
    @Expose
    private String imageUrl;
    @Expose
    private String imageUrlBack;
    @Expose
    private String imageUrlPlate;
    @Expose
    private String motd;
    @Expose
    private String motdUrl;
    @Expose
    private String motdApp;
    @Expose
    private String twitterMessage;
    @Expose
    private String twitterTweet;
    @Expose
    private String twitterUrl;
    @Expose
    private String twitterHashtag;
    @Expose
    private String subscriptionType;
    @Expose
    private String subscriptionEndDate;
    @Expose
    private String freeReadingCoin;
    @Expose
    private String freeReadingCoinType;
    @Expose
    private APITargetedAdDetails adDetails;

    /**
     * All twenty-three fields are set to null here, so a key the reply leaves out stays null.
     */
    public APIAddSubmissionResult() {
        super();
        this.submissionId = null;
        this.autoRequestId = null;
        this.hasDelay = null;
        this.credits = null;
        this.freebies = null;
        this.teller = null;
        this.persona = null;
        this.url = null;
        this.imageUrl = null;
        this.imageUrlBack = null;
        this.imageUrlPlate = null;
        this.motd = null;
        this.motdUrl = null;
        this.motdApp = null;
        this.twitterMessage = null;
        this.twitterTweet = null;
        this.twitterUrl = null;
        this.twitterHashtag = null;
        this.subscriptionType = null;
        this.subscriptionEndDate = null;
        this.freeReadingCoin = null;
        this.freeReadingCoinType = null;
        this.adDetails = null;
    }

    public APIAddSubmissionResult(Parcel parcel) {
        this();
        readFromParcel(parcel);
    }

    /**
     * Reads must match writeToParcel step for step: two Longs, a Boolean, two Integers, seventeen
     * Strings, then the nested ad details.
     */
    private void readFromParcel(Parcel parcel) {
        this.submissionId = ParcelableUtils.readLong(parcel);
        this.autoRequestId = ParcelableUtils.readLong(parcel);
        this.hasDelay = ParcelableUtils.readBoolean(parcel);
        this.credits = ParcelableUtils.readInteger(parcel);
        this.freebies = ParcelableUtils.readInteger(parcel);
        this.teller = ParcelableUtils.readString(parcel);
        this.persona = ParcelableUtils.readString(parcel);
        this.url = ParcelableUtils.readString(parcel);
        this.imageUrl = ParcelableUtils.readString(parcel);
        this.imageUrlBack = ParcelableUtils.readString(parcel);
        this.imageUrlPlate = ParcelableUtils.readString(parcel);
        this.motd = ParcelableUtils.readString(parcel);
        this.motdUrl = ParcelableUtils.readString(parcel);
        this.motdApp = ParcelableUtils.readString(parcel);
        this.twitterMessage = ParcelableUtils.readString(parcel);
        this.twitterTweet = ParcelableUtils.readString(parcel);
        this.twitterUrl = ParcelableUtils.readString(parcel);
        this.twitterHashtag = ParcelableUtils.readString(parcel);
        this.subscriptionType = ParcelableUtils.readString(parcel);
        // The end date is kept as the text received; nothing in this class parses it.
        this.subscriptionEndDate = ParcelableUtils.readString(parcel);
        this.freeReadingCoin = ParcelableUtils.readString(parcel);
        this.freeReadingCoinType = ParcelableUtils.readString(parcel);
        // Read last because it is written last; a new field must be appended after it in both
        // methods together.
        this.adDetails = ParcelableUtils.readParcelable(parcel, APITargetedAdDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the whole parcel format, since a parcel carries no field names.
        ParcelableUtils.write(dest, this.submissionId);
        ParcelableUtils.write(dest, this.autoRequestId);
        ParcelableUtils.write(dest, this.hasDelay);
        ParcelableUtils.write(dest, this.credits);
        ParcelableUtils.write(dest, this.freebies);
        ParcelableUtils.write(dest, this.teller);
        ParcelableUtils.write(dest, this.persona);
        ParcelableUtils.write(dest, this.url);
        ParcelableUtils.write(dest, this.imageUrl);
        ParcelableUtils.write(dest, this.imageUrlBack);
        ParcelableUtils.write(dest, this.imageUrlPlate);
        ParcelableUtils.write(dest, this.motd);
        ParcelableUtils.write(dest, this.motdUrl);
        ParcelableUtils.write(dest, this.motdApp);
        ParcelableUtils.write(dest, this.twitterMessage);
        ParcelableUtils.write(dest, this.twitterTweet);
        ParcelableUtils.write(dest, this.twitterUrl);
        ParcelableUtils.write(dest, this.twitterHashtag);
        ParcelableUtils.write(dest, this.subscriptionType);
        ParcelableUtils.write(dest, this.subscriptionEndDate);
        ParcelableUtils.write(dest, this.freeReadingCoin);
        ParcelableUtils.write(dest, this.freeReadingCoinType);
        // The nested ad details are written with flags 0, and this call must stay the last write
        // to match the last read.
        ParcelableUtils.write(dest, this.adDetails, 0);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild the reply; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Parcelable.Creator<APIAddSubmissionResult> CREATOR = new Parcelable.Creator<APIAddSubmissionResult>() {
        public APIAddSubmissionResult createFromParcel(Parcel p) {
            return new APIAddSubmissionResult(p);
        }

        public APIAddSubmissionResult[] newArray(int size) {
            return new APIAddSubmissionResult[size];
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
     * Returns the boxed flag, which may be null; testing it directly as a boolean would throw.
     */
    public Boolean getHasDelay() {
        return hasDelay;
    }

    public void setHasDelay(Boolean hasDelay) {
        this.hasDelay = hasDelay;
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

    /**
     * Null when the reply carried no value, as with credits.
     */
    public Integer getFreebies() {
        return freebies;
    }

    public void setFreebies(Integer freebies) {
        this.freebies = freebies;
    }

    public String getTeller() {
        return teller;
    }

    public void setTeller(String teller) {
        this.teller = teller;
    }

    public String getPersona() {
        return persona;
    }

    public void setPersona(String persona) {
        this.persona = persona;
    }

    /**
     * Returned exactly as received; nothing in this class checks that it is a well-formed URL.
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImageUrlBack() {
        return imageUrlBack;
    }

    public void setImageUrlBack(String imageUrlBack) {
        this.imageUrlBack = imageUrlBack;
    }

    public String getImageUrlPlate() {
        return imageUrlPlate;
    }

    public void setImageUrlPlate(String imageUrlPlate) {
        this.imageUrlPlate = imageUrlPlate;
    }

    public String getMotd() {
        return motd;
    }

    public void setMotd(String motd) {
        this.motd = motd;
    }

    public String getMotdUrl() {
        return motdUrl;
    }

    public void setMotdUrl(String motdUrl) {
        this.motdUrl = motdUrl;
    }

    public String getMotdApp() {
        return motdApp;
    }

    public void setMotdApp(String motdApp) {
        this.motdApp = motdApp;
    }

    public String getTwitterMessage() {
        return twitterMessage;
    }

    public void setTwitterMessage(String twitterMessage) {
        this.twitterMessage = twitterMessage;
    }

    public String getTwitterTweet() {
        return twitterTweet;
    }

    public void setTwitterTweet(String twitterTweet) {
        this.twitterTweet = twitterTweet;
    }

    public String getTwitterUrl() {
        return twitterUrl;
    }

    public void setTwitterUrl(String twitterUrl) {
        this.twitterUrl = twitterUrl;
    }

    public String getTwitterHashtag() {
        return twitterHashtag;
    }

    public void setTwitterHashtag(String twitterHashtag) {
        this.twitterHashtag = twitterHashtag;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getSubscriptionEndDate() {
        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(String subscriptionEndDate) {
        this.subscriptionEndDate = subscriptionEndDate;
    }

    /**
     * Null when the reply carried no ad. Passing null to TargetedAdsHelper.setDetailsWithAdDetails
     * makes it catch the exception and return false without writing anything.
     */
    public APITargetedAdDetails getAdDetails() {
        return adDetails;
    }

    /**
     * Replaces the nested object by reference; the caller's object is stored as given.
     */
    public void setAdDetails(APITargetedAdDetails adDetails) {
        this.adDetails = adDetails;
    }
}
