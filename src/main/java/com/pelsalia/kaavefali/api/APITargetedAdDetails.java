/*
 * Holds one targeted ad as seven strings, filled by Gson or rebuilt from a Parcel. readFromParcel
 * and writeToParcel go through the setters and getters, and both must handle the fields in the
 * same order: adId, adType, title, subText, ctaText, imageUrl, clickUrl.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APITargetedAdDetails implements Parcelable {
	
	public APITargetedAdDetails(){
		
	}
	
	public APITargetedAdDetails(Parcel parcelInput){
		this();
		readFromParcel(parcelInput);
	}
	
	/**
	 * Each value is assigned by position. Inserting a read here without the matching write in
	 * writeToParcel shifts every later string into the wrong property.
	 */
	private void readFromParcel(Parcel parcelInput)
	{
		this.setAdId(ParcelableUtils.readString(parcelInput));
		this.setAdType(ParcelableUtils.readString(parcelInput));
		this.setTitle(ParcelableUtils.readString(parcelInput));
		this.setSubText(ParcelableUtils.readString(parcelInput));
		this.setCtaText(ParcelableUtils.readString(parcelInput));
		this.setImageUrl(ParcelableUtils.readString(parcelInput));
		this.setClickUrl(ParcelableUtils.readString(parcelInput));
	}
	
	/**
	 * Writes through the getters rather than the fields, so any logic added to a getter changes
	 * what is parcelled.
	 */
	@Override
	public void writeToParcel(Parcel parcelOutput, int flags) {
		ParcelableUtils.write(parcelOutput,this.getAdId());
		ParcelableUtils.write(parcelOutput,this.getAdType());
		ParcelableUtils.write(parcelOutput,this.getTitle());
		ParcelableUtils.write(parcelOutput,this.getSubText());
		ParcelableUtils.write(parcelOutput,this.getCtaText());
		ParcelableUtils.write(parcelOutput,this.getImageUrl());
		ParcelableUtils.write(parcelOutput,this.getClickUrl());
	}
	
	/**
	 * newArray only allocates the array; its entries stay null until filled.
	 */
	public static final Parcelable.Creator<APITargetedAdDetails> CREATOR = new Parcelable.Creator<APITargetedAdDetails>() {
		
		public APITargetedAdDetails createFromParcel(Parcel in) {
			return new APITargetedAdDetails(in);
		}

		public APITargetedAdDetails[] newArray(int size) {
			return new APITargetedAdDetails[size];
		}

	};
	
	/**
	 * These private fields are reached only through the getters and setters below, including
	 * during parcelling.
	 */
	@Expose private String adId;
	@Expose private String adType;
	@Expose private String title;
	@Expose private String subText;
	@Expose private String ctaText;
	@Expose private String imageUrl;
	@Expose private String clickUrl;
	
	
	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public String getCtaText() {
		return ctaText;
	}

	public void setCtaText(String ctaText) {
		this.ctaText = ctaText;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getClickUrl() {
		return clickUrl;
	}

	public void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	
}
