/*
 * Stores one message of a reading chat as a row in the "readingchatitem" table, using ORMLite and
 * a string key. The constructor and updateDetails turn a null message into an empty string,
 * because the message column does not allow nulls. save attaches the given DAO and then creates or
 * updates the row by its id. getChat reloads the parent chat on demand, because it is stored only
 * as a foreign key.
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

@DatabaseTable(tableName = "readingchatitem")
public class ReadingChatItem extends BaseDaoEnabled<ReadingChatItem, String> {
    private static final String TAG = LogUtils.makeLogTag("ReadingChatItem");

    public static final String FIELD_ID = "_id";

    /**
     * The caller assigns this string key. createOrUpdate in save uses it to choose between insert
     * and update, so saving a new item with an existing id overwrites that row.
     */
    @DatabaseField(id = true, columnName = ReadingChatItem.FIELD_ID)
    private String id;

    /**
     * Only the chat's id column is stored here; getChat fills in the rest.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    private ReadingChat chat;

    @DatabaseField(canBeNull = false)
    private String itemType;

    @DatabaseField(canBeNull = true)
    private String controlType;

    @DatabaseField(canBeNull = false)
    private boolean local;

    @DatabaseField(canBeNull = false)
    private boolean failed;

    @DatabaseField(canBeNull = false)
    private String message;

    @DatabaseField(canBeNull = true)
    private String symbolCode;

    @DatabaseField(canBeNull = false)
    private Long time;

    /**
     * ORMLite needs this no-argument constructor to build instances when reading rows.
     */
    ReadingChatItem() {
    }

    public ReadingChatItem(String id, ReadingChat chat, String itemType, String controlType, String message, String symbolCode, Long time, boolean local, boolean failed) {
        this.id = id;
        this.chat = chat;
        this.itemType = itemType;
        this.controlType = controlType;
        // An empty string is stored in place of null so that the non-null message column accepts
        // the insert.
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }
        this.symbolCode = symbolCode;
        this.time = time;
        this.local = local;
        this.failed = failed;
    }

    /**
     * These changes stay in memory until save is called.
     */
    public void updateDetails(String itemType, String controlType, String message) {
        this.itemType = itemType;
        this.controlType = controlType;
        if (message == null) {
            this.message = "";
        } else {
            this.message = message;
        }
    }

    public boolean save(Context context, Dao<ReadingChatItem, String> dao) {

        // The DAO is attached first so that later BaseDaoEnabled calls on this instance, such as
        // refresh or delete, have a DAO to use.
        this.setDao(dao);
        try {
            dao.createOrUpdate(this);

            // This returns true for both an insert and an update. A SQLException is logged and
            // gives false.
            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
        }

        return false;
    }

    public String getId() {
        return id;
    }

    public ReadingChat getChat() {
        // A chat read with this item holds only its id (null counts) until it is reloaded from
        // the database. A failed refresh is logged, and the chat is returned as it is.
        if (chat != null && chat.getId() != null && chat.getQuestionCount() == null) {
            try {
                chat.refresh();
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

        return chat;
    }

    public String getItemType() {
        return itemType;
    }

    public String getControlType() {
        return controlType;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isFailed() {
        return failed;
    }

    public String getMessage() {
        return message;
    }

    public String getSymbolCode() {
        return symbolCode;
    }

    public Long getTime() {
        return time;
    }
}
