/*
 * Bundles a question's details with targeted ad details and copies both through a Parcel. The
 * question comes first and the ad second, on both the write and the read side.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

public class APIPickQuestionAnswerResult implements Parcelable {
    @Expose
    private APIQuestionDetails questionDetails = null;
    private APITargetedAdDetails adDetails = null;


    public APIPickQuestionAnswerResult() {

    }

    public APIPickQuestionAnswerResult(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // The class argument names the type expected at each position, and the two reads must stay
        // in the order of the two writes.
        questionDetails = ParcelableUtils.readParcelable(in,APIQuestionDetails.class);
        adDetails = ParcelableUtils.readParcelable(in,APITargetedAdDetails.class);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, questionDetails, 0);
        ParcelableUtils.write(out, adDetails, 0);
    }

    public static final Parcelable.Creator<APIPickQuestionAnswerResult> CREATOR = new Parcelable.Creator<APIPickQuestionAnswerResult>() {
        public APIPickQuestionAnswerResult createFromParcel(Parcel in) {
            return new APIPickQuestionAnswerResult(in);
        }

        public APIPickQuestionAnswerResult[] newArray(int size) {
            return new APIPickQuestionAnswerResult[size];
        }
    };


    //<editor-fold desc="Getters & Setters">
    public APIQuestionDetails getQuestionDetails() {
        return questionDetails;
    }

    public void setQuestionDetails(APIQuestionDetails questionDetails) {
        this.questionDetails = questionDetails;
    }

    public APITargetedAdDetails getAdDetails() {
        return adDetails;
    }

    public void setAdDetails(APITargetedAdDetails adDetails) {
        this.adDetails = adDetails;
    }
    //</editor-fold>
}
