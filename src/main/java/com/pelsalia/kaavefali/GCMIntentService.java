/*
 * Handles incoming GCM push intents on an IntentService worker thread and turns them into toasts,
 * system notifications and backend refreshes. For a regular message, the first matching extra key
 * picks the action in fixed order: submission ID, visit app, visit URL, payload, credit offers,
 * subscription offers, and otherwise a generic message. Submission messages are not posted
 * directly. They go into the static notifications queue, which processGroupedNotifications reposts
 * as grouped notifications with a summary when there are several. The static currentActivity, read
 * under CURRENTACTIVITYLOCK, decides between an in-app toast and system notifications.
 * cleanUpOnStartup empties the queue.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.ui.SubmissionDetails;
import com.pelsalia.kaavefali.ui.Submissions;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class GCMIntentService extends IntentService {

    /**
     * onHandleIntent holds this lock for all its message handling, so code that changes
     * currentActivity under the same lock cannot switch it in the middle of a message.
     */
    public static final Object CURRENTACTIVITYLOCK = new Object();
    /**
     * When non-null, messages appear as toasts on this activity and queued submission entries are
     * not posted.
     */
    public static Activity currentActivity = null;

    /**
     * Only appended here and emptied only by cleanUpOnStartup, so every new submission message
     * reposts all earlier queued ones.
     */
    public static final LinkedList<NotificationHolder> notifications = new LinkedList<NotificationHolder>();

    /**
     * Cancels only the SUBMISSION summary notification; individual notifications already posted
     * stay visible.
     */
    public static void cleanUpOnStartup(Context context){
        notifications.clear();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(NotificationType.SUBMISSION.getSummaryNotificationId());
    }

    private final String TAG = this.getClass().getSimpleName();

    private final String MESSAGE_KEY = "message";
    private final String EXTRA_KEY_SUBMISSION_ID = "submissionId";
    private final String EXTRA_KEY_READING_ID    = "readingId";
    private final String EXTRA_KEY_VISIT_URL     = "visitUrl";
    private final String EXTRA_KEY_VISIT_APP     = "visitApp";
    private final String EXTRA_KEY_UPDATE_CONFIG = "updateConfig";
    private final String EXTRA_KEY_CREDIT_OFFERS  = "displayCreditOffers";
    private final String EXTRA_KEY_SUBSCRIPTION_OFFERS  = "displaySubscriptionOffers";
    private final String EXTRA_KEY_TAPJOY_PAYLOAD  = "payload";


    public GCMIntentService() {
        super("GCMIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        logPushExtras(intent);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Only regular GCM messages are handled; other message types are ignored.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                String msg = intent.getStringExtra(MESSAGE_KEY);
                Log.d(TAG, "GCM received. Message: " + msg);
                logPushExtras(intent);

                Set<String> keys = extras.keySet();

                synchronized (CURRENTACTIVITYLOCK) {
                    if(keys.contains(EXTRA_KEY_SUBMISSION_ID)) {
                        // The extra must be a decimal string; Long.valueOf throws
                        // NumberFormatException otherwise.
                        Long submissionId = Long.valueOf(extras.getString(EXTRA_KEY_SUBMISSION_ID));

                        // The backend refresh is requested before the notification is queued, so
                        // the details screen can open on refreshed data.
                        fetchSubmission(submissionId);

                        Long readingId = null;
                        if (keys.contains(EXTRA_KEY_READING_ID))
                             readingId = Long.valueOf(extras.getString(EXTRA_KEY_READING_ID));

                        // A positive reading ID opens the details with the custom reading shown; a
                        // missing or zero reading ID opens the plain details.
                        Intent contentIntent = (readingId != null && readingId > 0) ? getSubmissionDetailsIntent(submissionId,true) : getSubmissionDetailsIntent(submissionId, false);
                        NotificationHolder notification = new NotificationHolder(msg, NotificationType.SUBMISSION, contentIntent);

                        // Queued rather than posted; processGroupedNotifications below posts the
                        // whole queue in one pass.
                        notifications.add(notification);

                        // In the foreground the message is also shown as a toast, while the queued
                        // entry stays for later posts.
                        if (currentActivity != null) displayToast(currentActivity, msg);

                    }else if(keys.contains(EXTRA_KEY_VISIT_APP)) {
                        String visitApp = extras.getString(EXTRA_KEY_VISIT_APP);
                        Intent contentIntent = getSubmissionsIntent(msg);
                        contentIntent.putExtra("EXTRA_VISIT_APP", visitApp);

                        // The ID is current milliseconds modulo 10000, a value from 0 to 9999; for
                        // example a time ending in 123456 gives 3456. It is also used as the
                        // PendingIntent request code.
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        sendNotification(msg, contentIntent, notificationId, NotificationType.VISIT.getGroupKey());

                    }else if(keys.contains(EXTRA_KEY_VISIT_URL)) {
                        String visitUrl = extras.getString(EXTRA_KEY_VISIT_URL);
                        Intent contentIntent = getSubmissionsIntent(msg);
                        contentIntent.putExtra("EXTRA_VISIT_URL", visitUrl);

                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        sendNotification(msg, contentIntent, notificationId, NotificationType.VISIT.getGroupKey());

                    }else if(keys.contains(EXTRA_KEY_TAPJOY_PAYLOAD)) {
                        String payload = extras.getString(EXTRA_KEY_TAPJOY_PAYLOAD);

                        // Only this payload value posts anything; any other value under this key
                        // is ignored.
                        if("creditPackOffers".equals(payload)){
                            Intent contentIntent = getCreditPackOffersIntent();
                            int notificationId = (int) (System.currentTimeMillis() % 10000);
                            sendNotification(msg, contentIntent, notificationId,NotificationType.OTHER.getGroupKey());
                        }

                    }else if(keys.contains(EXTRA_KEY_CREDIT_OFFERS)) {
                        Intent contentIntent = getCreditPackOffersIntent();
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        sendNotification(msg, contentIntent, notificationId,NotificationType.OTHER.getGroupKey());

                    }else if(keys.contains(EXTRA_KEY_SUBSCRIPTION_OFFERS)) {
                        Intent contentIntent = getSubscriptionOffersIntent();
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        sendNotification(msg, contentIntent, notificationId,NotificationType.OTHER.getGroupKey());

                    }else if(currentActivity == null) {
                        int notificationId = (int) (System.currentTimeMillis() % 10000);
                        sendNotification(msg, getSubmissionsIntent(msg), notificationId,NotificationType.OTHER.getGroupKey());
                    }else{
                        displayToast(currentActivity, msg);
                    }

                    // Runs after every branch, so the submission queue is reposted even when this
                    // message was, say, a visit link.
                    processGroupedNotifications();

                    // Checked apart from the branch chain, so a config refresh can go with any
                    // message type.
                    if(keys.contains(EXTRA_KEY_UPDATE_CONFIG)){
                        fetchPacks();
                    }

                }
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void logPushExtras(Intent intent) {
        Set<String> keys = intent.getExtras().keySet();

        for(String key: keys){
            List<String> ignoredKeys = Arrays.asList("collapse_key", "from");
            if(ignoredKeys.contains(key)) continue;


        }
    }

    /**
     * Ignores null, zero and negative IDs. The request also includes the IDs of the locally stored
     * submission's children. For example, submission 7 with children 8 and 9 requests [7, 8, 9]. A
     * submission not found locally gives null, which fails instanceof, so only its own ID is sent.
     */
    private void fetchSubmission(Long submissionId) {
        if(submissionId != null && submissionId > 0) {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            List<Long> submissionIdsToFetch = new LinkedList<Long>();
            submissionIdsToFetch.add(submissionId);

            Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);

            if(submission instanceof Submission){
                for(Submission child : submission.getChildren()){
                    submissionIdsToFetch.add(child.getId());
                }
            }

            app.getAPIClientServiceHelper().updateSubmissions(submissionIdsToFetch.toArray(new Long[]{}), app);
        }
    }


    private void fetchPacks() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.getAPIClientServiceHelper().getPacks(app);
    }

    /**
     * Skips null or empty messages. The toast is posted to the activity's UI thread because
     * onHandleIntent runs on a worker thread.
     */
    private void displayToast(Activity activity,final String message){
        if (message != null && message.length() > 0) {
            final Activity activity1 = activity;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(activity1, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }


    /**
     * notificationId is both the PendingIntent request code and the notification ID.
     * FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same code, so the newest
     * intent's extras apply, and reposting with the same ID replaces the old notification.
     */
    private void sendNotification(String msg, Intent contentIntent, int notificationId,String notificationGroupKey) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, notificationId, contentIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(app.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(contentPendingIntent);

        // On API 21 and above each notification joins its type's group as a non-summary child and
        // gets the theme colour.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            mBuilder.setGroup(notificationGroupKey).setGroupSummary(false);

            mBuilder.setColor(getResources().getColor(R.color.apptheme_primary_dark));
        }


        // Sound is added only when the user profile enables sounds; otherwise the notification is
        // silent.
        if (app.getUserProfile().getSoundsEnabled())
            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push));

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notificationId, mBuilder.build());
    }


    /**
     * Builds an inbox-style summary with one line per queued message and a count badge, posted
     * under the type's fixed summary ID so a new summary replaces the old one. Only SUBMISSION
     * gets a content intent, which opens the submissions screen with no alert message.
     */
    private void sendSummaryNotification(NotificationType type, List<NotificationHolder> notifications){
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        PendingIntent contentPendingIntent = null;

        switch (type){
            case SUBMISSION:
                contentPendingIntent = PendingIntent.getActivity(this, 0, getSubmissionsIntent(null), PendingIntent.FLAG_CANCEL_CURRENT);
                break;
        }

        NotificationCompat.InboxStyle summaryStyle = new NotificationCompat.InboxStyle()
                .setSummaryText(app.getString(R.string.new_notification))
                .setBigContentTitle(app.getString(R.string.app_name));

        for (NotificationHolder notification : notifications) {
            summaryStyle.addLine(notification.getMessage());
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(app.getString(R.string.app_name))
                .setStyle(summaryStyle)
                .setNumber(notifications.size())
                .setContentText("")
                .setAutoCancel(true)
                .setGroup(type.getGroupKey())
                .setGroupSummary(true)
                .setContentIntent(contentPendingIntent);


        if (app.getUserProfile().getSoundsEnabled())
            mBuilder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push));

        if (Build.VERSION.SDK_INT >= 21) {
            mBuilder.setColor(getResources().getColor(R.color.apptheme_primary_dark));
        }

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(type.getSummaryNotificationId(),mBuilder.build());
    }

    /**
     * Posts each queued submission under base ID plus position, e.g. three entries get 1024, 1025
     * and 1026. Posting again reuses the same IDs, which replaces the old notifications. When an
     * activity is in the foreground, queued entries are not posted.
     */
    private void processGroupedNotifications() {
        // Only SUBMISSION entries are collected, and only when no activity is set, so a foreground
        // app posts nothing here.
        List<NotificationHolder> summaryNotifications = new LinkedList<NotificationHolder>();

        for (NotificationHolder notification : notifications) {
            switch (notification.getType()) {
                case SUBMISSION:
                    if (currentActivity == null)
                        summaryNotifications.add(notification);
                    break;


            }
        }

        int notificationIdExtend = 0;
        for (NotificationHolder notification : summaryNotifications) {
            String notificationMessage = notification.getMessage();
            Intent contentIntent = notification.getIntent();
            // Consecutive IDs give each entry its own PendingIntent request code, so each tap
            // opens its own submission.
            sendNotification(notificationMessage, contentIntent, notification.getType().getNotificationBaseId() + notificationIdExtend++ ,notification.getType().getGroupKey());
        }


        // A single entry stands alone; the summary appears only from two entries upward and only
        // on API 21 or above.
        if (Build.VERSION.SDK_INT >= 21 && summaryNotifications.size() > 1) {
            sendSummaryNotification(NotificationType.SUBMISSION, summaryNotifications);
        }
    }


    /**
     * A null message leaves out EXTRA_ALERT_MESSAGE; the summary notification relies on this.
     */
    private Intent getSubmissionsIntent(String msg) {
        Intent contentIntent = new Intent(this, Submissions.class);
        contentIntent.setAction("notification");

        if (msg != null)
            contentIntent.putExtra("EXTRA_ALERT_MESSAGE", msg);

        return contentIntent;
    }

    /**
     * EXTRA_UPDATE_SUBMISSION is always true here, and switchToCustomReading comes from the
     * reading-ID check in onHandleIntent.
     */
    private Intent getSubmissionDetailsIntent(Long submissionId, boolean switchToCustomReading) {
        Intent contentIntent = new Intent(this, SubmissionDetails.class);
        contentIntent.setAction("notification");
        contentIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
        contentIntent.putExtra("EXTRA_UPDATE_SUBMISSION", true);
        contentIntent.putExtra("EXTRA_DISPLAY_CUSTOM_READING",switchToCustomReading);
        return contentIntent;
    }

    private Intent getCreditPackOffersIntent() {
        Intent contentIntent = new Intent(this, Submissions.class);
        contentIntent.setAction("notification");
        contentIntent.putExtra("EXTRA_DISPLAY_CREDIT_OFFERS", true);
        return contentIntent;
    }

    private Intent getSubscriptionOffersIntent() {
        Intent contentIntent = new Intent(this, Submissions.class);
        contentIntent.setAction("notification");
        contentIntent.putExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS",true);
        return contentIntent;
    }

    /**
     * API 21 and above get the silhouette icon; older versions get the launcher icon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notification_silhouette : R.mipmap.ic_launcher;
    }


    /**
     * Each type carries a base ID for queued individual notifications, a fixed summary
     * notification ID and a group key. Here only SUBMISSION uses the base ID and summary ID.
     */
    private enum NotificationType{
        SUBMISSION(1024,11211,"NOTIFICATION_GROUP_SUBMISSIONS"),
        VISIT(2048,11212,"NOTIFICATION_GROUP_VISIT"),
        OTHER(4096,11213,"NOTIFICATION_GROUP_OTHER");


        private int notificationBaseId;
        private int summaryNotificationId;
        private String groupKey;

        private NotificationType(int notificationBaseId, int summaryNotificationId , String groupKey){
            this.notificationBaseId = notificationBaseId;
            this.summaryNotificationId = summaryNotificationId;
            this.groupKey = groupKey;
        }

        public int getNotificationBaseId() {
            return notificationBaseId;
        }

        public int getSummaryNotificationId() {
            return summaryNotificationId;
        }

        public String getGroupKey() {
            return groupKey;
        }
    }
    /**
     * Keeps the message, type and tap intent of a queued submission notification so it can be
     * reposted unchanged.
     */
    private static class NotificationHolder{
        private String message;
        private NotificationType type;

        private Intent intent;

        public NotificationHolder(String message,NotificationType type,Intent intent){
            this.message = message;
            this.type = type;
            this.intent = intent;
        }

        public String getMessage() {
            return message;
        }

        public NotificationType getType() {
            return type;
        }

        public Intent getIntent() {
            return intent;
        }
    }

}
