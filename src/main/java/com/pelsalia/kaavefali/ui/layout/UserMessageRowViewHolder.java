/*
 * Binds one message row of a list to its views and switches it between three states: the message
 * itself, a red removal panel, or nothing at all. The constructor looks up every child view once.
 * Each display method then sets the visibility of the two containers so that at most one shows,
 * and attaches the caller's click listener to the container that is visible. displayMessage also
 * picks the avatar, shortens long texts, formats the modification time and bolds unread titles.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

import java.util.Locale;

class UserMessageRowViewHolder extends KaaveRowViewHolder {

    View itemView;

    RelativeLayout messageRowContainer;

    LinearLayout messageRemovalContainer;

    ImageView profileImage;

    TextView  title;

    TextView  subtitle;

    TextView  dateModified;

    TextView undoButton;

    public UserMessageRowViewHolder(final View itemView) {
        super(itemView);
        this.itemView = itemView;
        messageRowContainer = (RelativeLayout)itemView.findViewById(R.id.message_row_container);
        messageRemovalContainer = (LinearLayout)itemView.findViewById(R.id.message_removal_container);
        profileImage = (ImageView)itemView.findViewById(R.id.layout_message_profile_image);
        title = (TextView) itemView.findViewById(R.id.message_row_title);
        subtitle = (TextView) itemView.findViewById(R.id.message_row_subtitle);
        dateModified = (TextView) itemView.findViewById(R.id.view_date);
        undoButton = (TextView)itemView.findViewById(R.id.layout_message_undo_button);
    }

    /**
     * Puts a red background behind the removal panel and hides the message. The label depends on
     * isDeletable: deletable rows get the remove-from-memories text and the rest get the
     * add-to-memories text.
     */
    void displayRemoval(final MessageRowData messageRowData, final View.OnClickListener clickListener) {
        itemView.setBackgroundColor(Color.RED);
        messageRowContainer.setVisibility(View.GONE);
        messageRemovalContainer.setVisibility(View.VISIBLE);
        messageRemovalContainer.setOnClickListener(clickListener);
        if(messageRowData.isDeletable()){
            undoButton.setText(R.string.layout_message_remove_from_memories);
        }else{
            undoButton.setText(R.string.layout_message_add_to_memories);
        }
    }

    /**
     * Hides both containers, leaving an empty row; the background colour is left as it was.
     */
    void displayNothing() {
        messageRowContainer.setVisibility(View.GONE);
        messageRemovalContainer.setVisibility(View.GONE);
    }

    void displayMessage(final MessageRowData messageRowData, final View.OnClickListener clickListener) {

        KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        KaaveFaliApplication.getAppContextWrapper();
        // Copies the system configuration so that only its locale changes, set from the
        // "activeLanguage" preference with "en" as default, before any of the text below is set.
        Configuration configuration = new Configuration(Resources.getSystem().getConfiguration());
        configuration.locale = new Locale(app.getSharedPreferences().getString("activeLanguage", "en"));
        Resources.getSystem().updateConfiguration(configuration,null);

        // Clears the red background that displayRemoval may have left when this holder showed a
        // removal earlier.
        itemView.setBackgroundColor(Color.TRANSPARENT);
        messageRowContainer.setVisibility(View.VISIBLE);
        messageRemovalContainer.setVisibility(View.GONE);
        messageRowContainer.setOnClickListener(clickListener);

        // Any profile other than the four names, including null, falls back to the aardan image.
        if("melekabla".equals(messageRowData.getProfile())){
            profileImage.setImageResource(R.mipmap.melekabla_white);
        }else if("jasmine".equals(messageRowData.getProfile())){
            profileImage.setImageResource(R.mipmap.jasmine_white);
        }else if("isabel".equals(messageRowData.getProfile())){
            profileImage.setImageResource(R.mipmap.isabel_white);
        }else if("zaliha".equals(messageRowData.getProfile())){
            profileImage.setImageResource(R.mipmap.zaliha_white);
        }else{
            profileImage.setImageResource(R.mipmap.aardan_white);
        }

        // Texts longer than 100 characters keep their first 100 and get "..." appended, so a
        // 150-character message shows as 103 characters.
        if(messageRowData.getFirstMessage().length() > 100){
            title.setText(messageRowData.getFirstMessage().substring(0,100)+"...");
        }else {
            title.setText(messageRowData.getFirstMessage());
        }

        // The subtitle shows the last message only when it differs from the first; otherwise it is cleared.
        if(!messageRowData.getFirstMessage().equals(messageRowData.getLastMessage())) {
            if(messageRowData.getLastMessage().length() > 100){
                subtitle.setText(messageRowData.getLastMessage().substring(0,100)+"...");
            }else {
                subtitle.setText(messageRowData.getLastMessage());
            }
        } else {
            subtitle.setText("");
        }
        // The time is shown relative to now, with abbreviated units.
        dateModified.setText(DateUtils.getRelativeTimeSpanString(messageRowData.getModificationDate(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_RELATIVE));

        // Unread titles are bolded on the current typeface. Read titles get a normal-style
        // typeface made from it, so a reused holder that was bold reverts.
        if (messageRowData.isUnread()) {
            title.setTypeface(title.getTypeface(), Typeface.BOLD);
        } else {
            title.setTypeface(Typeface.create(title.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        }
    }
}
