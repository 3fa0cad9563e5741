/*
 * Holds a user's profile, settings, credit counts and subscription as received from the API, and
 * parcels them for passing between Android components. Most values are kept as raw strings.
 * Getters turn them into dates and enum values on demand, returning null instead of throwing when
 * a value is missing or unrecognized. readFromParcel and writeToParcel must keep the same field
 * order.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class APIUserDetails implements Parcelable {
	/**
	 * Parses plain dates such as "1990-04-05". This one static instance is shared by every
	 * APIUserDetails and serves both birthDate and subscriptionEndDate.
	 */
	private static SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public APIUserDetails(){

	}

	public APIUserDetails(Parcel parcelInput){
		this();
		readFromParcel(parcelInput);
	}
	
	/**
	 * Reads one long, thirteen strings, four booleans, two integers and two strings, in the exact
	 * order writeToParcel writes them. Gender and the other enum-like values travel as strings, so
	 * no enum lookup can fail here.
	 */
	private void readFromParcel(Parcel parcelInput)
	{
		this.id=ParcelableUtils.readLong(parcelInput);
		this.email=ParcelableUtils.readString(parcelInput);
		this.contactEmail=ParcelableUtils.readString(parcelInput);
		this.authUserId=ParcelableUtils.readString(parcelInput);
		this.authProvider=ParcelableUtils.readString(parcelInput);
		this.name=ParcelableUtils.readString(parcelInput);
		this.birthDate=ParcelableUtils.readString(parcelInput);
		this.gender=ParcelableUtils.readString(parcelInput);
		this.maritalStatus=ParcelableUtils.readString(parcelInput);
		this.jobStatus=ParcelableUtils.readString(parcelInput);
		this.level=ParcelableUtils.readString(parcelInput);
		this.image=ParcelableUtils.readString(parcelInput);
		this.imageLarge=ParcelableUtils.readString(parcelInput);
		this.imageChecksum=ParcelableUtils.readString(parcelInput);
		
		this.publishSubmissions=ParcelableUtils.readBoolean(parcelInput);
		this.publishFortunes=ParcelableUtils.readBoolean(parcelInput);
		this.soundsEnabled=ParcelableUtils.readBoolean(parcelInput);
		this.sendEmail=ParcelableUtils.readBoolean(parcelInput);
		
		this.credits=ParcelableUtils.readInteger(parcelInput);
		this.freebies=ParcelableUtils.readInteger(parcelInput);
		
		this.subscriptionType=ParcelableUtils.readString(parcelInput);
        this.subscriptionEndDate=ParcelableUtils.readString(parcelInput);
	}
			
	@Override
	public void writeToParcel(Parcel parcelOutput, int flags) {
		// Null settings flags become false before writing so that booleanValue() does not throw.
		// The fields of this object stay false afterward, and a copy read back from the parcel
		// never has null flags.
		if(publishSubmissions==null) publishSubmissions=false;
		if(publishFortunes==null) publishFortunes=false;
		if(soundsEnabled==null) soundsEnabled=false;
		if(sendEmail==null) sendEmail=false;
		
		ParcelableUtils.write(parcelOutput,this.id);
		ParcelableUtils.write(parcelOutput,this.email);	
		ParcelableUtils.write(parcelOutput,this.contactEmail);	
		ParcelableUtils.write(parcelOutput,this.authUserId);			
		ParcelableUtils.write(parcelOutput,this.authProvider);	
		ParcelableUtils.write(parcelOutput,this.name);	
		ParcelableUtils.write(parcelOutput,this.birthDate);
		ParcelableUtils.write(parcelOutput,this.gender);
		ParcelableUtils.write(parcelOutput,this.maritalStatus);
		ParcelableUtils.write(parcelOutput,this.jobStatus);
		ParcelableUtils.write(parcelOutput,this.level);
		ParcelableUtils.write(parcelOutput,this.image);
		ParcelableUtils.write(parcelOutput,this.imageLarge);
		ParcelableUtils.write(parcelOutput,this.imageChecksum);
		
		ParcelableUtils.write(parcelOutput,this.publishSubmissions.booleanValue());
		ParcelableUtils.write(parcelOutput,this.publishFortunes.booleanValue());
		ParcelableUtils.write(parcelOutput,this.soundsEnabled.booleanValue());
		ParcelableUtils.write(parcelOutput,this.sendEmail.booleanValue());
		
		// credits and freebies are passed through as Integer objects, with no default applied here
		// the way the flags get one.
		ParcelableUtils.write(parcelOutput,this.credits);
		ParcelableUtils.write(parcelOutput,this.freebies);
		
		ParcelableUtils.write(parcelOutput,this.subscriptionType);
		ParcelableUtils.write(parcelOutput,this.subscriptionEndDate);
	}
	
	public static final Parcelable.Creator<APIUserDetails> CREATOR = new Parcelable.Creator<APIUserDetails>() {
		
		public APIUserDetails createFromParcel(Parcel in) {
			return new APIUserDetails(in);
		}

		public APIUserDetails[] newArray(int size) {
			return new APIUserDetails[size];
		}

	};

	@Expose public Long id;
	@Expose public String email;
	@Expose public String contactEmail;
	@Expose public String authUserId;
	@Expose public String authProvider;
	@Expose public String name;
	@Expose public String birthDate;
	@Expose public String gender;
	@Expose public String maritalStatus;
	@Expose public String jobStatus;
	@Expose public String level;
	@Expose public String image;
	@Expose public String imageLarge;
	@Expose public String imageChecksum;

	@Expose public Boolean publishSubmissions;
	@Expose public Boolean publishFortunes;
	@Expose public Boolean soundsEnabled;
	@Expose public Boolean sendEmail;
	
	@Expose public Integer credits;
	@Expose public Integer freebies;
	
	@Expose public String subscriptionType;
	@Expose public String subscriptionEndDate;
	
	public Long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}

	public String getImageChecksum() {
		return imageChecksum;
	}

	public String getEmail() {
		return email;
	}
	
	public String getContactEmail() {
		return contactEmail;
	}
		
	public String getAuthUserId() {
		return authUserId;
	}

	public String getAuthProvider() {
		return authProvider;
	}
	
	/**
	 * Returns null when birthDate is null (parse then throws, and the catch turns that into null)
	 * or when it does not match yyyy-MM-dd. SimpleDateFormat is lenient by default, so
	 * "2020-13-01" parses as 1 January 2021.
	 */
	public Date getBirthDate() {
		try{
			return sdfDateFormat.parse(this.birthDate);
		}catch(Exception ex){
			return null;
		}
		
	}

	/**
	 * valueOf needs the exact constant name. A null string, a different case or an unknown value
	 * throws and comes back as null, so callers can't tell an absent value from an unrecognized
	 * one. The next two getters follow the same rule.
	 */
	public User.Gender getGender() {
		try{
		return User.Gender.valueOf(this.gender);
		}catch(Exception ex){
			return null;
		}
	}

	public User.Relationship getMaritalStatus() {
		try{
			return User.Relationship.valueOf(this.maritalStatus);
		}catch(Exception ex){
			return null;
		}
	}

	public User.Job getJobStatus() {
		try{
			return User.Job.valueOf(this.jobStatus);
		}catch(Exception ex){
			return null;
		}
	}
	
	public String getImageLarge() {
		return imageLarge;
	}

	/**
	 * The flag getters return the raw Boolean. It can be null unless the object came from a parcel
	 * or went through writeToParcel.
	 */
	public Boolean getPublishSubmissions() {
		return publishSubmissions;
	}

	public Boolean getSoundsEnabled() {
		return soundsEnabled;
	}

	public Boolean getSendEmail() {
		return sendEmail;
	}

	public Integer getCredits() {
		return credits;
	}
	
	public Integer getFreebies() {
		return freebies;
	}
	
	/**
	 * As with gender, subscriptionType must be the exact name of a SubscriptionType constant,
	 * otherwise null is returned.
	 */
	public KaaveFaliAPIClient.SubscriptionType getSubscriptionType(){
		try{
			return KaaveFaliAPIClient.SubscriptionType.valueOf(this.subscriptionType);
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Uses the same yyyy-MM-dd formatter as the birth date. Any text after the date, such as a
	 * time, is ignored, and the result is midnight of that day in the default time zone.
	 */
	public Date getSubscriptionEndDate() {
		try{
			return sdfDateFormat.parse(this.subscriptionEndDate);
		}catch(Exception ex){
			return null;
		}
		
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

}
