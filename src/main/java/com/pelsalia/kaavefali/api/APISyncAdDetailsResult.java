/*
 * Wraps one targeted ad so it can travel in a Parcel. adDetails starts as null until Gson, the
 * parcel constructor or setAdDetails fills it.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APISyncAdDetailsResult implements Parcelable {
	
	@Expose private APITargetedAdDetails adDetails=null;
	
	public APISyncAdDetailsResult(){
	
	}
	
	public APISyncAdDetailsResult(Parcel parcelInput){
		this();
		readFromParcel(parcelInput);
	}
	
	private void readFromParcel(Parcel parcelInput)
	{
		// The class argument tells ParcelableUtils which type to rebuild. This single read must
		// stay in step with the single write in writeToParcel.
		this.adDetails=ParcelableUtils.readParcelable(parcelInput, APITargetedAdDetails.class);
	}
	
	@Override
	public void writeToParcel(Parcel parcelOutput, int flags) {
		ParcelableUtils.write(parcelOutput,this.adDetails,0);
	}
	
	public static final Parcelable.Creator<APISyncAdDetailsResult> CREATOR = new Parcelable.Creator<APISyncAdDetailsResult>() {
		public APISyncAdDetailsResult createFromParcel(Parcel in) {
			return new APISyncAdDetailsResult(in);
		}

		public APISyncAdDetailsResult[] newArray(int size) {
			return new APISyncAdDetailsResult[size];
		}

	};
	
	public APITargetedAdDetails getAdDetails() {
		return adDetails;
	}

	public void setAdDetails(APITargetedAdDetails adDetails) {
		this.adDetails = adDetails;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

}
