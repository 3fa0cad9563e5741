/*
 * Models a message thread stored in the usermessage table, with summary texts, modification, read,
 * deletion and lock times, an unread flag, a profile, an optional linked Submission and a lazily
 * loaded collection of UserMessageItem children. Changes come through updateDetails and
 * updateSummary, reading through markAsRead, and removal either softly with markAsDeleted or fully
 * with deleteAll; the setters only change fields until save writes the row. countUnread queries
 * the application database for rows with no deletion time and the unread flag set.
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = "usermessage")
public class UserMessage extends BaseDaoEnabled<UserMessage, String> {



    /**
     * language and type must be non-null because they are lowercased; a new thread starts unread,
     * and profile falls back to an empty string because its column may not be null.
     */
    public UserMessage(String id, String language, String type, Submission submission, Long dateModified) {

        this.id = id;
        this.language = language.toLowerCase();
        this.type = type.toLowerCase();
        this.submission = submission;
        this.dateModified = dateModified;
        this.unread = true;

        if (submission != null && submission.getRequestedTeller() != null)
            this.profile = submission.getRequestedTeller();
        else
            this.profile = "";
    }

    //region Static Variables

    public static final String USER_MESSAGE_TYPE_CONTACT = "CONTACT";
    public static final String USER_MESSAGE_TYPE_SYSTEM = "SYSTEM";


    public static final String FIELD_ID = "_id";
    public static final String FIELD_MODIFICATION_DATE = "dateModified";
    public static final String FIELD_READ_DATE = "dateRead";
    public static final String FIELD_DELETION_DATE = "dateDeleted";
    public static final String FIELD_FIRST_MESSAGE = "firstMessage";
    public static final String FIELD_LAST_MESSAGE = "lastMessage";
    public static final String FIELD_LANGUAGE = "language";
    public static final String FIELD_UNREAD = "unread";
    public static final String FIELD_PROFILE = "profile";
    //endregion



    //region Declarations
    private static final String TAG = LogUtils.makeLogTag("UserMessage");

    @DatabaseField(columnName = FIELD_ID, id = true)
    private String id;

    @DatabaseField(canBeNull = false)
    private Long dateModified;

    @DatabaseField(canBeNull = true)
    private Long dateRead;

    @DatabaseField(canBeNull = true)
    private Long dateDeleted;

    @DatabaseField(canBeNull = false)
    private String type;

    /**
     * Declared non-null together with lastMessage, yet both are assigned only in updateSummary.
     */
    @DatabaseField(canBeNull = false)
    private String firstMessage;

    @DatabaseField(canBeNull = false)
    private String lastMessage;

    @DatabaseField(canBeNull = false)
    private String language;

    @DatabaseField(canBeNull = false)
    private Boolean unread;

    @DatabaseField(canBeNull = true)
    private Long dateLocked;

    @DatabaseField(canBeNull = false)
    private String profile;

    @DatabaseField(canBeNull = true, foreign = true, columnName = "submission_id")
    private Submission submission;

    /**
     * With eager set to false the collection queries the database each time it is iterated.
     */
    @ForeignCollectionField(eager = false)
    private ForeignCollection<UserMessageItem> items;
    //endregion



    //region Constructors
    UserMessage (){}
    //endregion



    //region Getters
    public Long getDateModified(){
        return dateModified;
    }


    public String getLanguage(){
        return language;
    }

    public String getFirstMessage(){
        return firstMessage;
    }

    public String getLastMessage(){
        return lastMessage;
    }

    public String getProfile(){
        return profile;
    }
    //endregion



    //region Static Utils
    public static Integer countUnread() {
        Integer unreadCount = 0;

        // Being static, the method reaches the database through the application object rather than
        // a passed Context.
        KaaveFaliApplication kaave = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        try {
            QueryBuilder<UserMessage, String> queryBld = kaave.getDatabaseHelper().getUserMessageDataDao().queryBuilder();
            Where where = queryBld.where();

            where.and(
                    where.isNull(FIELD_DELETION_DATE),
                    where.eq(FIELD_UNREAD, true));

            // Loads every matching row only to take the size of the list.
            List<UserMessage> data = queryBld.query();
            unreadCount=data.size();
        } catch (SQLException e) {
            // On a database error the count stays 0.
            KaaveCrash.getInstance().log(e);

        }

        return unreadCount;
    }
    //endregion



    //region Save Delete
    public boolean save(Context context, Dao<UserMessage, String> dao) {

        // setDao makes later delete() and refresh() calls on this instance use the same DAO.
        setDao(dao);
        try {
            dao.createOrUpdate(this);
            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
            return false;
        }

    }

    public void deleteAll() throws Exception {

        // Items are deleted one by one before the thread row, so no item is left pointing at a
        // missing thread.
        if (this.getItems() != null) {
            for (UserMessageItem item : this.getItems()) {
                item.delete();
            }
        }

        this.delete();

    }
    //endregion



    //region Getters
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Submission getSubmission() {
        // A null submission date is taken as the sign that the linked Submission holds only its
        // id; refresh fills it, and a failure is logged and the partial object returned.
        if (this.submission != null && this.submission.getSubmissionDate() == null){
            try {
                this.submission.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
       return this.submission;
    }


    public Collection<UserMessageItem> getItems() {
        // Wraps the foreign collection so callers can't add or remove through it; null when
        // ORMLite did not populate the field.
        return items == null ? null : Collections.unmodifiableCollection(items);
    }
    //endregion



    //region Utils
    public void updateDetails(Long dateModified, Long dateLocked) {
        this.dateModified = dateModified;
        this.dateLocked = dateLocked;

        // Example: dateRead 1000 and a new dateModified 1500 set unread to true; the flag is never
        // cleared here, only markAsRead does that. When dateRead is set, dateModified must be
        // non-null or unboxing throws.
        if (this.dateRead == null || dateModified > this.dateRead)
            this.unread = true;
    }

    public void updateSummary(String firstMessage, String lastMessage) {
        this.firstMessage = firstMessage;
        this.lastMessage = lastMessage;
    }

    public void markAsRead() {
        // Stamps the read time with the current clock and clears the flag, so isUnread stays false
        // until updateDetails brings a newer modification time.
        this.dateRead = System.currentTimeMillis();
        this.unread = false;
    }

    public void markAsDeleted() {
        this.dateDeleted = System.currentTimeMillis();
    }

    public boolean isUnread() {
        // Computed from the two times, not from the stored unread flag that countUnread relies on.
        return this.dateRead == null || this.dateModified > this.dateRead;
    }

    public boolean isDeleted() {
        return this.dateDeleted != null;
    }

    public boolean isLocked() {
        return this.dateLocked != null;
    }

    public boolean isReplyable() {
        // Ignores case because the constructor stores type in lowercase, so "CONTACT" matches the
        // stored "contact".
        return USER_MESSAGE_TYPE_CONTACT.equalsIgnoreCase(this.type);
    }
    //endregion
}
