/*
 * Adapts either a reading chat item or text the user has just typed into the message model that
 * the ChatKit list renders. The item type decides which user the message is attributed to. View
 * holders read the control type, symbol code, local flag and failed flag to choose their layout.
 * The delegate is stored on each message, so holders can send ratings, selections and wish
 * forecasts back without holding their own reference to it.
 */
package com.pelsalia.kaavefali.chat;

import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingChatItem;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.util.Date;
import java.util.UUID;

public class ChatMessage implements IMessage, MessageContentType {
    private String id;
    private String message;
    private ChatMessageUser user;
    private Date date;
    private String type;
    private String controlType;
    private String symbolCode;
    private ChatMessageDelegate delegate;
    private boolean local;
    private boolean failed;

    /**
     * Copies the item's fields. TELLER_MSG is attributed to a teller user that carries tellerName,
     * USER_MSG to the user, and both SYS_MSG and CTRL_MSG to a SYSTEM user. Any other item type
     * leaves user null.
     */
    public ChatMessage(ReadingChatItem chatItem, String tellerName, ChatMessageDelegate delegate){
        this.delegate = delegate;

        this.id = chatItem.getId();
        this.message = chatItem.getMessage();
        this.type = chatItem.getItemType();
        this.controlType = chatItem.getControlType();
        this.symbolCode = chatItem.getSymbolCode();
        this.local = chatItem.isLocal();
        this.failed = chatItem.isFailed();
        if("TELLER_MSG".equals(chatItem.getItemType())){
            this.user = new ChatMessageUser("TELLER", tellerName, "file");
        }
        else if("USER_MSG".equals(chatItem.getItemType())){
            this.user = new ChatMessageUser("USER", "", "");
        }
        else if("SYS_MSG".equals(chatItem.getItemType())){
            this.user = new ChatMessageUser("SYSTEM", "", "");
        }
        else if("CTRL_MSG".equals(chatItem.getItemType())){
            this.user = new ChatMessageUser("SYSTEM", "", "");
        }
        // Date(long) reads getTime() as milliseconds since the epoch.
        this.date = new Date(chatItem.getTime());
    }

    /**
     * Builds a message for text composed on this device, with a random UUID id, local true and
     * failed false. The user holder therefore shows a spinner for it until updateFailed(true)
     * switches it to the failure icon. controlType and symbolCode stay null.
     */
    public ChatMessage(String message, ChatMessageDelegate delegate){
        this.delegate = delegate;
        this.id = UUID.randomUUID().toString();
        this.message = message;
        this.type = "USER_MSG";
        this.local = true;
        this.failed = false;
        this.user = new ChatMessageUser("USER", "", "");
        this.date = new Date();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getText() {
        return this.message;
    }

    @Override
    public IUser getUser() {
        return this.user;
    }

    @Override
    public Date getCreatedAt() {
        return this.date;
    }

    public String getType() {
        return this.type;
    }

    public String getControlType() {
        return this.controlType;
    }

    public String getSymbolCode() {
        return this.symbolCode;
    }

    public ChatMessageDelegate getDelegate() {
        return this.delegate;
    }

    public boolean isLocal() {
        return this.local;
    }

    public boolean isFailed() {
        return this.failed;
    }

    /**
     * The user holder reads this flag only for local messages, where true shows the failure icon
     * instead of the spinner.
     */
    public void updateFailed(boolean failed) {
        this.failed = failed;
    }

    /**
     * Callbacks used by the control holder. The rating, category, yes/no answer and wish-forecast
     * fingerprint go out through it; the current rating and the entertainment type come back to
     * decide what is displayed.
     */
    public interface  ChatMessageDelegate{
        Reading.Rating getChatRating();
        void rateChat(Reading.Rating rating);
        void selectCategory(String categoryCode);
        void selectAnswer(Integer answerCode);
        void wishForecast(Long fingerprint);
        EntertainmentType getEntertainmentType();
    }
}
