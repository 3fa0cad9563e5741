/*
 * Stores one reading chat as an ORMLite row in "readingchat", keyed by a string id, with a lazily
 * loaded collection of ReadingChatItem rows. The chat is linked to a ReadingRequest or to a
 * Submission, depending on which constructor built it. Both constructors set the counters and
 * flags through updateDetails, which can also overwrite them later, and save then upserts the row.
 * getFirstActiveChat queries the table through the application's database helper instead of using
 * an instance DAO.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;

@DatabaseTable(tableName = "readingchat")
public class ReadingChat extends BaseDaoEnabled<ReadingChat, String> {

	private static final String TAG = LogUtils.makeLogTag("ReadingChat");

	public static final String FIELD_ID = "_id";
	
	/**
	 * Both foreign columns are nullable because each constructor fills only one of them.
	 */
	@DatabaseField(canBeNull = true, foreign = true, columnName = "readingRequest_id")
	private ReadingRequest readingRequest;

	@DatabaseField(canBeNull = true, foreign = true, columnName = "submission_id")
	private Submission submission;
	
	/**
	 * Not eager. While this field is unset, getItems returns null.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<ReadingChatItem> items;
	
	@DatabaseField(canBeNull = false)
	private Integer questionCount;
	
	@DatabaseField(canBeNull = false)
	private Integer questionLimit;
	
	@DatabaseField(canBeNull = false)
	Reading.Rating rating;
	
	@DatabaseField(canBeNull = false)
	private boolean tellerActive;
	
	@DatabaseField(columnName=FIELD_ID, id = true)
	private String id;
	
	@DatabaseField(canBeNull = false)
	private boolean blocked;
	
	@DatabaseField(canBeNull = false)
	private boolean ended;
	
	ReadingChat() {
		//ormLite needed
	}
	
	public ReadingChat(String id, ReadingRequest readingRequest, Integer questionCount, Integer questionLimit, Reading.Rating rating, boolean tellerActive, boolean blocked, boolean ended) {
		this.id = id;
		this.readingRequest = readingRequest;
		this.updateDetails(questionCount, questionLimit, rating, tellerActive, blocked, ended);
	}

    public ReadingChat(String id, Submission submission, Integer questionCount, Integer questionLimit, Reading.Rating rating, boolean tellerActive, boolean blocked, boolean ended) {
        this.id = id;
        this.submission = submission;
        this.updateDetails(questionCount, questionLimit, rating, tellerActive, blocked, ended);
    }
	
	/**
	 * The DAO is set before the upsert so that deleteAll and refresh work on this instance later.
	 * A SQLException is logged and returned as false.
	 */
	public boolean save(Context context, Dao<ReadingChat, String> dao) {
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
	
	/**
	 * Deletes each item row first and then the chat row. This needs a bound DAO, set by save or by
	 * loading the row through a DAO.
	 */
	public void deleteAll() throws Exception { 
		
		if(getItems() != null) {
			for(ReadingChatItem item: getItems()) {
				item.delete();
			}
		}
		
		this.delete();
	}
	
	public String getId() {
		return id;
	}
	
	/**
	 * A null dateCreated is taken as the sign that only the request id was loaded, so the request
	 * is refreshed. A failure is logged, and the partly filled object is returned.
	 */
	public ReadingRequest getReadingRequest() {
	    if (readingRequest != null && readingRequest.getDateCreated() == null) {
	        try {
	            readingRequest.refresh();
            }
            catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
		return readingRequest;
	}

    /**
     * Works the same way as getReadingRequest, but uses a null submission date as the sign that
     * the submission is not yet loaded.
     */
    public Submission getSubmission() {
        if (submission != null && submission.getSubmissionDate() == null) {
            try {
                submission.refresh();
            }
            catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
        return submission;
    }
	
	public Integer getQuestionCount() {
		return questionCount;
	}
	
	public Integer getQuestionLimit() {
		return questionLimit;
	}
	
	/**
	 * Reads a null rating as NOTRATED.
	 */
	public Reading.Rating getRating() {
	    return ((rating == null) ? Reading.Rating.NOTRATED : rating);
	}
	
	public boolean isTellerActive() {
		return tellerActive;
	}
	
	public boolean isBlocked() {
		return blocked;
	}
	
	public boolean isEnded() {
		return ended;
	}

	public void setReadingRequest(ReadingRequest readingRequest) {
		this.readingRequest = readingRequest;
	}
	
	/**
	 * Overwrites every counter and flag in memory only; the row changes only when save is called.
	 */
	public void updateDetails(Integer count, Integer limit, Reading.Rating rating, boolean active, boolean blocked, boolean ended) {
		questionCount = count;
		questionLimit = limit;
		this.rating = rating;		
		tellerActive = active;		
		this.blocked = blocked;				
		this.ended = ended;				
	}
	
	public Collection<ReadingChatItem> getItems() {
		return (items == null) ? null : Collections.unmodifiableCollection(items);
	}
	
	/**
	 * Returns the first row whose ended column is false. The query has no ordering, so when
	 * several chats are open, which one comes back depends on the database. It returns null when
	 * no row matches, and also when the query fails, after logging the failure.
	 */
	public static ReadingChat getFirstActiveChat() {
		ReadingChat chat = null;
		KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		try {
			QueryBuilder<ReadingChat, String> queryBuilder = appContext.getDatabaseHelper().getReadingChatDataDao().queryBuilder();
			Where<ReadingChat, String> where = queryBuilder.where();
			where.eq("ended", false);
			PreparedQuery<ReadingChat> preparedQuery = queryBuilder.prepare();
			chat = appContext.getDatabaseHelper().getReadingChatDataDao().queryForFirst(preparedQuery);
		} catch (Exception e) {
			e.getMessage();
			KaaveCrash.getInstance().log(e);
		}
		return chat;
	}
		
}
