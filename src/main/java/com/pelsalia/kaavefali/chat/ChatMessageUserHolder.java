/*
 * Binds the user's own messages, adding send-state indicators to the base outgoing bubble: a
 * spinner while a local message is pending and a failure icon once sending has failed.
 */
package com.pelsalia.kaavefali.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.pelsalia.kaavefali.R;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ChatMessageUserHolder extends MessageHolders.OutcomingTextMessageViewHolder<ChatMessage> {
    private ProgressBar progress;
    private ImageView failure;

    public ChatMessageUserHolder(View itemView) {
        super(itemView);

        progress = (ProgressBar) itemView.findViewById(R.id.progress);
        failure = (ImageView) itemView.findViewById(R.id.failure);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);

        // Both indicators are reset first because the holder is recycled. Messages that are not
        // local show neither indicator.
        this.failure.setVisibility(View.GONE);
        this.progress.setVisibility(View.GONE);

        if(message.isLocal()){
            if(message.isFailed()){
                this.failure.setVisibility(View.VISIBLE);
            }
            else{
                this.progress.setVisibility(View.VISIBLE);
            }
        }
    }
}
