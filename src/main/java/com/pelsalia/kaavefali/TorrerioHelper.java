/*
 * Wraps a third-party data-sharing SDK so the rest of the app can start it, stop it and report
 * events to it through one shared helper. Every entry point reads the application's current
 * settings (a remote feature flag, the active language, the submission count and the profile's
 * data-sharing opt-out) before calling the SDK, so the same checks are repeated in each method.
 * The static serviceInitialized flag is shared across calls: init sets it after a successful
 * start, and each opt-out path clears it. The listeners built for init and the opt-in paths all
 * write the SDK's start result back into the profile's opt-out flag, which later calls then read.
 */
package com.pelsalia.kaavefali;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelsalia.kaavefali.utils.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.torrerio.publicapi.DataUsageListener;
import net.torrerio.sdk.Torrerio;
import net.torrerio.sdk.TorrerioOptions;
import net.torrerio.utils.ServiceStatus;

import org.json.JSONObject;

/**
 * This wraps the Torrerio SDK behind one lazily created static instance. Starting, stopping and
 * sending data are gated on the app's feature flag, an active language of tr, ar or en, the
 * submission count and the user's data-sharing opt-out.
 */
public class TorrerioHelper {
    /**
     * Created once per process by getInstance and never replaced.
     */
    private static TorrerioHelper instance;
    private static String TAG = TorrerioHelper.class.getSimpleName();
    /**
     * Only init sets this to true. The opt-in paths in askOneLastTimeIfNecessary and
     * updateServiceStatus leave it unchanged even when the SDK starts.
     */
    private static boolean serviceInitialized = false;

    /**
     * Builds the instance on first use and runs init once at that point. Later calls do not retry
     * init. On every call, if the feature flag has been turned off while the service is running
     * and was started by init, it opts out and clears the guard, so callers pick up a disabled
     * flag just by fetching the instance.
     */
    public static TorrerioHelper getInstance() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (instance == null) {
            instance = new TorrerioHelper();
            instance.init();
        }

        // All three conditions must hold: flag off, initialized by init, and the SDK reporting
        // RUNNING. For example, a service started through optIn alone is not stopped here because
        // serviceInitialized is still false.
        if (!app.getTorrerioEnabled() && serviceInitialized && Torrerio.getServiceStatus(app) == ServiceStatus.RUNNING) {
            Log.d(TAG, "Torrerio is disabled, killing the service");
            Torrerio.optOut(app);
            serviceInitialized = false;
        }

        return instance;
    }

    /**
     * Starts the SDK only when the flag is on, the language is tr, ar or en (any case), the user
     * has at least one submission and has not opted out. Each failed check returns before any SDK
     * call.
     */
    public void init() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (!app.getTorrerioEnabled()) {
            Log.d(TAG, "Torrerio is disabled, skipping init");
            return;
        }

        if (!app.getActiveLanguage().equalsIgnoreCase("tr") &&
                !app.getActiveLanguage().equalsIgnoreCase("ar") &&
                !app.getActiveLanguage().equalsIgnoreCase("en")) {
            Log.d(TAG, "Language is not suitable, skipping init");
            return;
        }

        if (app.getSubmissionCount() == 0) {
            Log.d(TAG, "User has no submissions yet, skipping init");
            return;
        }

        // This runs before the opt-out check, so the request is recorded for opted-out users too.
        // It is not recorded when an earlier check returns.
        app.setDataPermissionRequested(true);

        if (app.getUserProfile().getDataSharingOptOut()) {
            Log.d(TAG, "User has opted-out, skipping init");
            return;
        }

        // This is a static per-process guard. It becomes true only after Torrerio.initialize
        // returns without throwing, so a failed attempt is retried on the next init call.
        if (serviceInitialized) {
            Log.d(TAG, "Service is already initialized, skipping init");
            return;
        }

        try {
            Log.d(TAG, "Initializing...");

            // Dialog texts come from string resources, so the permission prompt follows the app's
            // current resource locale.
            TorrerioOptions torrerioOptions = new TorrerioOptions.Builder(app).setPriority(5)
                    .setLicenseKey("YOUR_TORRERIO_LICENSE_KEY")
                    .setWebServiceEndpoint("https://sqgz.torrerio.net/")
                    .setGCMSenderID("YOUR_GCM_SENDER_ID")
                    .setDialogTitle(app.getString(R.string.data_sharing_permission_title))
                    .setDialogMessage(app.getString(R.string.data_sharing_permission_message))
                    .setDialogPositive(app.getString(R.string.data_sharing_permission_agree))
                    .setDialogNegative(app.getString(R.string.data_sharing_permission_disagree))
                    .setListener(new DataUsageListener() {
                        @Override
                        public void onDataUsageResult(boolean isServiceStarted) {
                            Log.d(TAG, "isServiceStarted: " + isServiceStarted);
                            // The opt-out flag is the inverse of the SDK's result. For example,
                            // isServiceStarted false stores opt-out true, and later tracking calls
                            // and updateServiceStatus will then skip this user.
                            app.getUserProfile().setDataSharingOptOut(!isServiceStarted);
                        }
                    })
                    .build();
            Torrerio.initialize(torrerioOptions);

            serviceInitialized = true;
        } catch (Exception e) {
            Log.e(TAG, "Could not initialize Torrerio", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Re-offers data sharing once to a user who has opted out. It needs the flag on, a supported
     * language, at least three submissions and no stored ask date. For example, a user with two
     * submissions returns early and can be asked later, once a third submission brings the count
     * to three.
     */
    public void askOneLastTimeIfNecessary() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (!app.getUserProfile().getDataSharingOptOut()) {
            Log.d(TAG, "User has not opted-out, skipping asking one last time");
            return;
        }

        if (!app.getTorrerioEnabled()) {
            Log.d(TAG, "Torrerio is disabled, skipping asking one last time");
            return;
        }

        if (!app.getActiveLanguage().equalsIgnoreCase("tr") &&
                !app.getActiveLanguage().equalsIgnoreCase("ar") &&
                !app.getActiveLanguage().equalsIgnoreCase("en")) {
            Log.d(TAG, "Language is not suitable, skipping asking one last time");
            return;
        }

        if (app.getSubmissionCount() < 3) {
            Log.d(TAG, "User has not enough submissions yet, skipping asking one last time");
            return;
        }

        long torrerioAskDate = app.getTorrerioAskDate();

        // Any positive stored value counts as already asked.
        if (torrerioAskDate > 0) {
            Log.d(TAG, "User has been asked one last time already, skipping asking one last time");
            return;
        }

        // The ask date is stored before optIn is attempted, so an exception from the SDK still
        // uses up the single re-ask.
        app.setTorrerioAskDate();

        try {
            Log.d(TAG, "Enabling service");

            TorrerioOptions torrerioOptions = new TorrerioOptions.Builder(app).setPriority(5)
                    .setLicenseKey("YOUR_TORRERIO_LICENSE_KEY")
                    .setWebServiceEndpoint("https://sqgz.torrerio.net/")
                    .setGCMSenderID("YOUR_GCM_SENDER_ID")
                    .setDialogTitle(app.getString(R.string.data_sharing_permission_title))
                    .setDialogMessage(app.getString(R.string.data_sharing_permission_message))
                    .setDialogPositive(app.getString(R.string.data_sharing_permission_agree))
                    .setDialogNegative(app.getString(R.string.data_sharing_permission_disagree))
                    .setListener(new DataUsageListener() {
                        @Override
                        public void onDataUsageResult(boolean isServiceStarted) {
                            Log.d(TAG, "isServiceStarted: " + isServiceStarted);
                            app.getUserProfile().setDataSharingOptOut(!isServiceStarted);
                        }
                    })
                    .build();
            // Unlike init, this calls optIn and does not set serviceInitialized.
            Torrerio.optIn(torrerioOptions);
        } catch (Exception e) {
            Log.e(TAG, "Could not enable service", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Brings the SDK in line with the current settings. When it is RUNNING, it stops it if the
     * flag is off, the language is unsupported or the user opted out. When it is not running, it
     * starts it through optIn if all those checks pass and there is at least one submission.
     */
    public void updateServiceStatus() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // The running branch does not check the submission count, so a running service is never
        // stopped for having zero submissions.
        if (Torrerio.getServiceStatus(app) == ServiceStatus.RUNNING) {
            Log.d(TAG, "Service is active, checking status");

            if (!app.getTorrerioEnabled()) {
                Log.d(TAG, "Torrerio is disabled, terminating service");
                Torrerio.optOut(app);
                serviceInitialized = false;
                return;
            }

            if (!app.getActiveLanguage().equalsIgnoreCase("tr") &&
                    !app.getActiveLanguage().equalsIgnoreCase("ar") &&
                    !app.getActiveLanguage().equalsIgnoreCase("en")) {
                Log.d(TAG, "Language is not suitable, terminating service");
                Torrerio.optOut(app);
                serviceInitialized = false;
                return;
            }

            if (app.getUserProfile().getDataSharingOptOut()) {
                Log.d(TAG, "User has opted-out, terminating service");
                Torrerio.optOut(app);
                serviceInitialized = false;
                return;
            }

            // The service is running and every check passes, so it is left untouched.
            return;
        }

        Log.d(TAG, "Service is inactive, checking status");

        if (!app.getTorrerioEnabled()) {
            Log.d(TAG, "Torrerio is disabled, skipping update");
            return;
        }

        if (!app.getActiveLanguage().equalsIgnoreCase("tr") &&
                !app.getActiveLanguage().equalsIgnoreCase("ar") &&
                !app.getActiveLanguage().equalsIgnoreCase("en")) {
            Log.d(TAG, "Language is not suitable, skipping update");
            return;
        }

        if (app.getUserProfile().getDataSharingOptOut()) {
            Log.d(TAG, "User has opted-out, skipping update");
            return;
        }

        // The submission check comes last here, after the opt-out check, which is the reverse of
        // the order in init. Either failing check still skips the start.
        if (app.getSubmissionCount() == 0) {
            Log.d(TAG, "User has no submissions yet, skipping update");
            return;
        }

        try {
            Log.d(TAG, "Enabling service");

            TorrerioOptions torrerioOptions = new TorrerioOptions.Builder(app).setPriority(5)
                    .setLicenseKey("YOUR_TORRERIO_LICENSE_KEY")
                    .setWebServiceEndpoint("https://sqgz.torrerio.net/")
                    .setGCMSenderID("YOUR_GCM_SENDER_ID")
                    .setDialogTitle(app.getString(R.string.data_sharing_permission_title))
                    .setDialogMessage(app.getString(R.string.data_sharing_permission_message))
                    .setDialogPositive(app.getString(R.string.data_sharing_permission_agree))
                    .setDialogNegative(app.getString(R.string.data_sharing_permission_disagree))
                    .setListener(new DataUsageListener() {
                        @Override
                        public void onDataUsageResult(boolean isServiceStarted) {
                            Log.d(TAG, "isServiceStarted: " + isServiceStarted);
                            app.getUserProfile().setDataSharingOptOut(!isServiceStarted);
                        }
                    })
                    .build();
            // Starts the service and shows the permission dialog built above. The listener then
            // updates the opt-out flag from the result.
            Torrerio.optIn(torrerioOptions);
        } catch (Exception e) {
            Log.e(TAG, "Could not enable service", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Decides whether event data may be sent. It checks the flag, the opt-out flag and the
     * language, in that order, and does not look at the submission count or at whether the SDK is
     * running.
     */
    private boolean trackingEnabled() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (!app.getTorrerioEnabled()) {
            Log.d(TAG, "Torrerio is disabled, tracking disabled");
            return false;
        }

        if (app.getUserProfile().getDataSharingOptOut()) {
            Log.d(TAG, "User opted-out, tracking disabled");
            return false;
        }

        if (!app.getActiveLanguage().equalsIgnoreCase("tr") &&
                !app.getActiveLanguage().equalsIgnoreCase("ar") &&
                !app.getActiveLanguage().equalsIgnoreCase("en")) {
            Log.d(TAG, "Language is not suitable, tracking disabled");
            return false;
        }

        return true;
    }

    /**
     * Passes straight through to the SDK's device identifier. It has no flag or opt-out check.
     */
    public String getDeviceId() {
        return Torrerio.getDeviceId(KaaveFaliApplication.getAppContext());
    }

    /**
     * Sends a snapshot of the profile: language, credits and subscription always, plus age and
     * gender only when the profile holds them.
     */
    public void trackUserStatus() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (!trackingEnabled())
            return;

        try {
            // Prepare JSON object
            JSONObject customData = new JSONObject();

            // Upper-casing with Locale.ENGLISH keeps the value independent of the device's default
            // locale, so "tr" always becomes "TR" even under Turkish casing rules.
            customData.put("language", app.getActiveLanguage().toUpperCase(Locale.ENGLISH));
            customData.put("credits", app.getUserProfile().getCredits());
            customData.put("subscription", app.getUserProfile().getSubscriptionType()
                    .name().toLowerCase(Locale.ENGLISH));

            if (app.getUserProfile().getBirthDate() != null) {
                customData.put("age", DateUtils.getAge(app.getUserProfile().getBirthDate()));
            }

            if (app.getUserProfile().getGender() != null) {
                customData.put("gender", app.getUserProfile().getGender()
                        .name().toLowerCase(Locale.ENGLISH));
            }

            // Send custom data
            Torrerio.sendCustomData(app, customData);
            Log.d(TAG, "trackUserStatus");
        } catch (Exception ex) {
            Log.e(TAG, "trackUserStatus failed", ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Sends only when tracking is allowed and the amount is positive. For example, null or 0 just
     * logs and sends nothing, and a negative amount takes the same path.
     */
    public void trackCreditsPurchase(Integer amount) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        boolean trackingEnabled = trackingEnabled();

        try {
            if (trackingEnabled) {
                if (amount != null && amount > 0) {
                    // Prepare JSON object
                    JSONObject customData = new JSONObject();

                    customData.put("credits", app.getUserProfile().getCredits());
                    customData.put("subscription", app.getUserProfile()
                            .getSubscriptionType().name().toLowerCase(Locale.ENGLISH));
                    customData.put("creditsPurchased", amount);
                    // The purchase type is a fixed value, so every event sent from here is
                    // labelled as a Play Store purchase.
                    customData.put("purchaseType", "playstore");

                    // Send custom data
                    Torrerio.sendCustomData(app, customData);
                    Log.d(TAG, "trackCreditsPurchase");
                } else {
                    Log.d(TAG, "trackCreditsPurchase: Amount is not available - " + amount);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "trackCreditsPurchase failed", ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Builds the event from the submission wizard's values, not from the profile, so age and
     * gender reflect what was entered for this submission. A null submissionStorage throws inside
     * the try and is only logged and reported.
     */
    public void trackSubmission(SubmissionWizardStorage submissionStorage) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        boolean trackingEnabled = trackingEnabled();

        try {
            if (trackingEnabled) {
                // Prepare JSON object
                JSONObject customData = new JSONObject();

                customData.put("credits", app.getUserProfile().getCredits());
                customData.put("subscription", app.getUserProfile().getSubscriptionType()
                        .name().toLowerCase(Locale.ENGLISH));
                customData.put("language", app.getActiveLanguage().toUpperCase(Locale.ENGLISH));

                if (submissionStorage.getBirthdate() != null) {
                    // The local getAge is used here, and a null result, for a future birth date,
                    // just leaves age out.
                    Integer age = getAge(submissionStorage.getBirthdate().getTime());

                    if (age != null) {
                        customData.put("age", age);
                    }
                }

                if (submissionStorage.getGender() != null) {
                    customData.put("gender", submissionStorage.getGender()
                            .name().toLowerCase(Locale.ENGLISH));
                }

                // The teller block runs only for a non-null teller with a non-empty code. Without
                // it, neither fortuneTeller nor fortuneTellersCredit is sent.
                if (submissionStorage.getTeller() != null && !submissionStorage.getTeller().getCode().isEmpty()) {
                    customData.put("fortuneTeller", submissionStorage.getTeller().getCode());

                    // Get credit info
                    Integer tellerPrice = 0;
                    // The "isabel" code takes its price from the custom reading cost. Every other
                    // code is looked up in the auto-teller price map.
                    if (submissionStorage.getTeller().getCode().equals("isabel")) {
                        tellerPrice = app.getCustomReadingCost();
                    } else {
                        String tellerPriceText = app.getAutoTellers().get(submissionStorage.getTeller().getCode());
                        // The price text must contain "c". For example, "12c" becomes "12" and
                        // then 12. A missing entry, or text without "c", leaves the price at 0.
                        // Text that is still not numeric after removing "c" throws, and the whole
                        // event is dropped in the catch below.
                        if (tellerPriceText != null && tellerPriceText.contains("c")) {
                            tellerPrice = Integer.parseInt(tellerPriceText.replace("c", ""));
                        }
                    }

                    customData.put("fortuneTellersCredit", tellerPrice);
                }

                // Send custom data
                Torrerio.sendCustomData(app, customData);
                Log.d(TAG, "trackSubmission");
            }
        } catch (Exception ex) {
            Log.e(TAG, "trackSubmission failed", ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns whole years between the birth date and now, or null when the birth date is in the
     * future, using the device's default calendar and time zone.
     */
    private Integer getAge(Date dateOfBirth) {
        Calendar today = Calendar.getInstance();
        Calendar birthDate = Calendar.getInstance();

        birthDate.setTime(dateOfBirth);

        if (birthDate.after(today)) {
            return null;
        }

        // Starts from the plain year difference, which the checks below may lower by one. For
        // example, a birth date of 20 March 1990 checked on 10 March 2024 gives 34 here.
        int age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

        // If the birthday has not come yet this year (allowing 3 days of day-of-year difference), decrement age one year
        if ((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) ||
                (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
            age--;
        } else if (birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }

        return age;
    }

    /**
     * When tracking is not allowed, this turns into a chance to re-ask an opted-out user. The
     * checks inside askOneLastTimeIfNecessary then decide whether the prompt actually appears.
     */
    public void trackAppLaunch() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (!trackingEnabled()) {
            askOneLastTimeIfNecessary();
            return;
        }

        try {
            // Prepare JSON object
            JSONObject customData = new JSONObject();

            // The payload is a single marker with no profile fields.
            customData.put("appLaunch", true);

            // Send custom data
            Torrerio.sendCustomData(app, customData);
            Log.d(TAG, "trackAppLaunch");
        } catch (Exception ex) {
            Log.e(TAG, "trackAppLaunch failed", ex);
            Crashlytics.logException(ex);
        }
    }
}
