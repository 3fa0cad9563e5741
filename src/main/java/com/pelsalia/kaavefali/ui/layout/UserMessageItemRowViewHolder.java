/*
 * Shows one message item as one of four bubbles: user text, user image, system text or system
 * image. byUser chooses the side, and both containers of the other side are hidden. The type
 * string then chooses text or image on the chosen side. The click listener goes only on the
 * visible container. Times are shown relative to the current clock.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.Locale;

class UserMessageItemRowViewHolder extends KaaveRowViewHolder {

    View itemView;

    LinearLayout messageItemUserTextContainer;
    TextView userMessageText;
    TextView userMessageTextTime;
    LinearLayout messageItemUserImageContainer;
    SimpleDraweeView userMessageImage;
    TextView userMessageImageTime;

    LinearLayout messageItemSystemTextContainer;
    TextView systemMessageText;
    TextView systemMessageTextTime;
    RelativeLayout messageItemSystemImageContainer;
    SimpleDraweeView systemMessageImage;
    TextView systemMessageImageTime;




    public UserMessageItemRowViewHolder(View itemView) {

        super(itemView);

        this.itemView = itemView;

        messageItemUserTextContainer = (LinearLayout) itemView.findViewById(R.id.messageItemUserTextContainer);
        userMessageText = (TextView) itemView.findViewById(R.id.userMessageText);
        userMessageTextTime = (TextView) itemView.findViewById(R.id.userMessageTextTime);
        messageItemUserImageContainer = (LinearLayout) itemView.findViewById(R.id.messageItemUserImageContainer);
        userMessageImage = (SimpleDraweeView) itemView.findViewById(R.id.userMessageImage);
        userMessageImageTime = (TextView) itemView.findViewById(R.id.userMessageImageTime);
        messageItemSystemTextContainer = (LinearLayout) itemView.findViewById(R.id.messageItemSystemTextContainer);
        systemMessageText = (TextView) itemView.findViewById(R.id.systemMessageText);
        systemMessageTextTime = (TextView) itemView.findViewById(R.id.systemMessageTextTime);
        messageItemSystemImageContainer = (RelativeLayout) itemView.findViewById(R.id.messageItemSystemImageContainer);
        systemMessageImage = (SimpleDraweeView) itemView.findViewById(R.id.systemMessageImage);
        systemMessageImageTime = (TextView) itemView.findViewById(R.id.systemMessageImageTime);
    }

    void displayMessageItem(MessageItemRowData data, View.OnClickListener onClickListener) {

        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        KaaveFaliApplication.getAppContextWrapper();
        // Copies the system configuration, sets its locale from the "activeLanguage" preference
        // ("en" when unset), and applies it to the system Resources.
        Configuration config = new Configuration(Resources.getSystem().getConfiguration());
        config.locale = new Locale(app.getSharedPreferences().getString("activeLanguage","en"));
        Resources.getSystem().updateConfiguration(config, null);

        // Clears any background a recycled holder may still carry.
        itemView.setBackgroundColor(Color.TRANSPARENT);

        if (data.getByUser()) {

            messageItemSystemTextContainer.setVisibility(View.GONE);
            messageItemSystemImageContainer.setVisibility(View.GONE);

            // The type is compared exactly with "TEXT" and "IMAGE". Any other value leaves both of
            // this side's containers as the previous binding set them, and a null type throws from
            // equals.
            if(data.getType().equals("TEXT")) {
                messageItemUserImageContainer.setVisibility(View.GONE);
                messageItemUserTextContainer.setVisibility(View.VISIBLE);
                messageItemUserTextContainer.setOnClickListener(onClickListener);
                userMessageText.setText(data.getContent());
                // Relative time with a minimum resolution of 0 and abbreviated wording. A message
                // sent three minutes ago shows a short "minutes ago" phrase.
                userMessageTextTime.setText(DateUtils.getRelativeTimeSpanString(data.getTime(), System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE));
            } else if(data.getType().equals("IMAGE")) {
                messageItemUserTextContainer.setVisibility(View.GONE);
                messageItemUserImageContainer.setVisibility(View.VISIBLE);
                messageItemUserImageContainer.setOnClickListener(onClickListener);
                // For image items, content holds a URI string, which the drawee view loads.
                userMessageImage.setImageURI(Uri.parse(data.getContent()));
                userMessageImageTime.setText(DateUtils.getRelativeTimeSpanString(data.getTime(), System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE));
            }

        } else {

            // System messages hide both user containers and then apply the same TEXT/IMAGE choice
            // to the system side.
            messageItemUserTextContainer.setVisibility(View.GONE);
            messageItemUserImageContainer.setVisibility(View.GONE);

            if(data.getType().equals("TEXT")) {
                messageItemSystemImageContainer.setVisibility(View.GONE);
                messageItemSystemTextContainer.setVisibility(View.VISIBLE);
                messageItemSystemTextContainer.setOnClickListener(onClickListener);
                systemMessageText.setText(data.getContent());
                systemMessageTextTime.setText(DateUtils.getRelativeTimeSpanString(data.getTime(), System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE));
            } else if(data.getType().equals("IMAGE")) {
                messageItemSystemTextContainer.setVisibility(View.GONE);
                messageItemSystemImageContainer.setVisibility(View.VISIBLE);
                messageItemSystemImageContainer.setOnClickListener(onClickListener);
                // Image content is parsed as a URI for the system-side drawee view.
                systemMessageImage.setImageURI(Uri.parse(data.getContent()));
                systemMessageImageTime.setText(DateUtils.getRelativeTimeSpanString(data.getTime(), System.currentTimeMillis(), 0L, DateUtils.FORMAT_ABBREV_RELATIVE));
            }

        }




    }
}
