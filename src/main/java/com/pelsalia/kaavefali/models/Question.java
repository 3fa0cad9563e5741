/*
 * Stores one question attached to a Submission as an ORMLite row in "question", keyed by a long
 * id. An answer is kept only as an index-and-text pair. The constructor and updateAnswer accept
 * the pair only when the index is non-null and the text is non-empty, and hasAnswer applies the
 * same test. save binds the DAO and upserts the row, and getSubmission loads the linked submission
 * on demand.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "question")
public class Question extends BaseDaoEnabled<Question, Long> {
	
	private static final String TAG = LogUtils.makeLogTag("Question");
	
	public static final String FIELD_ID = "_id";
	public static final String FIELD_SUBMISSION = "submission";
	
	@DatabaseField(columnName=FIELD_ID, id = true)
	long id;
	
	@DatabaseField(canBeNull = false, foreign = true)
	Submission submission;

	@DatabaseField(canBeNull = false)
	QuestionType questionType;

    @DatabaseField(canBeNull = false)
    APICoinDetails.CoinTier questionTier;

	@DatabaseField(canBeNull = false)
	String question;	
	
	@DatabaseField(canBeNull = false)
	boolean preAsk;
	
	/**
	 * This column is nullable, and getPaymentType reads a null here as IAP.
	 */
	@DatabaseField(canBeNull = true)
	QuestionPaymentType payType;
	
	@DatabaseField
	Integer answerIndex;
	
	@DatabaseField
	String answerText;
	
	Question() {
		//ormLite needed
	}
	
	/**
	 * The id is unboxed into a long, so it must not be null. When the answer pair fails the check,
	 * for example index 2 with text "", both answer fields stay null.
	 */
	public Question(Submission submission, Long id, QuestionType qType, APICoinDetails.CoinTier questionTier, QuestionPaymentType pType, String question, boolean preAsk, Integer answerIndex, String answerText) {
		this.id = id;
		this.submission = submission;
		questionType = qType;
		this.questionTier = questionTier;
		this.question = question;
		this.preAsk = preAsk;
		payType = pType;
		if (answerIndex != null && answerText != null && !answerText.isEmpty()) {
			this.answerIndex = answerIndex;
			this.answerText = answerText;
		}
	}
	
	/**
	 * Binding the DAO before the upsert lets deleteAll and refresh work on this instance. A
	 * SQLException is logged and returns false.
	 */
	public boolean save(Context context, Dao<Question, Long> dao) {
		this.setDao(dao);
		try {
			dao.createOrUpdate(this);
			return true;
		}
		catch (SQLException e) {
			KaaveCrash.getInstance().log(e);
			return false;
		}
	}
	
	public void deleteAll() throws Exception { 
			this.delete();
	}

	public long getId() {
		return id;
	}
	
	/**
	 * A null name is taken to mean that only the submission id was loaded with this row, so the
	 * submission is refreshed from the database. If that fails, the error is logged and the partly
	 * filled object is still returned.
	 */
	public Submission getSubmission() {
		if (submission.getName() == null) {
			try {
				submission.refresh();
			} catch (Exception e) {
				KaaveCrash.getInstance().log(e);
			}
		}
		return submission;
	}
	
	public String getQuestion() {
		return question;
	}
	
	public QuestionType getQuestionType() {
		return questionType;
	}
	
	public APICoinDetails.CoinTier getQuestionTier() {
		return questionTier;
	}
	
	public boolean isPreAsk() {
		return preAsk;
	}
	
	public QuestionPaymentType getPaymentType() {
		return ((payType == null) ? QuestionPaymentType.IAP : payType);
	}
	
	public Integer getAnswerIndex() {
		return answerIndex;
	}

	public String getAnswerText() {
		return answerText;
	}
	
	public Boolean hasAnswer() {
		return (answerIndex != null && answerText != null && !answerText.isEmpty());
	}
	
	/**
	 * If the new pair fails the check, this returns false and keeps any earlier answer. A true
	 * result changes memory only, so save must follow to write it.
	 */
	public boolean updateAnswer(Integer answerIndex, String answerText) {
		if (answerIndex != null && answerText != null && !answerText.isEmpty()) { 
			this.answerIndex = answerIndex;
			this.answerText = answerText;
			return true;
		}
		return false;
	}
	
	public enum QuestionPaymentType {
		IAP, CREDITS, VIDEO, FREE
	}

	public enum QuestionType {
		YESNO
	}
	
}
