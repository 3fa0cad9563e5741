/*
 * Receives push payloads queued as background work and turns each into a toast, a single
 * notification or a grouped submission notification, refreshing server data when the push asks for
 * it. The path is enqueueWork, then onHandleWork, which for rich pushes first downloads a picture
 * through an AsyncTask, then processNotification. processNotification routes the push under a
 * shared lock and queues submission pushes in the static notifications list, which
 * processGroupedNotifications reposts together with a summary. Taps and dismissals come back as
 * broadcasts to NotificationActionReceiver, which logs analytics and opens the matching screen.
 * Dismissal, or processing while the app is in the foreground, empties the queue through
 * cleanUpOnStartup.
 */
package com.pelsalia.kaavefali;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.PushNotification;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.ui.CustomReading;
import com.pelsalia.kaavefali.ui.SubmissionDetails;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.phrase.Phrase;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class FCMJobService extends JobIntentService {
    private static final String TAG = LogUtils.makeLogTag("FCMJobService");
    /**
     * Guards the shared notifications list and mBitmap. The service's processing and the
     * receiver's summary loop both hold it, so a push that arrives while a summary tap is being
     * handled waits until that loop ends.
     */
    private static final Object CURRENTACTIVITYLOCK = new Object();

    /**
     * Pairs a received push with its grouping type, so processGroupedNotifications can repost it
     * and the receiver can log events for every queued item.
     */
    private class NotificationHolder{
        private PushNotification pushNotification;
        private NotificationType type;
        public NotificationHolder(PushNotification pushNotification, NotificationType type){
            this.pushNotification = pushNotification;
            this.type = type;
        }
        public PushNotification getPushNotification() {
            return pushNotification;
        }
        public NotificationType getType() {
            return type;
        }
    }

    /**
     * Numbering and grouping for posted notifications. Per-item ids are notificationBaseId plus
     * the item's position in the current batch, and a group's summary uses summaryNotificationId.
     * Only SUBMISSION uses the base and summary ids in this class; VISIT and OTHER lend only their
     * group key.
     */
    private enum NotificationType{
        SUBMISSION(1024, 11211, "NOTIFICATION_GROUP_SUBMISSIONS"),
        VISIT(2048, 11212, "NOTIFICATION_GROUP_VISIT"),
        OTHER(4096, 11213, "NOTIFICATION_GROUP_OTHER");
        private int notificationBaseId;
        private int summaryNotificationId;
        private String groupKey;
        NotificationType(int notificationBaseId, int summaryNotificationId, String groupKey){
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
     * Submission pushes waiting to be shown as a group, in arrival order. Only processNotification
     * adds to it; it is read when reposting and when a summary is tapped or dismissed, and
     * cleanUpOnStartup empties it. Access goes through CURRENTACTIVITYLOCK.
     */
    public static final LinkedList<FCMJobService.NotificationHolder> notifications = new LinkedList<>();

    /**
     * The three channels that posts go to: channel id, string resource for the user-visible name,
     * and importance. SUBMISSIONS uses high importance, so its posts can appear as heads-up
     * notifications.
     */
    private enum NotificationChannelType{
        SUBMISSIONS("NOTIFICATION_CHANNEL_SUBMISSIONS", R.string.channel_submissions, NotificationManager.IMPORTANCE_HIGH),
        REMINDERS("NOTIFICATION_CHANNEL_REMINDERS", R.string.channel_reminders, NotificationManager.IMPORTANCE_DEFAULT),
        OTHER("NOTIFICATION_CHANNEL_OTHER", R.string.channel_other, NotificationManager.IMPORTANCE_DEFAULT);
        private String channelId;
        private int channelNameKey;
        private int importance;
        NotificationChannelType(String channelId, int channelNameKey, int importance){
            this.channelId = channelId;
            this.channelNameKey = channelNameKey;
            this.importance = importance;
        }

        public String getChannelId() {
            return channelId;
        }

        public int getChannelNameKey() {
            return channelNameKey;
        }

        public int getImportance() {
            return importance;
        }
    }

    /**
     * Registers every channel in NotificationChannelType with lights, a white light colour and
     * vibration. NotificationChannel exists only from API 26, so this may run only on those
     * versions. Calling it again with the same ids leaves the user's own changes to importance and
     * vibration in place.
     */
    public static void setupNotificationChannels(Context context){
        for (FCMJobService.NotificationChannelType channelType : NotificationChannelType.values()){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelType.getChannelId(), context.getString(channelType.getChannelNameKey()), channelType.getImportance());
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.enableVibration(true);
            // Durations are in milliseconds and alternate wait and vibrate, starting with a wait:
            // 100 off, 200 on, 300 off, and so on.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Posts one notification that opens the submission's screen, with its text built from a
     * resource template and the teller's display name. Nothing is posted when the id or teller is
     * missing. Nothing is posted either when the submission is not in the local database, because
     * getSubmissionDetailsIntent then returns null.
     */
    public static void setActiveChatReadingWarningNotification(Long submissionId, String teller){
        if (submissionId != null && teller != null && !teller.isEmpty()) {
            KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Context context = KaaveFaliApplication.getAppContextWrapper();
            Intent notificationIntent = getSubmissionDetailsIntent(submissionId, teller);
            if (notificationIntent == null) {
                return;
            }

            // The raw teller value is mapped through AppTeller to the display name that fills the
            // template's teller placeholder.
            String tellerName =  AppTeller.determineType(teller).getTellerName();
            Phrase phrase = Phrase.from(context, R.string.submission_details_unread_chat_warning);
            phrase.put("teller", tellerName);
            String message = phrase.format().toString();

            // Building a task stack gives the opened screen its declared parent activities, so
            // Back leads into the app rather than out of it.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
            taskStackBuilder.addNextIntentWithParentStack(notificationIntent);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent from
            // this method, so a tap always carries the latest submission id.
            PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, NotificationChannelType.SUBMISSIONS.getChannelId());
            mBuilder.setSmallIcon(getNotificationIcon());
            mBuilder.setContentTitle(context.getString(R.string.app_name));
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(message);
            mBuilder.setStyle(style);
            mBuilder.setContentText(message);
            mBuilder.setAutoCancel(true);
            mBuilder.setContentIntent(pendingIntent);
            // The submission group key and the accent colour are applied only from Lollipop on,
            // and this item is never a group summary.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setGroup(NotificationType.SUBMISSION.getGroupKey());
                mBuilder.setGroupSummary(false);
                mBuilder.setColor(context.getResources().getColor(R.color.colorFeatureDaily));
            }
            // The custom sound is set only when the user profile has sounds enabled; the URI
            // points at the bundled bip raw resource.
            if (application.getUserProfile().getSoundsEnabled()){
                mBuilder.setSound(Uri.parse("android.resource://"+ context.getPackageName() + "/" + R.raw.bip));
            }
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The fixed id 4647 means each new warning replaces the previous one instead of
            // stacking.
            notificationManager.notify(4647, mBuilder.build());
        }
    }

    /**
     * From Lollipop on, small icons are drawn as a silhouette, so a dedicated status icon is used
     * there and the launcher icon on older versions.
     */
    private static int getNotificationIcon(){
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_notification : R.mipmap.ic_launcher;
    }

    /**
     * Empties the queue of grouped submission pushes and removes the submission summary; the
     * individual submission notifications stay posted. After this, the next batch numbers its ids
     * from the base id again.
     */
    public static void cleanUpOnStartup(Context context){
        synchronized (CURRENTACTIVITYLOCK) {
            notifications.clear();
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(NotificationType.SUBMISSION.summaryNotificationId);
    }

    /**
     * Target of every tap and dismiss broadcast built in this class. Intents carrying
     * KF_SUMMARY_PN come from a group summary and are applied to each queued push; all others
     * refer to the single push in KF_PUSH_NOTIFICATION.
     */
    public static class NotificationActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null){
                // This is null for summary intents, which carry no push; only the non-summary
                // branch actually reads it.
                PushNotification pushNotification = intent.getExtras().getParcelable("KF_PUSH_NOTIFICATION");
                if (intent.getBooleanExtra("KF_SUMMARY_PN", false)) {
                    synchronized (CURRENTACTIVITYLOCK) {
                        // Logs an open or dismiss event for every queued push. isSummary is true,
                        // so no per-item screen is opened and the queue is not cleared inside the
                        // loop.
                        for (FCMJobService.NotificationHolder holder : notifications) {
                            sendFirebaseEvent(context, intent, holder.getPushNotification(), true);
                        }
                    }
                    // The queue is cleared only after the loop, since clearing the list while
                    // iterating it would break the iteration.
                    if ("KF_DELETE_INTENT".equals(intent.getAction())){
                        cleanUpOnStartup(context);
                    }
                    // A tap on the summary opens the submissions list instead of any single
                    // submission.
                    if ("KF_OK_INTENT".equals(intent.getAction())){
                        directUserToActivity(context, pushNotification, true);
                    }
                } else {
                    sendFirebaseEvent(context, intent, pushNotification, false);
                }
            }
        }

        /**
         * The action chooses between a dismiss event and an open event. isSummary suppresses the
         * per-item follow-up, which the summary path performs once itself.
         */
        private void sendFirebaseEvent(Context context, Intent intent, PushNotification pushNotification, boolean isSummary) {
            if ("KF_DELETE_INTENT".equals(intent.getAction())){
                sendPNDismissEvent(context, pushNotification);
                // Dismissing any single notification also empties the whole queue and removes the
                // summary.
                if (!isSummary){
                    cleanUpOnStartup(context);
                }
            }
            if ("KF_OK_INTENT".equals(intent.getAction())){
                sendPNOpenEvent(context, pushNotification);
                if (!isSummary){
                    directUserToActivity(context, pushNotification, false);
                }
            }
        }

        /**
         * Chooses the screen for a tapped push with the same precedence processNotification uses.
         * The order is a credit-pack payload, then submission id, app to visit, URL to visit, the
         * credit offers flag, the subscription offers flag, and finally the submissions list with
         * the message. For example, a push with both a submission id and a visit URL opens the
         * submission.
         */
        private void directUserToActivity(Context context, PushNotification pushNotification, boolean isSummary){
            Intent intent;
            if (isSummary){
                // getSubmissionsIntent sets FLAG_ACTIVITY_NEW_TASK, which startActivity needs when
                // it is called from a receiver's context.
                intent = getSubmissionsIntent(null);
                context.startActivity(intent);
            } else {
                if (TextUtils.isEmpty(pushNotification.getPayload())
                        || !pushNotification.getPayload().contains("displayCreditPackOffers")) {
                    if (!TextUtils.isEmpty(pushNotification.getSubmissionId())) {
                        // When the submission is not stored locally this intent is null, the
                        // task-stack start below throws, and the catch only logs it.
                        intent = getSubmissionDetailsIntent(Long.valueOf(pushNotification.getSubmissionId()), pushNotification.getTellerName());
                    } else if (!TextUtils.isEmpty(pushNotification.getVisitApp())) {
                        String visitApp = pushNotification.getVisitApp();
                        intent = getSubmissionsIntent(pushNotification.getMessage());
                        intent.putExtra("EXTRA_VISIT_APP", visitApp);
                    } else if (!TextUtils.isEmpty(pushNotification.getVisitUrl())) {
                        String visitUrl = pushNotification.getVisitUrl();
                        intent = getSubmissionsIntent(pushNotification.getMessage());
                        intent.putExtra("EXTRA_VISIT_URL", visitUrl);
                    } else if (pushNotification.isDisplayCreditOffers()) {
                        intent = getCreditPackOffersIntent();
                    } else if (pushNotification.isDisplaySubscriptionOffers()) {
                        intent = getSubscriptionOffersIntent();
                    } else {
                        intent = getSubmissionsIntent(pushNotification.getMessage());
                    }
                } else {
                    intent = getCreditPackOffersIntent();
                }
                // Starting through a task stack places parent activities under the target. Any
                // failure is logged instead of escaping onReceive.
                try {
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
                    taskStackBuilder.addNextIntentWithParentStack(intent);
                    taskStackBuilder.startActivities();
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(new Exception("FCMJobService Push Notification is null in directUserToActivity: " + pushNotification.toString()));
                }
            }
        }

        /**
         * Analytics are sent only for pushes not flagged as FCM. A null or empty message id is
         * sent as an empty value, so the parameter is always present.
         */
        private void sendPNDismissEvent(Context context, PushNotification pushNotification) {
            if (!pushNotification.isFCM()) {
                String messageId = pushNotification.getMessageId();
                Bundle bundle = new Bundle();
                bundle.putString("message_id", TextUtils.isEmpty(messageId) ? "" : messageId);
                KaaveAnalytics.getInstance(context).logEvent("pn_dismiss", bundle);
            }
        }

        /**
         * Same rule as the dismiss event, under the event name pn_open.
         */
        private void sendPNOpenEvent(Context context, PushNotification pushNotification) {
            if (!pushNotification.isFCM()) {
                String messageId = pushNotification.getMessageId();
                Bundle bundle = new Bundle();
                bundle.putString("message_id", TextUtils.isEmpty(messageId) ? "" : messageId);
                KaaveAnalytics.getInstance(context).logEvent("pn_open", bundle);
            }
        }

    }

    /**
     * Every call uses job id 1433. JobIntentService requires one fixed id for all work enqueued
     * for a class, so this value must stay the same across calls.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FCMJobService.class, 1433, work);
    }

    /**
     * Renders a bundle as text for crash logs, recursing into nested bundles and spelling out
     * primitive and object arrays with Arrays.toString. A bundle with a=[1, 2] and b holding a
     * bundle with c=x gives Bundle[a=[1, 2], b=Bundle[c=x]], and null gives Bundle[null].
     */
    public static String bundleToString(Bundle bundle) {
        StringBuilder out = new StringBuilder("Bundle[");

        try {

            if (bundle == null) {
                out.append("null");
            } else {
                boolean first = true;
                for (String key : bundle.keySet()) {
                    // first puts the separator only between entries, never before the first one.
                    if (!first) {
                        out.append(", ");
                    }

                    out.append(key).append('=');

                    Object value = bundle.get(key);

                    if (value instanceof int[]) {
                        out.append(Arrays.toString((int[]) value));
                    } else if (value instanceof byte[]) {
                        out.append(Arrays.toString((byte[]) value));
                    } else if (value instanceof boolean[]) {
                        out.append(Arrays.toString((boolean[]) value));
                    } else if (value instanceof short[]) {
                        out.append(Arrays.toString((short[]) value));
                    } else if (value instanceof long[]) {
                        out.append(Arrays.toString((long[]) value));
                    } else if (value instanceof float[]) {
                        out.append(Arrays.toString((float[]) value));
                    } else if (value instanceof double[]) {
                        out.append(Arrays.toString((double[]) value));
                    } else if (value instanceof String[]) {
                        out.append(Arrays.toString((String[]) value));
                    } else if (value instanceof CharSequence[]) {
                        out.append(Arrays.toString((CharSequence[]) value));
                    } else if (value instanceof Parcelable[]) {
                        out.append(Arrays.toString((Parcelable[]) value));
                    } else if (value instanceof Bundle) {
                        out.append(bundleToString((Bundle) value));
                    } else {
                        out.append(value);
                    }

                    first = false;
                }
            }
        }catch (Exception e) {
            // Any exception while reading entries is printed, and the text built so far is still
            // closed with ] and returned.
            e.printStackTrace();
        }

        out.append("]");
        return out.toString();
    }

    /**
     * Picture for the notification currently being built. It is set only while the download task's
     * processNotification call runs and is null otherwise, so pushes without a download never get
     * a picture.
     */
    private Bitmap mBitmap;
    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onHandleWork(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            // The push travels as a Parcelable under KF_PUSH_NOTIFICATION; when it is missing, the
            // full extras are logged for diagnosis.
            final PushNotification pushNotification = intent.getParcelableExtra("KF_PUSH_NOTIFICATION");
            if (pushNotification != null) {
                String message = pushNotification.getMessage();
                if (pushNotification.isRich()) {
                    if (!TextUtils.isEmpty(pushNotification.getRichUrl())) {
                        // The image is fetched off the main thread. processNotification runs in
                        // onPostExecute, after doInBackground has finished, and mBitmap holds the
                        // image only while that call runs. If the download fails, mBitmap stays null and the
                        // notification is posted without a picture.
                        new AsyncTask<Void, Void, Void>(){
                            private Bitmap bitmap;
                            @Override
                            @SuppressLint("StaticFieldLeak")
                            protected Void doInBackground(Void... params) {
                                InputStream in = null;
                                try {
                                    // Firebase Performance wraps the connection so the download is
                                    // measured. decodeStream returns null for data it cannot
                                    // decode, which leaves bitmap null.
                                    URL url = new URL(pushNotification.getRichUrl());
                                    HttpURLConnection connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                                    connection.setDoInput(true);
                                    connection.connect();
                                    in = connection.getInputStream();
                                    bitmap = BitmapFactory.decodeStream(in);
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                finally {
                                    // The stream is closed in finally whether or not decoding
                                    // succeeded.
                                    try {
                                        if (in != null) {
                                            in.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                // The lock keeps any other processNotification call from seeing or
                                // resetting mBitmap while this push is built. The finally clears
                                // the bitmap even if posting throws.
                                synchronized (CURRENTACTIVITYLOCK) {
                                    mBitmap = bitmap;
                                    try {
                                        processNotification(pushNotification);
                                    } finally {
                                        mBitmap = null;
                                    }
                                }
                            }
                        }.execute();
                    }
                } else {
                    // Pushes that are not rich are processed directly on the worker thread.
                    processNotification(pushNotification);
                }
            } else {
                KaaveCrash.getInstance().log(new Exception("FCMJobService Push Notification is null: " + bundleToString(extras)));
            }
        } else {
            KaaveCrash.getInstance().log(new Exception("FCMJobService extras is null"));
        }
    }

    /**
     * Routes one push while holding the lock. A payload containing displayCreditPackOffers takes
     * priority; otherwise the first field present decides group and channel: submission id, app to
     * visit, URL to visit, credit offers, then subscription offers. A push with none of these
     * becomes a toast in the foreground or a general notification in the background. Submission
     * pushes are only queued here and are posted by processGroupedNotifications.
     */
    private void processNotification(PushNotification pushNotification) {
        synchronized (CURRENTACTIVITYLOCK) {
            boolean isProcessed = false;
            String message = pushNotification.getMessage();
            String payload = pushNotification.getPayload();
            if (!TextUtils.isEmpty(payload) && payload.contains("displayCreditPackOffers")) {
                // Ids for non-submission posts come from the clock and fall in 0..9999: at 1234567
                // ms the id is 4567. Pushes whose times differ by a multiple of 10 seconds share
                // an id, and the later one replaces the earlier.
                sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.OTHER.getGroupKey(), NotificationChannelType.REMINDERS.getChannelId());
                isProcessed = true;
            }
            if (!isProcessed) {
                if (!TextUtils.isEmpty(pushNotification.getSubmissionId())) {
                    Long submissionId = Long.valueOf(pushNotification.getSubmissionId());
                    // Requests fresh server data for the submission and its children, then queues
                    // the push for grouped posting.
                    fetchSubmission(submissionId);
                    notifications.add(new NotificationHolder(pushNotification, NotificationType.SUBMISSION));
                } else if (!TextUtils.isEmpty(pushNotification.getVisitApp())) {
                    sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.VISIT.getGroupKey(), NotificationChannelType.OTHER.getChannelId());
                } else if (!TextUtils.isEmpty(pushNotification.getVisitUrl())) {
                    sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.VISIT.getGroupKey(), NotificationChannelType.OTHER.getChannelId());
                } else if (pushNotification.isDisplayCreditOffers()) {
                    sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.OTHER.getGroupKey(), NotificationChannelType.REMINDERS.getChannelId());
                } else if (pushNotification.isDisplaySubscriptionOffers()) {
                    sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.OTHER.getGroupKey(), NotificationChannelType.OTHER.getChannelId());
                } else {
                    // In the foreground no notification is posted; the message is shown as a toast
                    // and logged as a foreground event.
                    if (KaaveFaliActivityLifecycleCallbacks.isAppForeground) {
                        displayToast(message);
                        sendPNForegroundEvent(getApplicationContext(), pushNotification);
                    } else {
                        sendNotification(pushNotification, (int) (System.currentTimeMillis() % 10000), NotificationType.OTHER.getGroupKey(), NotificationChannelType.OTHER.getChannelId());
                    }
                }
            }
            // Runs after every push, so each new push reposts all queued submission notifications
            // and their summary.
            processGroupedNotifications();

            // Whatever the routing, the push can also ask for packs and user messages to be
            // fetched again.
            if (pushNotification.isUpdateConfig()) {
                fetchPacks();
            }
            if (pushNotification.isUpdateMessages()) {
                fetchMessages();
            }
        }
    }

    /**
     * Follows the same analytics rule as the receiver's events: only non-FCM pushes, with an empty
     * value for a missing message id.
     */
    private void sendPNForegroundEvent(Context context,PushNotification pushNotification) {
        if (!pushNotification.isFCM()) {
            String messageId = pushNotification.getMessageId();
            Bundle bundle = new Bundle();
            bundle.putString("message_id", TextUtils.isEmpty(messageId)? "" : messageId);
            KaaveAnalytics.getInstance(context).logEvent("pn_foreground", bundle);
        }
    }

    /**
     * Collects the submission id followed by its children's ids from the local database and sends
     * them in one update request. For a stored submission 42 with children 43 and 44, the request
     * gets [42, 43, 44]. Ids that are null or not positive are ignored, and a submission not
     * stored locally is requested alone.
     */
    private void fetchSubmission(Long submissionId){
        if (submissionId != null && submissionId > 0){
            KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            List<Long> list = new LinkedList<>();
            list.add(submissionId);
            Submission submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
            // instanceof also rejects null, so a missing row skips the children loop.
            if (submission instanceof Submission){
                for (Submission child : submission.getChildren()){
                    list.add(child.getId());
                }
            }
            application.getAPIClientServiceHelper().updateSubmissions(list.toArray(new Long[]{}), application);
        }
    }

    private void fetchPacks() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        application.getAPIClientServiceHelper().getPacks(application);
    }

    /**
     * Fetches user messages changed since the newest stored, undeleted message, using its
     * dateModified as the cursor. When there is no such message, or the query fails, null is sent
     * instead.
     */
    private void fetchMessages(){
        Long dateModified = null;
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        try {
            QueryBuilder<UserMessage, String> userMessageDataQueryBuilder = application.getDatabaseHelper().getUserMessageDataDao().queryBuilder();
            userMessageDataQueryBuilder.where().isNull("dateDeleted");
            // Newest first with a limit of 1, so the loop body below runs at most once.
            userMessageDataQueryBuilder.orderBy("dateModified", false);
            userMessageDataQueryBuilder.limit(1L);
            for (UserMessage message : userMessageDataQueryBuilder.query()) {
                dateModified = message.getDateModified();
            }
        } catch (SQLException e){
            KaaveCrash.getInstance().log(e);
        }

        // The callback returns true when the response's arg1 is positive, and false for a null
        // message or a value of zero or less.
        application.getAPIClient().getUserMessages(dateModified, application, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean returnValue = false;
                if (msg != null) {
                    returnValue = msg.arg1 > 0;
                }
                return returnValue;
            }
        });
    }

    /**
     * Shows the text as a long toast, posted to the main looper so it works both from the worker
     * thread and from onPostExecute. Null or empty text shows nothing.
     */
    private void displayToast(final String m) {
        if (m != null && m.length() > 0) {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), m, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Posts one notification whose tap and dismiss actions are broadcasts to the receiver above,
     * which the manifest declares, so the system delivers them even after the app's process has
     * ended. They name its class, so it alone gets them.
     */
    private void sendNotification(PushNotification pushNotification, int notificationId,  String groupKey, String channelId) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();
        Intent okIntent = new Intent("KF_OK_INTENT");
        okIntent.setPackage(context.getPackageName());
        okIntent.setClass(context, NotificationActionReceiver.class);
        okIntent.putExtra("KF_PUSH_NOTIFICATION", pushNotification);
        // The ok and dismiss intents share notificationId as request code but differ in action, so
        // they stay two separate pending intents. FLAG_UPDATE_CURRENT refreshes the push extra
        // when an id is reused.
        PendingIntent okPendingIntent = PendingIntent.getBroadcast(context, notificationId, okIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        // The title falls back to the app name when the push has none.
        mBuilder.setContentTitle(TextUtils.isEmpty(pushNotification.getTitle())? context.getString(R.string.app_name) : pushNotification.getTitle());
        mBuilder.setContentText(pushNotification.getMessage());

        Intent dismissIntent = new Intent("KF_DELETE_INTENT");
        dismissIntent.setPackage(context.getPackageName());
        dismissIntent.setClass(context, NotificationActionReceiver.class);
        dismissIntent.putExtra("KF_PUSH_NOTIFICATION", pushNotification);

        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(deletePendingIntent);

        // With a picture, rich pushes get a big-picture style and others a big-text style, and the
        // picture also becomes the large icon. bigLargeIcon(null) hides that icon while the
        // notification is expanded. Exceptions during styling are ignored so posting still goes
        // ahead.
        try {
            if (mBitmap != null) {
                if (pushNotification.isRich()){
                    NotificationCompat.BigPictureStyle picstyle = new NotificationCompat.BigPictureStyle();
                    picstyle.bigPicture(mBitmap);
                    picstyle.bigLargeIcon(null);
                    picstyle.build();
                    picstyle.setBigContentTitle(TextUtils.isEmpty(pushNotification.getTitle())? context.getString(R.string.app_name) : pushNotification.getTitle());
                    picstyle.setSummaryText(pushNotification.getMessage());
                    mBuilder.setStyle(picstyle);
                } else{
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.bigText(pushNotification.getMessage());
                    mBuilder.setStyle(style);
                }
                mBuilder.setLargeIcon(mBitmap);
            }
            mBuilder.setSmallIcon(getNotificationIcon());
        } catch (Exception ignore){
        }

        mBuilder.setContentText(pushNotification.getMessage());

        mBuilder.setAutoCancel(true);
        mBuilder.setContentIntent(okPendingIntent);
        // The group key and accent colour are applied only from Lollipop on. This item never acts
        // as the summary; sendSummaryNotification posts that.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setGroup(groupKey);
            mBuilder.setGroupSummary(false);
            mBuilder.setColor(getResources().getColor(R.color.colorFeatureDaily));
        }
        if (application.getUserProfile().getSoundsEnabled()){
            mBuilder.setSound(Uri.parse("android.resource://"+getPackageName() + "/" + R.raw.bip));
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Reusing an id replaces the earlier notification with that id instead of adding a new
        // one.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Posts the group summary for the given type: one inbox line per queued push in order, and the
     * count as the badge number. Its tap and dismiss broadcasts are marked KF_SUMMARY_PN, so the
     * receiver applies them to the whole queue.
     */
    private void sendSummaryNotification(NotificationType groupType, List<NotificationHolder> list, NotificationChannelType channelType) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setSummaryText(context.getString(R.string.notifications_pro_new_submission));
        inboxStyle.setBigContentTitle(context.getString(R.string.app_name));

        for (NotificationHolder holder : list){
            inboxStyle.addLine(holder.pushNotification.getMessage());
        }

        Intent okIntent = new Intent("KF_OK_INTENT");
        okIntent.setPackage(context.getPackageName());
        okIntent.setClass(context, NotificationActionReceiver.class);
        okIntent.putExtra("KF_SUMMARY_PN", true);
        // Both summary intents use summaryNotificationId as request code and differ only by
        // action.
        PendingIntent okPendingIntent = PendingIntent.getBroadcast(context, groupType.summaryNotificationId, okIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissIntent = new Intent("KF_DELETE_INTENT");
        dismissIntent.setPackage(context.getPackageName());
        dismissIntent.setClass(context, NotificationActionReceiver.class);
        dismissIntent.putExtra("KF_SUMMARY_PN", true);

        NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(this, channelType.getChannelId());
        summaryBuilder.setSmallIcon(getNotificationIcon());
        summaryBuilder.setContentTitle(context.getString(R.string.app_name));

        summaryBuilder.setStyle(inboxStyle);
        summaryBuilder.setNumber(list.size());
        summaryBuilder.setContentText("");
        summaryBuilder.setAutoCancel(true);

        summaryBuilder.setGroup(groupType.getGroupKey());
        summaryBuilder.setGroupSummary(true);

        summaryBuilder.setContentIntent(okPendingIntent);
        summaryBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, groupType.summaryNotificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        if (application.getUserProfile().getSoundsEnabled()){
            summaryBuilder.setSound(Uri.parse("android.resource://"+getPackageName() + "/" + R.raw.bip));
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            summaryBuilder.setColor(getResources().getColor(R.color.colorFeatureDaily));
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The fixed summary id means each call replaces the previous summary, and cleanUpOnStartup
        // cancels that same id.
        notificationManager.notify(groupType.summaryNotificationId, summaryBuilder.build());


    }

    /**
     * Reposts every queued submission push. In the foreground each one is shown as a toast again
     * and logged. In the background each is posted with notificationBaseId plus its position, so
     * three queued pushes get 1024, 1025 and 1026 and replace the same three on the next call.
     * From Lollipop on, a summary follows when more than one is posted.
     */
    private void processGroupedNotifications() {
        List<NotificationHolder> data = new LinkedList<>();

        for (FCMJobService.NotificationHolder pn : notifications) {
            switch (pn.getType()){
                case SUBMISSION:
                    if (KaaveFaliActivityLifecycleCallbacks.isAppForeground) {
                        displayToast(pn.getPushNotification().getMessage());
                        sendPNForegroundEvent(getApplicationContext(), pn.getPushNotification());
                    } else {
                        data.add(pn);
                    }
                break;
            }
        }

        // Single-element array holding the running position that is added to the base id.
        final int[] i = {0};

        for(FCMJobService.NotificationHolder pn : data) {
            sendNotification(pn.getPushNotification(), pn.getType().getNotificationBaseId() + i[0], pn.getType().getGroupKey(), NotificationChannelType.SUBMISSIONS.getChannelId());
            i[0]++;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(data.size() > 1) {
                sendSummaryNotification(NotificationType.SUBMISSION, data, NotificationChannelType.SUBMISSIONS);
            }
        }

        // In the foreground the queue is emptied after showing it, so the next push does not
        // repeat these toasts.
        if (KaaveFaliActivityLifecycleCallbacks.isAppForeground) {
            cleanUpOnStartup(getApplicationContext());
        }
    }

    /**
     * Builds an intent for the submissions list in a new task, with action notification. A
     * non-null message is passed as EXTRA_ALERT_MESSAGE.
     */
    private static Intent getSubmissionsIntent(String message) {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        Intent resultIntent = new Intent(context, Submissions.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.setAction("notification");
        if (message != null) {
            resultIntent.putExtra("EXTRA_ALERT_MESSAGE", message);
        }
        return resultIntent;
    }

    /**
     * Chooses the screen from the locally stored submission's entertainment type. COUNSEL opens
     * CustomReading with EXTRA_TELLER. Every other type opens SubmissionDetails with
     * EXTRA_UPDATE_SUBMISSION set and the teller as EXTRA_DISPLAY_TELLER. Returns null when the
     * submission is not in the local database.
     */
    private static Intent getSubmissionDetailsIntent(Long submissionId, String teller) {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Intent notificationIntent = null;
        Submission submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        if (submission != null) {
            switch (submission.getEntertainmentType()) {
                case COUNSEL:
                    notificationIntent = new Intent(context, CustomReading.class);
                    notificationIntent.setAction("notification");
                    notificationIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
                    if (teller != null) {
                        notificationIntent.putExtra("EXTRA_TELLER", teller);
                    }
                    break;
                default:
                    notificationIntent = new Intent(context, SubmissionDetails.class);
                    notificationIntent.setAction("notification");
                    notificationIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
                    notificationIntent.putExtra("EXTRA_UPDATE_SUBMISSION", true);
                    if (teller != null) {
                        notificationIntent.putExtra("EXTRA_DISPLAY_TELLER", teller);
                    }

                    break;
            }

        }
        return notificationIntent;
    }

    /**
     * Submissions list flagged to show credit pack offers. It is started through a
     * TaskStackBuilder, which supplies the new-task flag itself.
     */
    private static Intent getCreditPackOffersIntent() {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        Intent notificationIntent = new Intent(context, Submissions.class);
        notificationIntent.setAction("notification");
        notificationIntent.putExtra("EXTRA_DISPLAY_CREDIT_OFFERS", true);
        return notificationIntent;
    }

    /**
     * Same as the credit offers intent, but flagged to show subscription offers.
     */
    private static Intent getSubscriptionOffersIntent() {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        Intent notificationIntent = new Intent(context, Submissions.class);
        notificationIntent.setAction("notification");
        notificationIntent.putExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS", true);
        return notificationIntent;
    }
}
