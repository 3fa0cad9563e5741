/*
 * Stores single entries of a message thread, each tied to its parent UserMessage by a foreign key
 * and identified by the parent id joined with the entry time. Items built in code already hold a
 * full parent, while items read from the database have the parent refreshed on the first
 * getUserMessage call, which an unpersisted flag tracks. save writes or overwrites the row through
 * the given DAO.
 */
package com.pelsalia.kaavefali.models;

import android.content.Context;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "usermessageitem")
public class UserMessageItem extends BaseDaoEnabled<UserMessageItem, String> {






    public UserMessageItem(UserMessage userMessage, Boolean byUser, String type, String content, Long time) {
        // Example: parent id "t1" and time 42 give "t1-42"; two items of the same thread with the
        // same time share an id, so saving the second overwrites the first. userMessage must be
        // non-null here.
        this.id = generateId(userMessage, time);
        this.userMessage = userMessage;
        // The parent was passed in as a full object, so getUserMessage needs no refresh.
        this.userMessageLoaded = true;
        this.byUser = byUser;
        this.type = type;
        // content is a non-null column, so null is stored as an empty string.
        this.content = content != null ? content : "";
        this.time = time;
    }

    //region Static Variables
    public static final String FIELD_ID = "_id";
    /**
     * Matches the column name ORMLite derives for the foreign field userMessage.
     */
    public static final String FIELD_MESSAGE_ID = "userMessage_id";

    public static final String FIELD_BY_USER = "byUser";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_CONTENT = "content";
    public static final String FIELD_TIME = "time";

    public static final String USER_MESSAGE_ITEM_TYPE_TEXT = "TEXT";
    public static final String USER_MESSAGE_ITEM_TYPE_IMAGE = "IMAGE";
    //endregion



    //region Declarations
    private static final String TAG = LogUtils.makeLogTag("UserMessageItem");

    @DatabaseField(columnName = FIELD_ID, id = true)
    private String id;

    @DatabaseField(canBeNull = false, foreign = true)
    private UserMessage userMessage;

    @DatabaseField(canBeNull = false)
    private Boolean byUser;

    @DatabaseField(canBeNull = true)
    private String type;

    @DatabaseField(canBeNull = false)
    private String content;

    @DatabaseField(canBeNull = false)
    private Long time;

    /**
     * Not a column; it stays false for items ORMLite builds through the no-argument constructor.
     */
    private boolean userMessageLoaded;
    //endregion



    //region Constructors
    UserMessageItem() {}
    //endregion



    //region Save
    public boolean save(Context context, Dao<UserMessageItem, String> dao) {
        this.setDao(dao);
        try {
            // Because the row is keyed by the generated id, saving the same item again updates it
            // instead of adding a row.
            dao.createOrUpdate(this);
            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
            return false;
        }
    }
    //endregion



    //region Static Utils
    public static String generateId(UserMessage userMessage, Long createdDate) {
        return userMessage.getId() + "-" + createdDate;
    }
    //endregion



    //region Getters
    public String getId() {
        return id;
    }

    public UserMessage getUserMessage() {

        // A parent read from the database holds only its id until refreshed once. A refresh
        // failure is only logged and the unrefreshed object returned.
        if (this.userMessage != null && !this.userMessageLoaded && this.userMessage.getId() != null){
            try {
                this.userMessage.refresh();
                this.userMessageLoaded = true;
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return userMessage;
    }

    public String getType() {
        return type;
    }

    public boolean isByUser() {
        // Unboxes the Boolean, so an item with a null byUser throws here.
        return byUser;
    }

    public String getContent() {
        return content;
    }


    public Long getTime() {
        return time;
    }
    //endregion
}
