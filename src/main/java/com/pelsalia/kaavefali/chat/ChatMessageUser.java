package com.pelsalia.kaavefali.chat;

import com.stfalcon.chatkit.commons.models.IUser;

/**
 * Author of a ChatMessage: "TELLER" (with the teller's name), "USER" or "SYSTEM".
 */
public class ChatMessageUser implements IUser {
    private String id;
    private String name;
    private String avatar;

    public ChatMessageUser(String id, String name, String avatar) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAvatar() {
        return this.avatar;
    }
}
