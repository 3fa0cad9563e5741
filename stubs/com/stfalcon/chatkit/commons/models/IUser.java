/* Stand-in for ChatKit (com.stfalcon.chatkit, not served here): the author of a chat message. */
package com.stfalcon.chatkit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
