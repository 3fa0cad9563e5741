/*
 * Binds system messages by placing the message text in a single view, with no sender, avatar or
 * controls.
 */
package com.pelsalia.kaavefali.chat;

import android.view.View;
import android.widget.TextView;

import com.pelsalia.kaavefali.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ChatMessageSystemHolder extends MessageHolders.BaseMessageViewHolder<ChatMessage> {
    private TextView messageText;

    public ChatMessageSystemHolder(View itemView) {
        super(itemView);

        // The view is found once per holder; onBind only replaces its text.
        this.messageText = (TextView) itemView.findViewById(R.id.messageText);
    }

    @Override
    public void onBind(ChatMessage message) {
        this.messageText.setText(message.getText());
    }
}
