/*
 * Row model for a message thread read from the cursor's current row. Its read state comes from
 * comparing the read and modification times, and its identity rests on the message id alone.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.database.Cursor;

import java.util.Map;

class MessageRowData extends KaaveRowData {

    private String messageId;
    private String profile;
    private Long modificationDate;
    private Long readDate;
    private String firstMessage;
    private String lastMessage;

    public MessageRowData(Cursor cursor, Map<String, Integer> fields) {

        this.messageId = cursor.getString(fields.get("_id"));
        this.profile = cursor.getString(fields.get("profile"));
        this.modificationDate = cursor.getLong(fields.get("dateModified"));
        this.readDate = cursor.getLong(fields.get("dateRead"));
        this.firstMessage = cursor.getString(fields.get("firstMessage"));
        this.lastMessage = cursor.getString(fields.get("lastMessage"));
    }

    public String getMessageId() {
        return messageId;
    }

    public String getProfile() {
        return profile;
    }

    public String getFirstMessage() {
        return firstMessage;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public Long getModificationDate() {
        return modificationDate;
    }

    public boolean isDeletable() {
        // Only threads that count as read are deletable.
        return !isUnread();
    }

    public boolean isUnread() {
        // A thread is unread when no read time is set or that time is earlier than the last
        // change; read 100 and modified 150 gives unread, and equal times count as read.
        return readDate == null || readDate < modificationDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (MessageRowData.class != o.getClass()) return false;
        final MessageRowData that = (MessageRowData) o;
        // equals and hashCode both use only messageId, so rows with the same id match even when
        // other fields differ, and they stay consistent in hash-based collections.
        return this.messageId.equals(that.messageId);
    }

    @Override
    public int hashCode() {
        return this.messageId.hashCode();
    }
}
