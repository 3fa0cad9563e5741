/*
 * Holds one user message: its id, language, type, related submission id, two timestamps and a list
 * of message items. Gson fills it, or it is rebuilt from a Parcel. readFromParcel and
 * writeToParcel must keep the same field order, with the item list last.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.LinkedList;
import java.util.List;

public class APIUserMessageDetails implements Parcelable {
	
	public APIUserMessageDetails(){
		
	}
	
	public APIUserMessageDetails(Parcel parcelInput){
		this();
		readFromParcel(parcelInput);
	}
	
	/**
	 * Replaces the default empty messageItems list with whatever list ParcelableUtils returns.
	 * Each item is rebuilt as APIUserMessageItemDetails.
	 */
	private void readFromParcel(Parcel parcelInput)
	{
		this.id=ParcelableUtils.readString(parcelInput);
		this.language=ParcelableUtils.readString(parcelInput);
		this.type=ParcelableUtils.readString(parcelInput);
		this.submissionId=ParcelableUtils.readLong(parcelInput);
		this.dateModified=ParcelableUtils.readLong(parcelInput);
		this.dateLocked=ParcelableUtils.readLong(parcelInput);
		this.messageItems=ParcelableUtils.readParcelableList(parcelInput, APIUserMessageItemDetails.class);
	}
	
	@Override
	public void writeToParcel(Parcel parcelOutput, int flags) {
		ParcelableUtils.write(parcelOutput,this.id);
		ParcelableUtils.write(parcelOutput,this.language);
		ParcelableUtils.write(parcelOutput,this.type);
		ParcelableUtils.write(parcelOutput,this.submissionId);
		ParcelableUtils.write(parcelOutput,this.dateModified);
		ParcelableUtils.write(parcelOutput,this.dateLocked);
		ParcelableUtils.write(parcelOutput,this.messageItems,0);
	}
	
	public static final Parcelable.Creator<APIUserMessageDetails> CREATOR = new Parcelable.Creator<APIUserMessageDetails>() {
		
		public APIUserMessageDetails createFromParcel(Parcel in) {
			return new APIUserMessageDetails(in);
		}

		public APIUserMessageDetails[] newArray(int size) {
			return new APIUserMessageDetails[size];
		}

	};
	
	@Expose private String id=null;
	@Expose private String language=null;
	@Expose private String type=null;
	@Expose private Long submissionId=null;
	@Expose private Long dateModified=null;
	@Expose private Long dateLocked=null;
	/**
	 * Starts as an empty LinkedList, so a default-constructed message returns a non-null list from
	 * getMessageItems. Gson or readFromParcel may replace it.
	 */
	@Expose private List<APIUserMessageItemDetails> messageItems=new LinkedList<APIUserMessageItemDetails>();
	
	public String getId() {
		return id;
	}
	
	public String getLanguage() {
		return language;
	}
	
	public String getType() {
		return type;
	}
	
	public Long getSubmissionId() {
		return submissionId;
	}
	
	/**
	 * The timestamps are returned as raw Long values with no unit conversion, unlike
	 * APISubmissionDetails.getSubmissionDate.
	 */
	public Long getDateModified() {
		return dateModified;
	}
	
	public Long getDateLocked() {
		return dateLocked;
	}
	
	public List<APIUserMessageItemDetails> getMessageItems() {
		return messageItems;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	
}
