/*
 * Holds the details of one sponsored placement: an ad id, image, impression and click URLs for two
 * screens, and an expiry value. Gson fills the @Expose fields, and Parcelable support lets the
 * object travel between components. The URLs are stored and parcelled as received, and each URL
 * getter decodes its URL freshly on every call.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.net.URLDecoder;

public class APISponsorshipDetails implements Parcelable {
	@Expose
	private String adId = null;
	
	@Expose
	private String wizardImageUrl = null;
	
	@Expose
	private String wizardImpressionUrl = null;
	
	@Expose
	private String wizardClickUrl = null;
	
	@Expose
	private String submissionImageUrl;
	
	@Expose
	private String submissionImpressionUrl;
	
	@Expose
	private String submissionClickUrl;
	
	@Expose
	private Long dateExpires;

	public APISponsorshipDetails() {

	}


	public APISponsorshipDetails(Parcel parcel) {
		this();
		readFromParcel(parcel);
	}

	/**
	 * These reads match writeToParcel's order exactly. A parcel holds only a sequence of values,
	 * so a mismatch would put URLs into the wrong fields.
	 */
	private void readFromParcel(Parcel in) {
		this.adId = ParcelableUtils.readString(in);
		this.wizardImageUrl = ParcelableUtils.readString(in);
		this.wizardImpressionUrl = ParcelableUtils.readString(in);
		this.wizardClickUrl = ParcelableUtils.readString(in);
		this.submissionImageUrl = ParcelableUtils.readString(in);
		this.submissionImpressionUrl = ParcelableUtils.readString(in);
		this.submissionClickUrl = ParcelableUtils.readString(in);
		// The expiry value is read last, matching the final write.
		this.dateExpires = ParcelableUtils.readLong(in);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ParcelableUtils.write(dest, adId);
		ParcelableUtils.write(dest, wizardImageUrl);
		ParcelableUtils.write(dest, wizardImpressionUrl);
		ParcelableUtils.write(dest, wizardClickUrl);
		ParcelableUtils.write(dest, submissionImageUrl);
		ParcelableUtils.write(dest, submissionImpressionUrl);
		ParcelableUtils.write(dest, submissionClickUrl);
		ParcelableUtils.write(dest, dateExpires);
	}

	public static final Creator<APISponsorshipDetails> CREATOR = new Creator<APISponsorshipDetails>() {
		@Override
		public APISponsorshipDetails createFromParcel(Parcel parcel) {
			return new APISponsorshipDetails(parcel);
		}

		@Override
		public APISponsorshipDetails[] newArray(int i) {
			return new APISponsorshipDetails[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	public String getAdId() {
		return adId;
	}
	
	
	/**
	 * The getter URL-decodes the stored value as UTF-8, so "a%20b" becomes "a b" and "+" also
	 * turns into a space. If decoding throws, for example on a stray "%" with no hex digits after
	 * it, the raw string is returned instead. A null field stays null.
	 */
	public String getWizardImageUrl() {
		try {
			
			return wizardImageUrl != null ? URLDecoder.decode(wizardImageUrl, "UTF-8") : null;
		} catch (Exception e) {
			return wizardImageUrl;
		}
	}
	
	
	/**
	 * Decoding and fallback work as in getWizardImageUrl.
	 */
	public String getWizardImpressionUrl() {
		try {
			return wizardImpressionUrl != null ? URLDecoder.decode(wizardImpressionUrl, "UTF-8") : null;
		} catch (Exception e) {
			return wizardImpressionUrl;
		}
	}
	
	
	/**
	 * The same decode-or-raw rule applies, so callers receive a decoded URL whenever decoding
	 * succeeds.
	 */
	public String getWizardClickUrl() {
		try {
			return wizardClickUrl != null? URLDecoder.decode(wizardClickUrl, "UTF-8") : null ;
		} catch (Exception e) {
			return wizardClickUrl;
		}
	}
	
	
	/**
	 * The submission URLs follow the same rule as the wizard ones.
	 */
	public String getSubmissionImageUrl() {
		try {
			return submissionImageUrl != null ? URLDecoder.decode(submissionImageUrl, "UTF-8") : null;
		} catch (Exception e) {
			return submissionImageUrl;
		}
	}
	
	
	public String getSubmissionImpressionUrl() {
		try {
			return submissionImpressionUrl != null ? URLDecoder.decode(submissionImpressionUrl, "UTF-8") : null;
		} catch (Exception e) {
			return submissionImpressionUrl;
		}
	}
	
	
	public String getSubmissionClickUrl() {
		try {
			return submissionClickUrl != null ? URLDecoder.decode(submissionClickUrl, "UTF-8") : null;
		} catch (Exception e) {
			return submissionClickUrl;
		}
	}
		
	/**
	 * Unlike the URLs, the expiry value is returned as stored, with no scaling or conversion.
	 */
	public Long getDateExpires() {
		return dateExpires;
	}
	
	
}
