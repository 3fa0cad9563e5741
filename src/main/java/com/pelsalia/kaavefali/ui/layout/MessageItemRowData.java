/*
 * Row model for one item of a message thread that copies id, type, content, time and an author
 * flag from the cursor's current row through prepared column indexes.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;

import java.util.Map;

class MessageItemRowData extends KaaveRowData {

    private String itemId;
    private Boolean byUser;
    private String type;
    private String content;
    private Long time;

    public MessageItemRowData(Cursor cursor, Map<String, Integer> fields) {

        this.itemId = cursor.getString(fields.get("_id"));
        // byUser is true for any stored value above 0, while 0 or a negative value gives false.
        this.byUser = (cursor.getInt(fields.get("byUser")) > 0);
        this.type = cursor.getString(fields.get("type"));
        this.content = cursor.getString(fields.get("content"));
        this.time = cursor.getLong(fields.get("time"));
    }

    public String getItemId() {
        return itemId;
    }

    public Boolean getByUser() {
        return byUser;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public Long getTime() {
        return time;
    }

}
