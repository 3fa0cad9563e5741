/*
 * Fills the notification header row with the application's current notification. A thumbnail
 * drawable is chosen from the notification type. The message goes into the tip text; for free
 * credits with an ad available, two string resources replace it. A tap is forwarded to the
 * adapter's header listener. SubmissionCursorRecyclerAdapter calls displayNotification both when
 * it creates this holder and each time it binds it, so every call resets the whole row.
 */
package com.pelsalia.kaavefali.ui.layout;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.models.Notification;

class NotificationRowViewHolder extends KaaveRowViewHolder {

    /**
     * Root view of the row; the thumbnail and tip lookups and the click listener all go through
     * it.
     */
    View itemView;

    public NotificationRowViewHolder(View view) {
        super(view);
        itemView = view;
    }

    /**
     * Reads the notification without a null check, relying on the adapter creating a header only
     * when hasHeader found a notification with a non-empty message.
     */
    void displayNotification(final SubmissionCursorRecyclerAdapter.HeaderListener notificationTouchListener) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context applicationContext = KaaveFaliApplication.getAppContextWrapper();
        Notification notification = application.getNotification(false);
        String hint = notification.getMessage();
        switch (notification.getNotificationType()) {
            case AUTO_READING_TIP:
                ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.tell_f);
                break;
            case CUSTOM_READING_TIP:
                ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.tell_m);
                break;
            case TWITTER_CAMPAIGN:
                // Hashtag substrings are tested in order and the first match wins, so a tag
                // containing both "jasmine" and "isabel" gets the jasmine logo; a null or
                // unmatched tag falls back to the same image as the first case.
                if (notification.getHashtag() != null && notification.getHashtag().contains("melekabla"))
                    ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.tell_f);
                else if (notification.getHashtag() != null && notification.getHashtag().contains("jasmine"))
                    ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.jasmine_logo);
                else if (notification.getHashtag() != null && notification.getHashtag().contains("isabel"))
                    ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.tell_m);
                else
                    ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.tell_f);
                break;
            case FREE_CREDITS:
                ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.fixed_reading);
                // The message is replaced only when the mediator has an ad ready for the
                // NOTIFICATION placement; the two resources are joined by a blank line.
                if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.NOTIFICATION) != null) {
                    hint = applicationContext.getString(R.string.welcome_message);
                    hint += "\n\n" + applicationContext.getString(R.string.error_access);
                }
                break;
            case FACE_FILTER:
                ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.smile);
                break;
            default:
                ((ImageView) itemView.findViewById(R.id.notification_thumbnail)).setImageResource(R.drawable.ic_mari_bot_white);
        }
        ((TextView) itemView.findViewById(R.id.notification_tip)).setText(hint);
        // A new listener replaces the previous one on each call; with a null header listener the
        // tap does nothing.
        itemView.setOnClickListener(v -> {
            if (notificationTouchListener != null) {
                notificationTouchListener.onNotificationTouch();
            }
        });
    }
}
