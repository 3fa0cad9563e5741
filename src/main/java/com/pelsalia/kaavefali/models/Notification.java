/*
 * Persists in-app notifications as ORMLite rows, picks the one to show, and carries out its action
 * when it is tapped. The static update and create methods look up the stored row of one type
 * (promotions are matched by url as well), create it with a default priority if it is absent, then
 * set its message and expiry and save it. A blank message sets the expiry to now, so the row stops
 * qualifying. getFirstAvailable queries unexpired rows by priority, then falls back through
 * face-filter, free-credits, email and Facebook rows, and it writes those rows as it goes. act
 * dispatches on the type, and some of its actions expire the row after use.
 */
package com.pelsalia.kaavefali.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ui.FaceFilter;
import com.pelsalia.kaavefali.ui.Store;
import com.pelsalia.kaavefali.utils.IntentUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * Extends BaseDaoEnabled so an instance can save itself through its own dao field, which save
 * attaches first. Queries below name columns with strings that match the field names, so renaming
 * a field also means changing those strings.
 */
@DatabaseTable(tableName = "notification")
public class Notification extends BaseDaoEnabled<Notification,Integer> {


    public static final String FIELD_ID = "_id";

    private static final String TAG = LogUtils.makeLogTag("Notification");

    /**
     * Returns the notification to display, or null. The steps run in order. First it takes the
     * best unexpired stored row, and drops it if it is a face-filter row while face filters are
     * off. Next it swaps in a fresh face-filter row when there is no row or its priority is below
     * MEDHI. Then it keeps the result or swaps it for free credits, and finally applies the
     * email-registration and Facebook fallbacks. Several branches save rows as a side effect, so
     * calling this changes the table.
     */
    public static Notification getFirstAvailable(Context context) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        // The orientation check below reads the configuration from this wrapper's resources, not
        // from the passed context.
        Context appServiceContext = KaaveFaliApplication.getAppContextWrapper();
        Notification notification = null;
        Notification candidate;
        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            // The SelectArg is bound after the condition is built. The query keeps only rows whose
            // expiry is strictly later than the current time, so a row saved with an expiry of now
            // is excluded from then on.
            SelectArg selectArg = new SelectArg();
            where.gt("dateExpires", selectArg);
            selectArg.setValue(new Date());
            // Priority is stored as its ordinal, so false (descending) puts VERYHIGH (5) first and
            // LOW (0) last. Ties go to the row that expires soonest. For example, a HIGH row
            // expiring in a week beats a MED row expiring tonight.
            selectQueryBuilder.orderBy("priority", false);
            selectQueryBuilder.orderBy("dateExpires", true);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            // queryForFirst yields null when no row qualifies. Any exception is logged and also
            // leaves null, so the fallbacks below take over.
            candidate = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            candidate = null;
        }
        Random random = new Random();
        // A stored face-filter row is discarded while the feature is off, even when it was the
        // best match.
        if (candidate != null && candidate.getNotificationType() == NotificationType.FACE_FILTER && !application.isFaceFiltersEnabled()) {
            candidate = null;
        }
        // Ordinals are LOW 0, LOMED 1, MED 2, MEDHI 3, HIGH 4 and VERYHIGH 5. A MED candidate (2 <
        // 3) is replaced, while a HIGH one (4) is kept. The replacement saves a FACE_FILTER row
        // expiring at the next midnight, and an existing face-filter row keeps its stored
        // priority.
        if ((candidate == null || candidate.getPriority().ordinal() < Notification.NotificationPriority.MEDHI.ordinal()) && application.isFaceFiltersEnabled()) {
            candidate = Notification.updateFaceFilterNotification(context, context.getString(R.string.msg_face_filter));
        }
        // Without a usable message, occasionally offer free credits instead (portrait only)
        if ((candidate != null && candidate.getMessage() != null && candidate.getMessage().length() != 0) || random.nextInt(10) <= 5) {
            // Taken when the candidate has a non-empty message, or otherwise when nextInt(10)
            // returns 0 to 5, which is six of the ten values. In the second case the candidate is
            // kept even if it is null or has no message.
            notification = candidate;
        } else if (appServiceContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Reached only with no usable message and a draw of 6 to 9. In landscape neither
            // branch runs and notification stays null.
            notification = Notification.updateFreeCreditsNotification(context, context.getString(R.string.msg_free_credits));
        }
        // The email prompt is considered only when nothing with text has been chosen so far, no
        // contact email is stored, and the user has made at least three submissions.
        if ((notification == null || notification.getMessage() == null || notification.getMessage().length() == 0)) {
            String email = application.getUserProfile().getContactEmail();
            if(email == null || email.length() == 0) {
                long submissionCount = 0;
                try {
                    Dao<Submission,Long> dao = application.getDatabaseHelper().getSubmissionDao();
                    // setCountOf(true) turns the query into a row count, so the number of
                    // Submission rows is returned without loading them.
                    submissionCount = dao.countOf(dao.queryBuilder().setCountOf(true).prepare());
                }
                catch (SQLException ex) {
                    // A failed count is treated as zero, which suppresses the email prompt instead
                    // of failing the whole call.
                    submissionCount = 0;
                }
                if(submissionCount >= 3) {
                    // Overwrites any earlier choice, including a candidate that was null or had an
                    // empty message.
                    notification = Notification.updateEmailRegistrationNotification(context, context.getString(R.string.msg_email_registration));
                }
            }
        }
        // This last fallback applies only to a null result. A non-null notification with an empty
        // message is returned as it is.
        if (notification == null && !AppSocial.checkDisplayed(context, AppSocial.SocialPlatform.SOCIAL_FACEBOOK)) {
            notification = Notification.updateFacebookPromoterNotification(context, context.getString(R.string.msg_facebook_promoter));
        }

        return notification;
    }

    /**
     * Upserts the message-of-the-day row. Only the type column is queried, so the same MOTD row is
     * reused across calls. A new row gets LOW priority, while an existing row keeps whatever
     * priority it has. appId and url are overwritten, even with null; act uses url first, then
     * appId.
     */
    public static Notification updateMOTDNotification(Context context, String message, String appId, String url) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            // Turns each two-character sequence of backslash and n into a real line break. For
            // example, the text a, backslash, n, b becomes a, a line break, then b.
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.MOTD);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            // If several MOTD rows exist, the first one the query returns is reused and the others
            // are left untouched.
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.MOTD;
            notification.priority = NotificationPriority.LOW;
        }

        // A non-blank message keeps the row live until the coming midnight. A null or
        // whitespace-only message sets the expiry to now, and because getFirstAvailable keeps only
        // expiries later than the current time, the row is effectively withdrawn.
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.appId = appId;
        notification.url = url;
        // save inserts a new row or updates the found one. Its failure is logged there and not
        // reported here.
        notification.save(context);

        return notification;
    }

    /**
     * Unlike the other upserts, this one matches on both type and url, so each distinct url gets
     * its own PROMOTION row. A new row gets VERYHIGH, the top priority, so it wins the ordering in
     * getFirstAvailable for as long as it lasts.
     */
    public static Notification createOrUpdatePromotionNotification(Context context, String message, String url) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.PROMOTION);
            SelectArg urlSelectArg = new SelectArg();
            where.and().eq("url", urlSelectArg);
            urlSelectArg.setValue(url);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.PROMOTION;
            notification.priority = NotificationPriority.VERYHIGH;
        }
        // A live promotion lasts until the midnight seven days on, instead of the coming midnight
        // the other types use.
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getWeekLater() : new Date();
        notification.message = message;
        notification.url = url;
        notification.save(context);

        return notification;
    }

    /**
     * Upserts the TWITTER_CAMPAIGN row with the text act needs to compose a tweet. A new row gets
     * HIGH priority, and tweet, url and hashtag are replaced on every call.
     */
    public static Notification updateTwitterCampaignNotification(Context context, String message, String tweet, String url, String hashtag) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.TWITTER_CAMPAIGN);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.TWITTER_CAMPAIGN;
            notification.priority = NotificationPriority.HIGH;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.tweet = tweet;
        notification.url = url;
        notification.hashtag = hashtag;
        notification.save(context);

        return notification;
    }

    /**
     * This overload only refreshes the message and expiry of an existing TWITTER_CAMPAIGN row,
     * keeping its tweet, url and hashtag. With no such row, nothing is created or saved and null
     * is returned.
     */
    public static Notification updateTwitterCampaignNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.TWITTER_CAMPAIGN);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification != null) {
            notification.message = message;
            notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
            notification.save(context);
        }

        return notification;
    }

    /**
     * Same upsert pattern for the AUTO_READING_TIP row, with MED as the initial priority. act has
     * no case for this type, so choosing it does nothing when tapped.
     */
    public static Notification updateAutoReadingTipNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.AUTO_READING_TIP);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.AUTO_READING_TIP;
            notification.priority = NotificationPriority.MED;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Twin of the auto tip upsert for CUSTOM_READING_TIP. It also defaults to MED and also has no
     * action in act.
     */
    public static Notification updateCustomReadingTipNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.CUSTOM_READING_TIP);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.CUSTOM_READING_TIP;
            notification.priority = NotificationPriority.MED;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Upserts the FACEBOOK_PAGE row at LOW priority. The message is its only stored payload,
     * because act opens a URL taken from resources.
     */
    public static Notification updateFacebookPromoterNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.FACEBOOK_PAGE);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.FACEBOOK_PAGE;
            notification.priority = NotificationPriority.LOW;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Upserts the EMAIL_REGISTRATION row at LOW priority. act expires this row once a non-blank
     * address is sent.
     */
    public static Notification updateEmailRegistrationNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.EMAIL_REGISTRATION);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.EMAIL_REGISTRATION;
            notification.priority = NotificationPriority.LOW;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Upserts the FREE_CREDITS row at MED priority. MED is below MEDHI, so while face filters are
     * on, getFirstAvailable replaces a stored free-credits candidate with the face-filter row.
     */
    public static Notification updateFreeCreditsNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.FREE_CREDITS);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.FREE_CREDITS;
            notification.priority = NotificationPriority.MED;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Upserts the FACE_FILTER row at MEDHI priority, the same threshold getFirstAvailable compares
     * against. A newly created face-filter row is therefore not replaced again when it comes back
     * as the candidate.
     */
    public static Notification updateFaceFilterNotification(Context context, String message) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        Notification notification = null;
        if (message != null) {
            message = message.replace("\\n", "\n");
        }

        try {
            QueryBuilder<Notification, Integer> selectQueryBuilder = application.getDatabaseHelper().getNotificationDataDao().queryBuilder();
            Where<Notification, Integer> where = selectQueryBuilder.where();
            SelectArg notificationTypeSelectArg = new SelectArg();
            where.eq("notificationType", notificationTypeSelectArg);
            notificationTypeSelectArg.setValue(NotificationType.FACE_FILTER);
            PreparedQuery<Notification> pQuery = selectQueryBuilder.prepare();
            notification = application.getDatabaseHelper().getNotificationDataDao().queryForFirst(pQuery);
        } catch (Exception ex) {
            ex.getMessage();
            KaaveCrash.getInstance().log(ex);
            notification = null;
        }

        if(notification == null) {
            notification = new Notification();
            notification.notificationType = NotificationType.FACE_FILTER;
            notification.priority = NotificationPriority.MEDHI;
        }
        notification.dateExpires = (message != null && message.trim().length() != 0) ? getEndOfTheDay() : new Date();
        notification.message = message;
        notification.save(context);

        return notification;
    }

    /**
     * Asks the database helper to reset the table mapped by this class.
     */
    public static void deleteAll(Context context) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        application.getDatabaseHelper().resetTable(Notification.class);
    }


    /**
     * Generated on insert. A new instance holds null here until its first save inserts it.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    Integer id;

    /**
     * Required. A row counts as available only while this is later than the current time.
     */
    @DatabaseField(canBeNull = false)
    Date dateExpires;

    @DatabaseField
    String appId;

    @DatabaseField
    String hashtag;

    @DatabaseField
    String message;

    @DatabaseField
    String url;

    @DatabaseField
    String tweet;

    /**
     * Stored as the enum ordinal, so reordering NotificationPriority would change the meaning of
     * saved rows. A stored value with no matching constant is read back as MED.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER, unknownEnumName = "MED")
    NotificationPriority priority;

    /**
     * Also stored as an ordinal, but without an unknown-value fallback, so new NotificationType
     * constants must only be appended.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.ENUM_INTEGER)
    NotificationType notificationType;

    Notification() {
        // needed by ormlite
    }

    public Date getDateExpires() {
        return dateExpires;
    }

    public String getAppId() {
        return appId;
    }

    public String getHashtag() {
        return hashtag;
    }

    public String getMessage() {
        return message;
    }

    public String getUrl() {
        return url;
    }

    public String getTweet() {
        return tweet;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public NotificationPriority getPriority() {
        return priority;
    }

    /**
     * Performs the tap action for this notification's type in the given activity. The two
     * reading-tip types have no case and do nothing. Only the PROMOTION and EMAIL_REGISTRATION
     * branches change the stored row, setting its expiry to now so getFirstAvailable stops
     * returning it.
     */
    public void act(final Activity mContext) {
        switch (getNotificationType()) {
            case MOTD:
                // url takes precedence. appId is used only when url is null or empty, and if
                // neither is set there is no action.
                if(getUrl() != null && getUrl().length() > 0) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                    }
                }
                else if (getAppId() != null && getAppId().length() > 0) {
                    try {
                        // Opens the store listing through the market scheme. If no app handles it,
                        // the exception is logged.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppId())));
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                    }
                }
                break;
            case PROMOTION:
                if(getUrl() != null && getUrl().length() > 0) {
                    try {
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        // The expiry is set only after the launch succeeds. If startActivity
                        // throws, the row stays live and can be offered again.
                        this.dateExpires = new Date();
                        this.save(mContext);
                    } catch (Exception e) {
                        e.getMessage();
                        KaaveCrash.getInstance().log(e);
                    }
                }
                break;
            case EMAIL_REGISTRATION:

                // A single-line email field placed inside a FrameLayout, so that the
                // FrameLayout.LayoutParams margins set below take effect around it in the dialog.
                final EditText input = new EditText(mContext);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                input.setTextColor(ContextCompat.getColor(mContext, R.color.black));
                input.setSingleLine();

                final FrameLayout grandLayout = new FrameLayout(mContext);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.leftMargin = mContext.getResources().getDimensionPixelSize(R.dimen.titleMarginLeft);
                layoutParams.rightMargin = mContext.getResources().getDimensionPixelSize(R.dimen.titleMarginLeft);
                input.setLayoutParams(layoutParams);

                grandLayout.addView(input);

                // The light AppCompat dialog theme is applied by wrapping the activity context for
                // this dialog only.
                new AlertDialog.Builder(new ContextThemeWrapper(mContext,R.style.Theme_AppCompat_Light_Dialog))
                    .setMessage(mContext.getString(R.string.msg_enter_email_address))
                    .setView(grandLayout)
                    .setPositiveButton(mContext.getString(R.string.prompt_button_send_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // Closes the soft keyboard opened for the field as the dialog goes
                            // away.
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            Editable value = input.getText();
                            // Blank or whitespace-only input is ignored and leaves the
                            // notification live. Otherwise the trimmed address goes to the API
                            // client, and the row is expired and saved.
                            if(value != null && value.toString().trim().length() > 0) {
                                KaaveFaliApplication application = (KaaveFaliApplication) mContext.getApplicationContext();
                                application.getAPIClientServiceHelper().storeEmailAddress(value.toString().trim(),application);
                                dateExpires = new Date();
                                save(mContext);
                            }
                        }
                    })
                    .setNegativeButton(mContext.getString(R.string.prompt_button_cancel), new DialogInterface.OnClickListener() {
                        // Cancel does nothing beyond the dialog's own dismissal, so the
                        // notification stays available.
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();

                break;
            case FREE_CREDITS:
                // showAd is called only when an ad is available for the NOTIFICATION placement. If
                // none is available, or showAd returns false, the Store opens with
                // EXTRA_FREE_CREDITS set instead.
                if (!(AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.NOTIFICATION) != null && AdMediator.getInstance().showAd(mContext, AdMediator.AdPlacement.NOTIFICATION))) {
                    Intent intent = new Intent(mContext, Store.class);
                    intent.putExtra("EXTRA_FREE_CREDITS", true);
                    mContext.startActivity(intent);
                }
                break;
            case FACE_FILTER:
                try {
                    KaaveFaliApplication application = (KaaveFaliApplication) mContext.getApplicationContext();
                    // Launches only while face filters are enabled; otherwise the tap does
                    // nothing.
                    if(application.isFaceFiltersEnabled()) {
                        mContext.startActivity(new Intent(mContext, FaceFilter.class));
                    }
                }
                catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }
                break;
            case TWITTER_CAMPAIGN:
                // A null result means no Twitter client was found, which is reported with a short
                // toast.
                Intent twitterIntent = IntentUtils.findTwitterClient(mContext,false);
                if(twitterIntent == null) {
                    Toast.makeText(mContext,mContext.getString(R.string.msg_no_twitter_client), Toast.LENGTH_SHORT).show();
                }
                else {
                    // The shared text is the tweet, followed by a space and the url when one is
                    // stored. hashtag is not used here.
                    if(getUrl() != null) {
                        twitterIntent.putExtra(Intent.EXTRA_TEXT, getTweet() + " " + getUrl());
                    }
                    else {
                        twitterIntent.putExtra(Intent.EXTRA_TEXT, getTweet());
                    }
                    try {
                        // The chooser still throws ActivityNotFoundException if nothing can handle
                        // the intent, and that case gets the same toast.
                        mContext.startActivity(Intent.createChooser(twitterIntent, mContext.getString(R.string.title_twitter_chooser_dialog)));
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(mContext, mContext.getString(R.string.msg_no_twitter_client), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case FACEBOOK_PAGE:
                try {
                    // The page address comes from a string resource, not from the row.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.facebook_page_url))));
                } catch (Exception e) {
                    e.getMessage();
                    KaaveCrash.getInstance().log(e);
                }
                break;
        }
    }


    /**
     * Attaches the notification DAO on every call, so the inherited dao field is set even for
     * instances built with the no-arg constructor, then inserts or updates the row. Returns false
     * after logging a SQLException; every caller in this class ignores the result.
     */
    private boolean save(Context context) {
        KaaveFaliApplication application = (KaaveFaliApplication) context.getApplicationContext();
        try {
            this.setDao(application.getDatabaseHelper().getNotificationDao());
            this.dao.createOrUpdate(this);
            return true;
        } catch (SQLException e) {
            KaaveCrash.getInstance().log(e);
            return false;
        }
    }

    /**
     * Returns the midnight that starts tomorrow in the default time zone: it truncates now to
     * 00:00:00.000 today, then adds one day. Called at 15:30, it returns 00:00 of the next day,
     * about eight and a half hours later.
     */
    private static Date getEndOfTheDay() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, 1);

        return c.getTime();
    }

    /**
     * Same truncation, then seven days are added. Called at 15:30, it gives 00:00 seven days after
     * today, about six days and eight and a half hours ahead. Calendar.add carries over month and
     * year ends.
     */
    private static Date getWeekLater() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, 7);

        return c.getTime();
    }

    public enum NotificationType {
        MOTD,
        PROMOTION,
        TWITTER_CAMPAIGN,
        AUTO_READING_TIP,
        CUSTOM_READING_TIP,
        FACEBOOK_PAGE,
        EMAIL_REGISTRATION,
        FREE_CREDITS,
        FACE_FILTER,
    }

    /**
     * Declared from lowest to highest. getFirstAvailable compares ordinals and sorts by the stored
     * ordinal, so this order is the ranking.
     */
    public enum NotificationPriority {
        LOW,
        LOMED,
        MED,
        MEDHI,
        HIGH,
        VERYHIGH,
    }

}
