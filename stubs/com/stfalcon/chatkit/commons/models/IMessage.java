/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): one chat message as the message list
   reads it (id, text, author, creation date). */
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
