/*
 * Binds teller messages. The base incoming holder fills the bubble, and this holder then adds the
 * teller's name. When the message has a symbol code, it also shows an image loaded from the
 * application's symbols repository.
 */
package com.pelsalia.kaavefali.chat;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.stfalcon.chatkit.messages.MessageHolders;

public class ChatMessageTellerHolder extends MessageHolders.IncomingTextMessageViewHolder<ChatMessage> {
    private static final String TAG = LogUtils.makeLogTag("ChatMessageTeller");
    private TextView userName;
    private SimpleDraweeView symbolImage;

    public ChatMessageTellerHolder(View itemView) {
        super(itemView);
        this.userName = (TextView) itemView.findViewById(R.id.messageUserName);
        this.symbolImage = (SimpleDraweeView) itemView.findViewById(R.id.messageSymbolImage);
    }

    @Override
    public void onBind(ChatMessage message) {
        super.onBind(message);

        KaaveFaliApplication context = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        this.userName.setText(message.getUser().getName());

        // Holders are recycled, so a message without a symbol must hide the image left by an
        // earlier message.
        if(message.getSymbolCode() == null){
            this.symbolImage.setVisibility(View.GONE);
        }
        else{
            try{
                // The URL is the repository base plus "/", the code and ".png". For example, code
                // "x1" becomes the repository base followed by "/x1.png".
                Uri symbolUri = Uri.parse(context.getSymbolsRepository() + "/" + message.getSymbolCode() + ".png");
                this.symbolImage.setImageURI(symbolUri);
                this.symbolImage.setVisibility(View.VISIBLE);
            }
            catch (Exception ex){
                ex.getMessage();
                KaaveCrash.getInstance().log(ex);
            }
        }
    }
}
