/*
 * Carries one submission's details as received from the API and lets them pass between Android
 * components inside a Parcel. Gson fills the @Expose fields, or readFromParcel fills them, and
 * that method must read values in exactly the order writeToParcel writes them. Adding or moving a
 * field therefore means changing both methods at the same position. The getters turn raw wire
 * values into app types: the birth date string is parsed with the client's shared formatter, the
 * timestamp is scaled from seconds, and missing flags fall back to defaults.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APISubmissionDetails implements Parcelable {

	
	public APISubmissionDetails(){
		
	}
	
	public APISubmissionDetails(Parcel parcelInput){
		this();
		readFromParcel(parcelInput);
	}
	
	/**
	 * Reads fields in the same sequence writeToParcel writes them. A mismatch in order or type
	 * would shift every later value and corrupt the object.
	 */
	private void readFromParcel(Parcel parcelInput)
	{
		this.id=ParcelableUtils.readLong(parcelInput);
		this.name=ParcelableUtils.readString(parcelInput);
		this.birthDate=ParcelableUtils.readString(parcelInput);
		this.gender=ParcelableUtils.readEnum(parcelInput, User.Gender.class);
		this.maritalStatus=ParcelableUtils.readEnum(parcelInput, User.Relationship.class);
		this.jobStatus=ParcelableUtils.readEnum(parcelInput, User.Job.class);
		this.submissionDate=ParcelableUtils.readLong(parcelInput);
		
		this.hasDelay=ParcelableUtils.readBoolean(parcelInput);
		this.expedited=ParcelableUtils.readBoolean(parcelInput);
		this.isValid=ParcelableUtils.readBoolean(parcelInput);
		
		this.url=ParcelableUtils.readString(parcelInput);
		
		// Image types are stored by enum name in the parcel
		Map<String,String> stringImages=ParcelableUtils.readStringMap(parcelInput);
		// The map is always created here, so an object whose images were null before writing comes
		// back with an empty map rather than null.
		this.images=new HashMap<Submission.ImageType, String>();
		for(String key:stringImages.keySet()){
			// valueOf throws IllegalArgumentException if a name in the parcel matches no ImageType
			// constant, so renaming a constant breaks reading any parcel that carries the old
			// name.
			this.images.put(Submission.ImageType.valueOf(key), stringImages.get(key));
        }
		
		this.fortunes=ParcelableUtils.readParcelableList(parcelInput, APIReadingDetails.class);
		this.requests=ParcelableUtils.readParcelableList(parcelInput, APIReadingRequestDetails.class);
		this.questions=ParcelableUtils.readParcelableList(parcelInput, APIQuestionDetails.class);
		
		this.requestedTeller=ParcelableUtils.readString(parcelInput);
		this.tellerPersona=ParcelableUtils.readString(parcelInput);
		this.isRefund=ParcelableUtils.readBoolean(parcelInput);
		this.reply=ParcelableUtils.readString(parcelInput);
		this.parentId=ParcelableUtils.readLong(parcelInput);
		this.autoRequestId=ParcelableUtils.readLong(parcelInput);
		this.language=ParcelableUtils.readString(parcelInput);
		
		this.readingMode=ParcelableUtils.readString(parcelInput);
		this.entertainmentType=ParcelableUtils.readString(parcelInput);
		this.sponsorship=ParcelableUtils.readParcelable(parcelInput, APISponsorshipDetails.class);
	}
	
	@Override
	public void writeToParcel(Parcel parcelOutput, int flags) {
		// Null flags are replaced with their defaults before writing, because booleanValue() below
		// would throw on null. This also changes this object's fields, so the defaults stay set
		// after the call. isValid defaults to true, the same default getIsValid uses.
		if (isValid==null) isValid=true;
		if (hasDelay==null) hasDelay=false;
		if (expedited==null) expedited=false;
		if (isRefund==null) isRefund=false;
		
		ParcelableUtils.write(parcelOutput,this.id);
		ParcelableUtils.write(parcelOutput,this.name);
		ParcelableUtils.write(parcelOutput,this.birthDate);
		ParcelableUtils.write(parcelOutput,this.gender);
		ParcelableUtils.write(parcelOutput,this.maritalStatus);
		ParcelableUtils.write(parcelOutput,this.jobStatus);
		ParcelableUtils.write(parcelOutput,this.submissionDate);
		
		ParcelableUtils.write(parcelOutput,this.hasDelay.booleanValue());
		ParcelableUtils.write(parcelOutput,this.expedited.booleanValue());
		ParcelableUtils.write(parcelOutput,this.isValid.booleanValue());
		
		ParcelableUtils.write(parcelOutput,this.url);
		
		// Enum keys are turned into their name() strings so the map can be written as a plain
		// string map. A null images map is written as an empty one.
		Map<String,String> stringImages=new HashMap<String,String>();
		if(this.images!=null) for(Submission.ImageType key:this.images.keySet()){
			stringImages.put(key.name(), this.images.get(key));
        }
		ParcelableUtils.writeStringMap(parcelOutput, stringImages);
		
		ParcelableUtils.write(parcelOutput,this.fortunes,0);
		ParcelableUtils.write(parcelOutput,this.requests,0);
		ParcelableUtils.write(parcelOutput,this.questions,0);
		
		ParcelableUtils.write(parcelOutput,this.requestedTeller);
		ParcelableUtils.write(parcelOutput,this.tellerPersona);
		ParcelableUtils.write(parcelOutput,this.isRefund.booleanValue());
		ParcelableUtils.write(parcelOutput,this.reply);
		ParcelableUtils.write(parcelOutput,this.parentId);
		ParcelableUtils.write(parcelOutput,this.autoRequestId);
		ParcelableUtils.write(parcelOutput,this.language);
		
		ParcelableUtils.write(parcelOutput,this.readingMode);
		ParcelableUtils.write(parcelOutput,this.entertainmentType);
		ParcelableUtils.write(parcelOutput,this.sponsorship,0);
	}
	
	/**
	 * Android uses this creator to rebuild instances and arrays from a Parcel; createFromParcel
	 * delegates to the Parcel constructor.
	 */
	public static final Parcelable.Creator<APISubmissionDetails> CREATOR = new Parcelable.Creator<APISubmissionDetails>() {
		
		public APISubmissionDetails createFromParcel(Parcel in) {
			return new APISubmissionDetails(in);
		}

		public APISubmissionDetails[] newArray(int size) {
			return new APISubmissionDetails[size];
		}

	};
	
	/**
	 * These fields are public and may be set directly as well as through the getters.
	 */
	@Expose public Long id;
	    
	@Expose public Long parentId;
	@Expose public Long autoRequestId;
	
	@Expose public String name;
	@Expose public String birthDate;
	@Expose public User.Gender gender;
	@Expose public User.Relationship maritalStatus;
	@Expose public User.Job jobStatus;
	
	@Expose public String language;
	
	@Expose public Long submissionDate;
	@Expose public String url;
	
	@Expose public Boolean hasDelay;
	@Expose public Boolean expedited;
	@Expose public Boolean isValid;
	@Expose public Boolean isRefund;
	
	@Expose public String requestedTeller;
	@Expose public String tellerPersona;
	
	@Expose public String readingMode;
	@Expose public String entertainmentType;
	
	@Expose public String reply;
	
	@Expose public APISponsorshipDetails sponsorship;
	
	@Expose public Map<Submission.ImageType,String> images;
	
	@Expose public List<APIReadingDetails> fortunes;
	@Expose public List<APIReadingRequestDetails> requests;
	@Expose public List<APIQuestionDetails> questions;
	
	public Long getId() {
		return id;
	}

	public Long getParentId() {
		return parentId;
	}
	
	public Long getAutoRequestId() {
		return autoRequestId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null both when no birth date was sent and when the string fails to parse. It locks
	 * the formatter because that single instance is shared by every caller.
	 */
	public Date getBirthDate() {
		if(this.birthDate==null) return null;
		try{
			synchronized(KaaveFaliAPIClient.API_DATE_FORMATTER){
				return KaaveFaliAPIClient.API_DATE_FORMATTER.parse(this.birthDate);
			}
		}catch(ParseException ex){
			return null;
		}
	}

	public User.Gender getGender() {
		return gender;
	}

	public User.Relationship getMaritalStatus() {
		return maritalStatus;
	}

	public User.Job getJobStatus() {
		return jobStatus;
	}

	// Submission date is sent in seconds
	public Date getSubmissionDate() {
		// For example, 1500000000 seconds becomes 1500000000000 ms. The Long is unboxed before the
		// multiplication, so submissionDate must be non-null.
		return new Date(submissionDate*1000);
	}

	/**
	 * Null flags read as false here, and isValid reads as true below; these are the same defaults
	 * writeToParcel applies.
	 */
	public Boolean getHasDelay() {
		return this.hasDelay==null?false:this.hasDelay;
	}

	public Boolean getExpedited() {
		return this.expedited==null?false:this.expedited;
	}
	
	public Boolean getIsValid() {
		return this.isValid==null?true:this.isValid;
	}
	
	public Boolean getIsRefund() {
		return this.isRefund==null?false:this.isRefund;
	}

	public String getUrl() {
		return url;
	}
	
	public String getReply() {
		return reply;
	}

	public String getLanguage() {
		return language;
	}
	
	public String getRequestedTeller() {
		return requestedTeller;
	}
	
	public String getTellerPersona() {
		return tellerPersona;
	}
	
	public String getReadingMode() {
		return readingMode;
	}
	
	public String getEntertainmentType() {
		return entertainmentType;
	}
	
	public APISponsorshipDetails getSponsorship() {
		return sponsorship;
	}
	
	/**
	 * Returns null when the type has no entry. It requires images to be non-null.
	 */
	public String getImageURL(Submission.ImageType imageType){
		return this.images.get(imageType);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Exposes the fortunes field under the name getReadings.
	 */
	public List<APIReadingDetails> getReadings() {
		return fortunes;
	}
	
	public List<APIReadingRequestDetails> getRequests() {
		return requests;
	}

	public List<APIQuestionDetails> getQuestions() {
		return questions;
	}

	
}
