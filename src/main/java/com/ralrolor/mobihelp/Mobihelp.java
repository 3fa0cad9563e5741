package com.ralrolor.mobihelp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.InterstitialActivity;
import com.ralrolor.mobihelp.e.SupportLauncher;
import com.ralrolor.mobihelp.e.AccountState;
import com.ralrolor.mobihelp.e.SetupCheck;
import com.ralrolor.mobihelp.e.MobihelpSettings;
import com.ralrolor.mobihelp.service.b.RequestHandler;
import com.ralrolor.mobihelp.service.c.Breadcrumb;
import com.ralrolor.mobihelp.service.c.CustomData;

import java.util.ArrayList;

/**
 * Static entry point to the SDK. appContext is set only when init() finishes, and addCustomData
 * and leaveBreadCrumb only log a warning until then.
 */
public class Mobihelp {

    private static MobihelpSettings settings;
    private static Context appContext;

    //
    // shows the app rating dialog when the stored launch counters call for it
    //
    private static void checkAppRatePrompt(Context context) {
        // The settings object is created lazily here, because this can run before init() assigns
        // it.
        if (settings == null) {
            settings = new MobihelpSettings(context);
        }
        settings.countLaunch();
        // The prompt count > 0 check guards the modulo against division by zero. With a prompt
        // count of 5, the dialog is due when the launch count is 5, 10, 15 and so on, and only
        // while isReviewDone() is false.
        if ((settings.getLaunchCountForReviewPrompt() > 0) &&
                (settings.getLaunchCount() % settings.getLaunchCountForReviewPrompt() == 0) &&
                !settings.isReviewDone()) {
            showAppRateDialog(context);
        }
    }

    private static void validateConfig(Context appContext, MobihelpConfig config) {

        if (config == null) {
            throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance");
        }

        if (config.getDomain() == null || config.getDomain().isEmpty()) {
            throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (Domain information is missing !)");
        }

        if (config.getAppId() == null || config.getAppId().isEmpty()) {
            throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppId is missing !)");
        }

        if (config.getAppSecret() == null || config.getAppSecret().isEmpty()) {
            throw new IllegalArgumentException("Mobihelp.init() requires a valid MobihelpConfig instance (AppSecret is missing !)");
        }

        if (!config.getDomain().startsWith("http://") && !config.getDomain().startsWith("https://")) {
            Toast.makeText(appContext,
                    "Warning ! Domain name in the Mobihelp config is missing protocol information",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * <code>addCustomData</code> lets you add any custom information that you might want to include
     * as part of your ticket.
     * <p/>
     * This API expects a valid key-value pair.
     *
     * @param key   The key that needs to be attached to a custom data
     * @param value Value of a corresponding key.
     */
    public static final void addCustomData(String key, String value) {
        // The two-argument form always stores the value as non-sensitive.
        addCustomData(key, value, false);
    }

    /**
     * <code>addCustomData</code> lets you add any custom information that you might want to include
     * as part of your ticket.
     * <p/>
     * This API expects a valid key-value pair and allows you to treat them as sensitive or normal.
     *
     * @param key         The key that needs to be attached to a custom data
     * @param value       Value of a corresponding key.
     * @param isSensitive Whether <code>value</code> is treated as sensitive
     */
    public static final void addCustomData(String key, String value, boolean isSensitive) {
        if (appContext != null) {
            // Key and value are not trimmed, so whitespace-only strings pass this check.
            if (key != null && !key.isEmpty() && value != null && !value.isEmpty()) {
                CustomData customData = new CustomData();
                customData.setKey(key);
                customData.setValue(value);
                customData.setSensitive(isSensitive);
                RequestHandler.apply(appContext, customData);
            } else {
                Log.e("MOBIHELP_WARNING", "addCustomData() requires valid key-value pair");
            }
        } else {
            Log.e("MOBIHELP_WARNING", "addCustomData() possibly invoked before Mobihelp.init() was invoked");
        }
    }

    /**
     * <code>clearUserData</code> lets you clear the User data that might have been set.
     *
     * @param context Context of the host app
     */
    public static final void clearUserData(Context context) {
        if (context != null) {
            RequestHandler.apply(context, new com.ralrolor.mobihelp.service.c.ClearUserData());
        } else {
            Log.w("MOBIHELP_WARNING", "Mobihelp.clearUserData() requires a valid context");
        }
    }

    /**
     * <code>init</code> needs to be called to initialize the Mobihelp Android SDK as part of
     * your application's startup.
     * <p/>
     * This API expects a valid context and a valid MobihelpConfig instance.
     *
     * @param appContext The context of the host app
     * @param config     Valid MobihelpConfig instance
     */
    public static final void init(Context appContext, MobihelpConfig config) {
        // Validation runs before anything is stored, so a rejected config leaves the previous
        // appContext untouched.
        if (appContext == null) {
            throw new IllegalArgumentException("Mobihelp.init() requires a valid context");
        }

        validateConfig(appContext, config);

        settings = new MobihelpSettings(appContext);

        // The rating dialog appears only if the context passed to init is an Activity; otherwise
        // showAppRateDialog just logs a warning.
        checkAppRatePrompt(appContext);

        SetupCheck.warnMissingScreens(appContext);

        // warn when the account is suspended or the app was deleted
        if (settings.isAccountSuspended()) {
            Log.w("MOBIHELP", AccountState.ACCOUNT_SUSPENDED.getMessage());
        } else if (settings.isAppDeleted()) {
            Log.w("MOBIHELP", AccountState.APP_DELETED.getMessage());
        }


        try {
            // Init continues after a missing permission, so the config below is still registered.
            SetupCheck.checkNetworkPermissions(appContext);
        } catch (com.ralrolor.mobihelp.exception.MissingPermissionException e) {
            // swallow exception and log
            Log.e("MOBIHELP_WARNING", "Permission required for Mobihelp is missing!", e);
        }

        RequestHandler.apply(appContext, new com.ralrolor.mobihelp.service.c.Register(config));

        // Assigned last, and as the application context, so a passed Activity is not retained by
        // this static field.
        Mobihelp.appContext = appContext.getApplicationContext();
    }

    /**
     * <code>leaveBreadCrumb</code> lets you add lightweight tracking data to your application that
     * helps in better understanding of the sequence of events.
     *
     * @param crumbText Valid breadcrumb information
     */
    public static final void leaveBreadCrumb(String crumbText) {
        if (appContext != null) {
            if (crumbText != null && !crumbText.isEmpty()) {
                Breadcrumb crumb = new Breadcrumb();
                crumb.setValue(crumbText);
                RequestHandler.apply(appContext, crumb);
            } else {
                Log.e("MOBIHELP_WARNING", "leaveBreadCrumb() requires valid crumbText to add to breadcrumbs");
            }
        } else {
            Log.e("MOBIHELP_WARNING", "leaveBreadCrumb() possibly invoked before Mobihelp.init() was invoked");
        }
    }

    /**
     * <code>setUserEmail</code> sets email information for the current user.
     *
     * @param context          Context of the host app
     * @param userEmailAddress User's email address
     */
    public static final void setUserEmail(Context context, String userEmailAddress) {
        if (settings == null) {
            if (context == null) {
                Log.e("MOBIHELP_WARNING", "Mobihelp.setUserEmail() requires a valid context to store the user email.");
                return;
            } else {
                settings = new MobihelpSettings(context);
            }
        }
        if (settings != null) {
            // The address is trimmed only for validation; the untrimmed string is what gets
            // stored.
            if (userEmailAddress != null &&
                    !userEmailAddress.trim().isEmpty() &&
                    Patterns.EMAIL_ADDRESS.matcher(userEmailAddress.trim()).matches()) {

                com.ralrolor.mobihelp.service.c.UserData userData = new com.ralrolor.mobihelp.service.c.UserData();
                userData.setEmail(userEmailAddress);
                RequestHandler.apply(context, userData);

            } else {
                Log.e("MOBIHELP_WARNING", "Mobihelp.setUserEmail() requires a valid email");
            }
        }
    }

    /**
     * <code>setUserFullName</code> sets full name information for the current user.
     *
     * @param context      Context of the host app
     * @param userFullName User's full name
     */
    public static final void setUserFullName(Context context, String userFullName) {
        if (settings == null) {
            if (context == null) {
                Log.e("MOBIHELP_WARNING", "Mobihelp.setUserFullName() requires a valid context to store the name.");
                return;
            } else {
                settings = new MobihelpSettings(context);
            }
        }
        if (settings != null) {
            // A whitespace-only name is rejected, but an accepted name is stored untrimmed.
            if (userFullName != null && !userFullName.trim().isEmpty()) {

                com.ralrolor.mobihelp.service.c.UserData userData = new com.ralrolor.mobihelp.service.c.UserData();
                userData.setName(userFullName);
                RequestHandler.apply(context, userData);
            } else {
                Log.e("MOBIHELP_WARNING", "Mobihelp.setUserFullName() requires a valid name");
            }
        }


    }

    /**
     * Throws on null. A non-Activity context shows nothing, since the dialog needs an Activity
     * window. All three buttons share one listener.
     */
    public static void showAppRateDialog(Context appContext) {

        if (appContext == null) {
            throw new IllegalArgumentException("showAppRater() requires a valid context");
        }

        if (!(appContext instanceof Activity)) {
            Log.w("MOBIHELP_WARNING", "Mobihelp.init() was invoked with a non Activity Context");
        } else {

            RatingDialogListener listener = new RatingDialogListener(appContext);

            AlertDialog dialog = new AlertDialog.Builder(appContext)
                    .setTitle(R.string.mobihelp_rating_dialog_title)
                    .setMessage(R.string.mobihelp_rating_dialog_text)
                    .setPositiveButton(R.string.mobihelp_rating_dialog_rate_button, listener)
                    .setNeutralButton(R.string.mobihelp_rating_dialog_feedback_button, listener)
                    .setNegativeButton(R.string.mobihelp_rating_dialog_not_now_button, listener)
                    .create();
            dialog.show();
        }
    }

    /**
     * <code>showFeedback</code> lets you launch Feedback screen for your customers to submit a ticket
     * to your support team.
     * <p/>
     * Please note that this API launches an Activity to collect feedback and expects a valid context.
     * A non Activity context is possible as well, but would start the Feedback in a new task.
     *
     * @param appContext Valid activity context (preferred)
     */
    public static final void showFeedback(Context appContext) {
        showFeedback(appContext, null);
    }

    public static final void showFeedback(Context appContext, FeedbackRequest feedbackRequest) {

        if (appContext == null) {
            throw new IllegalArgumentException("showFeedback() requires a valid context");
        }

        Intent intent = new Intent(appContext, FeedbackActivity.class);
        // Always set, whether or not a subject or description is given.
        intent.putExtra("DIRECT_FEEDBACK_ONLY", true);
        if (feedbackRequest != null) {

            // TextUtils.isEmpty does not trim, so a subject of "  " passes and is sent as "" after
            // trim(). The description behaves the same.
            if (!TextUtils.isEmpty(feedbackRequest.getSubject())) {
                intent.putExtra("ticket_subject", feedbackRequest.getSubject().trim());
            }

            if (!TextUtils.isEmpty(feedbackRequest.getDescription())) {
                intent.putExtra("ticket_desc", feedbackRequest.getDescription().trim());
            }


        }

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK, so
        // Feedback opens in a new task.
        if (!(appContext instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        appContext.startActivity(intent);

    }


    /**
     * <code>showSupport</code> lets you launch the support screen for your customers.
     * <p/>
     * Please note that this API launches an Activity and expects a valid context.
     *
     * @param appContext Valid activity context (preferred)
     */
    public static final void showSupport(Context appContext) {
        showSupport(appContext, null);
    }

    /**
     * inputTags may be null, which is how the one-argument overload calls it.
     */
    public static final void showSupport(Context appContext, ArrayList inputTags) {
        if (appContext == null) {
            throw new IllegalArgumentException("showSupport() requires a valid context");
        }

        SupportLauncher supportLauncher = new SupportLauncher(appContext);
        supportLauncher.withTags(inputTags)
                .screen(InterstitialActivity.class)
                .start();
    }

}
