/*
 * Carries one question as the API sends it: id, text, raw type, tier and payment-type strings, the
 * chosen answer index and text, and a pre-ask flag. All eight fields are copied through a Parcel
 * in one fixed order. The type, tier and payment-type strings stay raw until their getters turn
 * them into enum constants. Those getters return null instead of throwing when the string is
 * missing or unknown.
 */
package com.pelsalia.kaavefali.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.utils.ParcelableUtils;
import com.google.gson.annotations.Expose;

import java.util.Locale;

public class APIQuestionDetails implements Parcelable {

    @Expose
    public Long id;
    @Expose
    public String question;
    @Expose
    public String type;
    @Expose
    public String tier;
    @Expose
    public String payType;

    @Expose
    public Integer answerIndex;
    @Expose
    public String answerText;

    @Expose
    public Boolean preAsk;

    //<editor-fold desc="Getters & Setters">
    public Long getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public Question.QuestionType getType() {
        try {
            // Uppercases with Locale.ROOT before valueOf, so "abc" is looked up as "ABC". A null
            // type throws NullPointerException and an unmatched name throws
            // IllegalArgumentException; both are caught and yield null.
            return Question.QuestionType.valueOf(type.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return null;
        }
    }

    public APICoinDetails.CoinTier getTier() {
        try {
            // Does the same lookup against APICoinDetails.CoinTier, but toUpperCase here uses the
            // default locale.
            return APICoinDetails.CoinTier.valueOf(tier.toUpperCase());
        } catch (Exception e) {
            return null;
        }
    }

    public Question.QuestionPaymentType getPayType() {
        try {
            return Question.QuestionPaymentType.valueOf(payType.toUpperCase(Locale.ROOT));
        } catch (Exception e) {
            return null;
        }
    }

    public Integer getAnswerIndex() {
        return answerIndex;
    }

    public String getAnswerText() {
        return answerText;
    }

    /**
     * Returns the boxed value, so null means the flag was never set, distinct from false.
     */
    public Boolean isPreAsk() {
        return preAsk;
    }
    //</editor-fold>

    public APIQuestionDetails() {
    }

    public APIQuestionDetails(Parcel in) {
        this();
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        id = ParcelableUtils.readLong(in);
        question = ParcelableUtils.readString(in);
        type = ParcelableUtils.readString(in);
        tier = ParcelableUtils.readString(in);
        payType = ParcelableUtils.readString(in);
        answerIndex = ParcelableUtils.readInteger(in);
        answerText = ParcelableUtils.readString(in);
        preAsk = ParcelableUtils.readBoolean(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ParcelableUtils.write(out, id);
        ParcelableUtils.write(out, question);
        ParcelableUtils.write(out, type);
        ParcelableUtils.write(out, tier);
        ParcelableUtils.write(out, payType);
        ParcelableUtils.write(out, answerIndex);
        ParcelableUtils.write(out, answerText);
        ParcelableUtils.write(out, preAsk);
    }

    public static final Parcelable.Creator<APIQuestionDetails> CREATOR = new Parcelable.Creator<APIQuestionDetails>() {
        public APIQuestionDetails createFromParcel(Parcel in) {
            return new APIQuestionDetails(in);
        }

        public APIQuestionDetails[] newArray(int size) {
            return new APIQuestionDetails[size];
        }
    };

}
