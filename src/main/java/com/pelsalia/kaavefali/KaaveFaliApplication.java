/*
 * Acts as the process-wide hub of the app: onCreate sets up crash reporting, analytics, remote
 * config, billing and the social and ad SDKs, then settles the installation id and the UI language
 * before other code reads them. Most settings live in an encrypted preferences wrapper reached
 * through lazily built getters. Store catalogs (credit packs, coins, subscriptions, freebies) are
 * cached in volatile fields and mirrored there as Gson JSON, so they survive restarts. Once
 * billing is ready, product ids from those catalogs are queued in chunks and queried one chunk at
 * a time, and the prices that come back are written onto the cached objects. A 10-second handler
 * loop repeats this while prices or packs are missing, and feature switches combine the active
 * language, remote-config flags and stored counters.
 */
package com.pelsalia.kaavefali;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.multidex.MultiDexApplication;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIFreebiePackDetails;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.Tutorial;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.pelsalia.kaavefali.utils.ServiceUtils;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.zennenix.sdk.ZennenixSDK;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.AGConnectInstance;
import com.huawei.agconnect.remoteconfig.AGConnectConfig;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.ralrolor.mobihelp.Mobihelp;
import com.ralrolor.mobihelp.MobihelpConfig;

import im.delight.android.languages.CustomLanguage;
import im.delight.android.languages.LanguageList;

import io.branch.referral.Branch;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Extends the multidex application base so the app can exceed a single dex file. One instance
 * exists per process, and other code reaches it by casting getAppContext().
 */
public class KaaveFaliApplication extends MultiDexApplication {

    /**
     * Base URLs taken from the build configuration. initMobiHelp reads element 0, so that call
     * needs at least one entry.
     */
    public static final String[] API_URLS = BuildConfig.API_URLS;
    /**
     * True for release builds, because it is the inverse of the build's debug flag.
     */
    public static final boolean IS_PRODUCTION = !BuildConfig.DEBUG;
    /**
     * The single fallback prize used for credit raffles. The _NONCR constant below is the other
     * single fallback.
     */
    public static final RafflePrize RAFFLE_FALLBACK_PRIZE = RafflePrize.CREDITS_TIER0;
    public static final RafflePrize RAFFLE_FALLBACK_PRIZE_NONCR = RafflePrize.READING_CUP;
    /**
     * Built by double-brace initialization, which creates an anonymous HashSet subclass holding
     * six prizes: both single fallbacks plus four discount prizes.
     */
    public static final Set<RafflePrize> RAFFLE_FALLBACK_PRIZES = new HashSet<RafflePrize>() {
        {
            add(RafflePrize.CREDITS_TIER0);
            add(RafflePrize.READING_CUP);
            add(RafflePrize.DISCOUNT_CHAT_MA);
            add(RafflePrize.DISCOUNT_CHAT_JS);
            add(RafflePrize.DISCOUNT_TEXT_MA);
            add(RafflePrize.DISCOUNT_TEXT_JS);
        }
    };
    private static final String TAG = LogUtils.makeLogTag("KaaveFaliApplication");
    /**
     * Static, so it is shared by the whole process. It only grows through addStoreProduct; nothing
     * here removes entries. getIAPFormattedPrices reads it.
     */
    private static final Set<SkuDetails> storeProducts = new HashSet<>();
    /**
     * Holds pending billing query chunks. checkProducts pushes chunks and queryWaitingIAPItems
     * pops them, so the last chunk built is queried first.
     */
    private static final Deque<List<String>> storeProductsChecksList = new ArrayDeque<>();
    /**
     * Key into mSoundPoolMap for the theme sound loaded at the end of onCreate.
     */
    private static final Integer SOUND_FX_THEME = 0;
    /**
     * Set only in onCreate of the main process. It stays null in the API process, which returns
     * early, and before onCreate runs.
     */
    private static Context context;
    private static ContextWrapper contextWrapper;
    /**
     * Decided once in onCreate, in the order GMS, then HMS, then NONE. It also picks which remote
     * config source is fetched.
     */
    private static PlayServiceType playServiceType;
    private static Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Without this, every field, including transient runtime state, would go into the cached
        // catalog strings.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gson = gsonBuilder.create();

    }

    /**
     * These helpers and stores are created on first getter call and then reused. They are volatile
     * so a value assigned on one thread is visible on others.
     */
    private volatile DatabaseHelper databaseHelper = null;
    private volatile KaaveFaliAPIClient apiClient = null;
    private volatile APIClientServiceHelper apiClientServiceHelper = null;
    private volatile SecurePreferences securePreferences;
    private volatile MoreSecurePreferences moreSecurePreferences;
    private volatile SecureSharedPreferencesWrapper secureSharedPreferences;
    private volatile SharedPreferences sharedPreferences;
    private volatile UserProfile userProfile = null;
    /**
     * Resolved once in onCreate, from the current store, then the older stores, or a fresh UUID.
     * getAPIClient passes it to the API client.
     */
    private String installationId;
    /**
     * Kept in memory only, so the payable marks are lost when the process restarts.
     */
    private volatile Set<Long> payableQuestions;
    private Notification mNotification;
    /**
     * Stream id of the last theme playback. 0 means none, and playTheme passes it to stop before
     * playing again.
     */
    private int themeStreamId = 0;
    private AudioManager mAudioManager;
    private SoundPool mSoundPool;
    private HashMap<Integer, Integer> mSoundPoolMap;
    /**
     * Reset only in onCreate, so the theme plays at most once per process.
     */
    private boolean themePlayed;
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * Set true by the transition timer task 2 seconds after startActivityTransitionTimer, and
     * cleared by stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    /**
     * Each flag below becomes true only when its background task finishes without error.
     * runAfterCare therefore retries a failed report on its next call.
     */
    private boolean reportedDeletedSubmissions = false;
    private boolean reportedMacAddress = false;
    private boolean reportedAdId = false;
    private volatile List<APICreditPackDetails> creditPacks,
            discountedCreditPacks;
    private volatile List<APICoinDetails> coinProducts;
    private volatile List<APISubscriptionDetails> subscriptions,
            discountedSubscriptions;
    private volatile List<APIFreebiePackDetails> freebiePacks;
    private volatile Set<EntertainmentType> entertainmentTypes;
    private volatile List<String> inAppProductIds;
    private volatile Map<String, String> faceFilters, guestTellers;
    private volatile Map<String, Integer> campaignFreqCounts;
    private volatile IabHelper mHelper;
    private PendingIntent mainActivityIntent;
    /**
     * Both flags start true, so the en/ar raffle and the quick-reading video stay off until a
     * remote config fetch succeeds and clears them.
     */
    private boolean raffleDisabledForEnAr = true, videoForQuickReadingDisabled = true;
    /**
     * Null until a remote config callback runs. After that it is AUTO, BASIC or MANUAL.
     */
    private VirtualCupRetrieval virtualCupRetrievalType;
    /**
     * Stays 0 until remote config answers. shouldOfferExtraFreebies requires it to be above 0, so
     * no offer appears before then.
     */
    private int extraFreebiesOfferAmount = 0;

    /**
     * This class only stores the intent for other components; it never builds or sends it.
     */
    public PendingIntent getMainActivityIntent() {
        return mainActivityIntent;
    }

    public void setMainActivityIntent(PendingIntent mainActivityIntent) {
        this.mainActivityIntent = mainActivityIntent;
    }

    /**
     * NewApi and MissingPermission lint checks are silenced for the whole method. The API-level
     * branches below guard the version-specific calls themselves.
     */
    @SuppressLint({"NewApi", "MissingPermission"})
    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase is initialized before the process check, so both the main and the API process
        // have it.
        FirebaseApp.initializeApp(this);

        // Lifecycle callbacks are registered in every process, because this happens before the
        // early return below.
        registerActivityLifecycleCallbacks(KaaveFaliActivityLifecycleCallbacks.getInstance());

        // The API process stops here. No static context, language, billing, SDKs or sound are set
        // up in it, and later getters that depend on them must not run there.
        if(APIClientServiceRemote.isInAPIProcess(this))
            return;

        // The static context and its language wrapper have to exist before the preference getters
        // below, since the secure stores are built from this context.
        KaaveFaliApplication.context = getApplicationContext();
        contextWrapper = new ContextWrapper(KaaveFaliApplication.context);

        SharedPreferences sharedPreferences = getSharedPreferences();

        /***** Check Play Service *****/
        if (ServiceUtils.isGmsAvailable(getApplicationContext())) {
            playServiceType = PlayServiceType.GMS;
            if (BuildConfig.DEBUG)
                LogUtils.LOGD(TAG, "Play Service Type : GMS");
        } else if (ServiceUtils.isHmsAvailable(getApplicationContext())) {
            playServiceType = PlayServiceType.HMS;
            if (BuildConfig.DEBUG)
                LogUtils.LOGD(TAG, "Play Service Type : HMS");
        } else {
            playServiceType = PlayServiceType.NONE;
            if (BuildConfig.DEBUG)
                LogUtils.LOGD(TAG, "Play Service Type : NONE");
        }

        playServiceType.name();

        themePlayed = false;

        /***** Remote config *****/
        if (playServiceType == PlayServiceType.HMS)
            fetchHuaweiRemoteConfig();
        else
            fetchFirebaseRemoteConfig();

        // The id is looked up in the current store first. Older stores are tried only when it is
        // missing, and only on API 17 and above.
        installationId = getSecurePreferences().getString("installationId", null);
        if (installationId == null && Build.VERSION.SDK_INT >= 17) {
            try {
                installationId = getMoreSecurePreferences().getString("installationId", null);
                if (installationId != null) {
                    // When the id is found in the previous encrypted store, its five known keys
                    // are copied into the current store, and the profile then migrates its own
                    // data from there.
                    migrateSecurePreferences();
                    getUserProfile().migrateFromMoreSecurePrefs();
                } else {
                    // The oldest store is consulted only when the previous encrypted store had no
                    // id either.
                    installationId = getOldSecurePreferences().getString("installationId");
                    if (installationId != null) {
                        migratePreferences();
                        getUserProfile().migrateFromOldPrefs();
                    }
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        // First launch, or no id in any store. A random UUID is upper-cased, giving the form
        // XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX, and saved right away so later launches take the
        // branch above.
        if (installationId == null) {
            installationId = UUID.randomUUID().toString().toUpperCase();
            getSecurePreferences().putString("installationId", installationId);

            // On a fresh install, the device's original language is used when LanguageList offers
            // it; otherwise English is used. Both the preference and the profile are set.
            if(!sharedPreferences.contains("activeLanguage")) {
                List<String> availableLanguages = Arrays.asList(LanguageList.getMachineReadable());
                Locale defaultLocale = CustomLanguage.getOriginalLocale();
                // The null check guards getOriginalLocale. For a device locale outside the list,
                // for example one whose language is not offered, the else branch picks "en".
                if (defaultLocale != null && availableLanguages.contains(defaultLocale.getLanguage())) {
                    String defaultLocaleLanguage = CustomLanguage.getOriginalLocale().getLanguage().toLowerCase();
                    setActiveLanguage(defaultLocaleLanguage);
                    getUserProfile().setActiveLanguage(defaultLocaleLanguage);
                } else {
                    setActiveLanguage("en");
                    getUserProfile().setActiveLanguage("en");
                }
            }
        } else {
            // An install that already had an id but never stored a language is treated as Turkish.
            if(!sharedPreferences.contains("activeLanguage")) {

                setActiveLanguage("tr");
                getUserProfile().setActiveLanguage("tr");
            }
        }

        // The profile language is filled from preferences when missing, with "el" mapped to "gr"
        // by getActiveLanguageTranslated.
        if (getUserProfile().getActiveLanguage() == null)
            getUserProfile().setActiveLanguage(getActiveLanguageTranslated());

        getUserProfile().fixIssues();

        // The same installation id becomes the user id in both crash reports and analytics, so
        // events from one install can be joined.
        KaaveCrash.getInstance().setUserId(installationId);

        KaaveAnalytics.getInstance(this).setUserId(installationId);

        // Lower-casing uses Locale.US so the value stays stable on every device. Under a Turkish
        // default locale, plain toLowerCase would turn "I" into a dotless ı.
        KaaveAnalytics.getInstance(this).setUserProperty("user_subscription_type", getUserProfile().getSubscriptionType().name().toLowerCase(Locale.US));

        KaaveAnalytics.getInstance(this).setUserProperty("user_language", getActiveLanguageTranslated());
        KaaveAnalytics.getInstance(this).setUserProperty("user_device_type", "ANDROID");
        KaaveAnalytics.getInstance(this).setUserProperty("user_os_version", String.valueOf(Build.VERSION.SDK_INT));

        // Teller and entertainment configuration are loaded before any getter that asks AppTeller
        // or EntertainmentType whether readings are enabled.
        AppTeller.loadTellerConfig(this);
        EntertainmentType.loadConfig(this);

        // The API URL is set before getAutoInstance, so the instance created here uses it.
        Branch.setAPIUrl(BuildConfig.BRANCH_URL);
        Branch.getAutoInstance(this);

        // A Fresco failure is only logged, and startup goes on without image pipeline setup.
        try {
            Fresco.initialize(this);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
        }

        // Billing setup is asynchronous. Prices are fetched only from the listener below, after
        // setup reports success.
        mHelper = new IabHelper(this, "NOThiNG_tO_SEE_hERE");
        try {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // On failure no price check runs and the periodic checker is never started, so
                    // product prices stay unknown for this process.
                    if (!result.isSuccess()) {
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "Problem setting up In-app Billing: " + result.getMessage());
                        KaaveCrash.getInstance().log(new Exception("Problem setting up In-app Billing: " + result.getMessage()));
                    } else {
                        // The first check runs at once. The checker then repeats every
                        // mProductsCheckInterval milliseconds for the life of the process.
                        checkProducts();
                        mProductsCheckHandler.postDelayed(mProductsChecker, mProductsCheckInterval);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        // Notification channels exist only on API 26 and above, and posting to a missing channel
        // fails there.
        if (Build.VERSION.SDK_INT >= 26) {
            //create notification channel
            FCMJobService.setupNotificationChannels(getAppContextWrapper());
        }

        // The Facebook SDK is initialized before activateApp, which logs the app activation event.
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        ZennenixSDK.application(this);

        // The wrapper is rebuilt with the language helper and the "activeLanguage" preference key.
        // Localized resources read through getAppContextWrapper follow the chosen language from
        // here on.
        KaaveFaliApplication.contextWrapper = CustomLanguage.init(KaaveFaliApplication.contextWrapper, "activeLanguage");
        /**
         * Let's re-set profile active language after CustomLanguage.init()
         */
        getUserProfile().setActiveLanguage(getActiveLanguageTranslated());

        // The pool plays at most one stream at a time on the music stream. The theme is loaded
        // asynchronously, and its sound id is kept under SOUND_FX_THEME for playTheme.
        mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSoundPoolMap = new HashMap<>();
        mSoundPoolMap.put(SOUND_FX_THEME, mSoundPool.load(this, R.raw.themerap, 1));
    }

    /**
     * Null until onCreate of the main process has run.
     */
    public static PlayServiceType getPlayServiceType() {
        return playServiceType;
    }

    /**
     * Applies the Firebase flags to the fields above once fetchAndActivate completes. On failure
     * the fields keep their current values, which are the field defaults until a fetch has
     * succeeded.
     */
    private void fetchFirebaseRemoteConfig() {

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // In-app defaults from the XML resource back each key that the server does not send.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.firebase_remote_config_defaults);

        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        // Performance collection is set explicitly in both branches, so a later
                        // fetch can switch it back on.
                        if (firebaseRemoteConfig.getBoolean("firebase_perf_disable")) {
                            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(false);
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE FIREBASE PERF: DISABLED");
                        } else {
                            FirebasePerformance.getInstance().setPerformanceCollectionEnabled(true);
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE FIREBASE PERF: ENABLED");
                        }

                        if (firebaseRemoteConfig.getBoolean("raffle_for_en_ar_disable")) {
                            raffleDisabledForEnAr = true;
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE RAFFLE FOR EN/AR: DISABLED");
                        } else {
                            raffleDisabledForEnAr = false;
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE RAFFLE FOR EN/AR: ENABLED");
                        }

                        if (firebaseRemoteConfig.getBoolean("video_for_quick_reading_disable")) {
                            videoForQuickReadingDisabled = true;
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE VIDEO FOR QUICK READING: DISABLED");
                        } else {
                            videoForQuickReadingDisabled = false;
                            if (BuildConfig.DEBUG)
                                LogUtils.LOGD(TAG, "FEATURE VIDEO FOR QUICK READING: ENABLED");
                        }

                        // The long config value is narrowed to int. A value of 0 or less keeps the
                        // extra freebies offer off.
                        extraFreebiesOfferAmount = (int) firebaseRemoteConfig.getLong("extra_freebies_offer_amount");
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "EXTRA FREEBIES OFFER: " + extraFreebiesOfferAmount);

                        // Exactly "AUTO" or "BASIC" selects those modes. Any other string,
                        // including a missing key's default, becomes MANUAL.
                        if (firebaseRemoteConfig.getString("virtual_cup_retrieval").equals("AUTO")) {
                            virtualCupRetrievalType = VirtualCupRetrieval.AUTO;
                        } else if (firebaseRemoteConfig.getString("virtual_cup_retrieval").equals("BASIC")) {
                            virtualCupRetrievalType = VirtualCupRetrieval.BASIC;
                        } else {
                            virtualCupRetrievalType = VirtualCupRetrieval.MANUAL;
                        }
                        if (BuildConfig.DEBUG) {
                            LogUtils.LOGD(TAG, "VIRTUAL CUP RETRIEVAL: " + virtualCupRetrievalType.toString());
                        }
                    }
                });
    }

    /**
     * Mirrors the Firebase path through the AGConnect remote config, setting the same four feature
     * fields except performance collection.
     */
    private void fetchHuaweiRemoteConfig() {

        /**
         * Make sure AG Connect is initialized before using the SDK.
         */
        if (AGConnectInstance.getInstance() == null)
            AGConnectInstance.initialize(getApplicationContext());

        // Defaults are applied before fetching, so reads work even when the fetch fails.
        final AGConnectConfig remoteConfigInstance = AGConnectConfig.getInstance();
        remoteConfigInstance.applyDefault(R.xml.huawei_remote_config_defaults);

        remoteConfigInstance.fetch(3600) //1 hour intervals
                .addOnSuccessListener(configValues -> {
                    // The fetched values have to be applied before the getters below return them
                    // instead of the defaults.
                    remoteConfigInstance.apply(configValues);

                    if (remoteConfigInstance.getValueAsBoolean("raffle_for_en_ar_disable")) {
                        raffleDisabledForEnAr = true;
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "FEATURE RAFFLE FOR EN/AR: DISABLED");
                    } else {
                        raffleDisabledForEnAr = false;
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "FEATURE RAFFLE FOR EN/AR: ENABLED");
                    }

                    if (remoteConfigInstance.getValueAsBoolean("video_for_quick_reading_disable")) {
                        videoForQuickReadingDisabled = true;
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "FEATURE VIDEO FOR QUICK READING: DISABLED");
                    } else {
                        videoForQuickReadingDisabled = false;
                        if (BuildConfig.DEBUG)
                            LogUtils.LOGD(TAG, "FEATURE VIDEO FOR QUICK READING: ENABLED");
                    }

                    // The boxed Long is narrowed to int, just like the Firebase path.
                    extraFreebiesOfferAmount = remoteConfigInstance.getValueAsLong("extra_freebies_offer_amount").intValue();
                    if (BuildConfig.DEBUG)
                        LogUtils.LOGD(TAG, "EXTRA FREEBIES OFFER: " + extraFreebiesOfferAmount);

                    if (remoteConfigInstance.getValueAsString("virtual_cup_retrieval").equals("AUTO")) {
                        virtualCupRetrievalType = VirtualCupRetrieval.AUTO;
                    } else if (remoteConfigInstance.getValueAsString("virtual_cup_retrieval").equals("BASIC")) {
                        virtualCupRetrievalType = VirtualCupRetrieval.BASIC;
                    } else {
                        virtualCupRetrievalType = VirtualCupRetrieval.MANUAL;
                    }
                    if (BuildConfig.DEBUG) {
                        LogUtils.LOGD(TAG, "VIRTUAL CUP RETRIEVAL: " + virtualCupRetrievalType.toString());
                    }
                })
                .addOnFailureListener(e -> {
                    /** Keep the default values */
                });
    }

    /**
     * A configuration change, such as a system locale change, would otherwise reset resources.
     * Rebuilding the wrapper keeps the in-app language.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        KaaveFaliApplication.contextWrapper = CustomLanguage.init(new ContextWrapper(getAppContext()), "activeLanguage");
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Builds a plain wrapper when onCreate never set one. The wrapper is then built around
     * whatever the static context holds at that moment.
     */
    public static Context getAppContextWrapper() {
        if (contextWrapper == null) {
            contextWrapper = new ContextWrapper(context);
        }
        return contextWrapper;
    }

    /**
     * The ORMLite helper is fetched once through OpenHelperManager and cached for the process.
     */
    public DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return databaseHelper;
    }

    public FacebookHelper getFacebookHelper() {
        return FacebookHelper.getInstance();
    }

    public GoogleHelper getGoogleHelper() {
        return GoogleHelper.getInstance();
    }

    public AppleHelper getAppleHelper() {
        return AppleHelper.getInstance();
    }

    public HuaweiHelper getHuaweiHelper() {
        return HuaweiHelper.getInstance();
    }

    /**
     * The API client is created with the installation id, so this must not be called before
     * onCreate has resolved that id.
     */
    public KaaveFaliAPIClient getAPIClient() {
        if (apiClient == null) {
            apiClient = KaaveFaliAPIClient.getInstance(getInstallationId());
        }

        return apiClient;
    }

    public APIClientServiceHelper getAPIClientServiceHelper() {
        if (apiClientServiceHelper == null) {
            apiClientServiceHelper = APIClientServiceHelper.getInstance();
        }

        return apiClientServiceHelper;
    }

    public APIClientServiceHelperRemote getAPIClientServiceHelperRemote() {
        return APIClientServiceHelperRemote.getInstance();
    }

    /**
     * The profile wraps both the encrypted store and the default preferences. It is created on
     * first use and shared afterwards.
     */
    public UserProfile getUserProfile() {
        if (userProfile == null) {
            userProfile = new UserProfile(getSecurePreferences(), getSharedPreferences());
        }

        return userProfile;
    }

    /**
     * Despite the field name, this is the oldest preference store, used only during migration in
     * onCreate and migratePreferences.
     */
    public SecurePreferences getOldSecurePreferences() {
        if (securePreferences == null) {
            securePreferences = new SecurePreferences(this, "KF_PREF",
                    "5b335c6b695c59224e6b59266b384e4b5e467573622f7937202c4e3b47", true);
        }

        return securePreferences;
    }

    /**
     * The previous encrypted store, kept only to migrate its keys into the current one.
     */
    public MoreSecurePreferences getMoreSecurePreferences() {
        if (moreSecurePreferences == null) {
            moreSecurePreferences = new MoreSecurePreferences(context,
                    "neYr8GkjPVc9UPHRdnsiPnkcu0cq5FEb",
                    "kf_secprefs.xml");
        }

        return moreSecurePreferences;
    }

    /**
     * The current encrypted store. Almost every persisted setting in this class goes through it.
     */
    public SecureSharedPreferencesWrapper getSecurePreferences() {
        if (secureSharedPreferences == null) {
            secureSharedPreferences = new SecureSharedPreferencesWrapper(context,
                    "224e6b59266b384e4b5e467573622f793720",
                    "KFSecPrefs");

        }

        return secureSharedPreferences;
    }

    /**
     * Default shared preferences hold UI-level values such as "activeLanguage" and
     * "drawerDisplayed".
     */
    public SharedPreferences getSharedPreferences() {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }
        return sharedPreferences;
    }

    public String getInstallationId() {
        return installationId;
    }

    /**
     * The set is created on first add. Adding an id twice leaves one entry.
     */
    public void addPayableQuestionId(Long questionId) {
        if (payableQuestions == null) {
            payableQuestions = new HashSet<>();
        }
        payableQuestions.add(questionId);
    }

    /**
     * Returns false both when nothing has been added and for unknown ids.
     */
    public boolean isQuestionPayable(Long questionId) {
        return payableQuestions != null && payableQuestions.contains(questionId);
    }

    /**
     * Null is stored as false. The value lives under the key "torrerioEverInitialized".
     */
    public void setDataPermissionRequested(Boolean everInitialized) {
        if (everInitialized == null) {
            everInitialized = false;
        }
        getSecurePreferences().putBoolean("torrerioEverInitialized", everInitialized);
    }

    public Boolean getDataPermissionRequested() {
        return getSecurePreferences().getBoolean("torrerioEverInitialized", false);
    }

    /**
     * Null is stored as false, and the getter also defaults to false when the key is absent.
     */
    public void setUserPickedLanguage(Boolean userPickedLanguage) {
        if (userPickedLanguage == null) {
            userPickedLanguage = false;
        }
        getSecurePreferences().putBoolean("userPickedLanguage", userPickedLanguage);
    }

    public Boolean getUserPickedLanguage() {
        return getSecurePreferences().getBoolean("userPickedLanguage", false);
    }

    /**
     * Reads, increments and writes back the count. The event "submission_first" fires only when
     * the stored count was 0, then TapJoy's user level gets the new count.
     */
    public void incSubmissionCount() {
        int count = getSubmissionCount();

        if (count == 0)
            KaaveAnalytics.getInstance(this).logEvent("submission_first", null);

        count += 1;

        getSecurePreferences().putInt("submissionCount", count);
        TapJoyHelper.getInstance().setUserLevel(count);
    }

    public int getSubmissionCount() {
        return getSecurePreferences().getInt("submissionCount", 0);
    }

    /**
     * Null is stored as false.
     */
    public void setSubscriptionDiscount(Boolean subscriptionDiscount) {
        if (subscriptionDiscount == null) {
            subscriptionDiscount = false;
        }
        getSecurePreferences().putBoolean("subscriptionDiscount", subscriptionDiscount);
    }

    public boolean hasDrawerDisplayed() {
        return getSharedPreferences().getBoolean("drawerDisplayed", false);
    }

    /**
     * Sets the flag once. Nothing here clears it again.
     */
    public void setDrawerDisplayed() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean("drawerDisplayed", true);
        editor.apply();
    }

    /**
     * Reads the raw preference, so Greek appears as "el" here and returns false. An empty or
     * unknown language also returns false.
     */
    public Boolean getExtendedRelationshipTypeEnabled() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");
        switch (activeLanguage) {

            case "tr":
            case "en":
            case "es":
            case "ar":
            case "it":
                return true;

            case "el":
            default:
                return false;

        }

    }

    /**
     * Compared without case, so "TR" also counts. When no country code is stored,
     * equalsIgnoreCase(null) returns false.
     */
    public Boolean isMerchandiseAvailable() {
        return "tr".equalsIgnoreCase(getCountryCode());
    }

    /**
     * Requires Turkish, the easter-eggs resource flag, this key among the guest tellers and a
     * campaign count of 0 for the same key. Once incCampaignFreqCount is called for that key, it
     * turns off for good.
     */
    public Boolean isGulumserEnabled() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");
        Boolean enableEasterEggs = getResources().getBoolean(R.bool.easter_eggs);

        return activeLanguage.equalsIgnoreCase("tr") &&
                enableEasterEggs &&
                getGuestTellers().keySet().contains("gulumser") && getCampaignFreqCount("gulumser") == 0;
    }

    /**
     * Turkish is always true. For en, gr (Greek as translated) or ar, it is true only after remote
     * config clears raffleDisabledForEnAr. Every other language is false. For example, "ar" with
     * the flag still at its default true returns false.
     */
    public Boolean isRaffleEnabled() {
        String activeLanguage = getActiveLanguageTranslated();
        boolean isTurkish = activeLanguage.equalsIgnoreCase("tr");

        return !isTurkish &&
                (activeLanguage.equalsIgnoreCase("en") || activeLanguage.equalsIgnoreCase("gr") || activeLanguage.equalsIgnoreCase("ar")) &&
                !raffleDisabledForEnAr ? true : isTurkish;
    }

    /**
     * Needs a tr, en or ar language, API 23 (M) or later, and the remote flag cleared. Until
     * remote config answers, the flag's default keeps this false.
     */
    public boolean isVideoForQuickReadingEnabled() {

        return isVideoForQuickReadingLanguageOK() &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !videoForQuickReadingDisabled;
    }

    public boolean isVideoForQuickReadingLanguageOK() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        switch (activeLanguage) {

            case "tr":
            case "en":
            case "ar":
                return true;

            default:
                return false;
        }
    }

    /**
     * Null is stored as false.
     */
    public void setOfferWallEnabled(Boolean offerWallEnabled) {
        if (offerWallEnabled == null) {
            offerWallEnabled = false;
        }
        getSecurePreferences().putBoolean("offerWallEnabled", offerWallEnabled);
    }

    public Boolean getOfferWallEnabled() {
        return getSecurePreferences().getBoolean("offerWallEnabled", false);
    }

    /**
     * Null is stored as false. No getter for this key appears in this class.
     */
    public void setNonPayingUser(Boolean nonPayingUser) {
        if (nonPayingUser == null) {
            nonPayingUser = false;
        }
        getSecurePreferences().putBoolean("nonPayingUser", nonPayingUser);
    }

    /**
     * Unlike the other boolean setters, null here means ads on. The getter also defaults to true.
     */
    public void setAdsEnabled(Boolean adsEnabled) {
        if (adsEnabled == null) {
            adsEnabled = true;
        }
        getSecurePreferences().putBoolean("adsEnabled", adsEnabled);
    }

    public void setUxcamEnabled(Boolean uxcamEnabled) {
        if (uxcamEnabled == null) {
            uxcamEnabled = false;
        }
        getSecurePreferences().putBoolean("uxcamEnabled", uxcamEnabled);
    }

    public Boolean getAdsEnabled() {
        return getSecurePreferences().getBoolean("adsEnabled", true);
    }

    /**
     * Zennenix shows location-based ads: it runs only while ads are on and the user has agreed to
     * share data (requestDataUsagePermission).
     */
    public boolean canStartZennenix() {
        return getAdsEnabled() && !getUserProfile().getDataSharingOptOut();
    }

    public Boolean getUxcamEnabled() {
        return getSecurePreferences().getBoolean("uxcamEnabled", false);
    }

    /**
     * Null is stored as false, yet getArmsEnabled defaults to true when the key was never written.
     */
    public void setArmsEnabled(Boolean armsEnabled) {
        if (armsEnabled == null) {
            armsEnabled = false;
        }
        getSecurePreferences().putBoolean("armsEnabled", armsEnabled);
    }

    public Boolean getArmsEnabled() {
        return getSecurePreferences().getBoolean("armsEnabled", true);
    }

    /**
     * The stored value has the form "yyyyMMdd-count". It counts only when the date part equals
     * today's local date. A different day, a missing value or a malformed value such as one
     * without a dash gives 0.
     */
    public Integer getDailyDirectPlay() {
        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);
        String today = simpleDateFormat.format(new Date());

        Integer todayCount = 0;
        String directPlay = getSecurePreferences().getString("dailyDirectPlay", null);
        if (directPlay != null) {
            try {
                String[] segments = directPlay.split("-");
                if (segments.length == 2) {
                    if (today.equals(segments[0]))
                        todayCount = Integer.parseInt(segments[1]);
                }
            } catch (Exception e) {
                //Malformed value
            }
        }

        return todayCount;
    }

    /**
     * Writes today's stamp with the count plus one. On the first play of a new day, the old day's
     * count is dropped and 1 is stored.
     */
    public void addDirectPlay() {
        Integer todayCount = getDailyDirectPlay();
        todayCount += 1;

        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);
        String today = simpleDateFormat.format(new Date());

        getSecurePreferences().putString("dailyDirectPlay", today + "-" + todayCount);
    }

    /**
     * Null is stored as 1.
     */
    public void setDailyDirectPlayLimit(Integer limit) {
        if (limit == null) {
            limit = 1;
        }
        getSecurePreferences().putInt("dailyDirectPlayLimit", limit);
    }

    /**
     * These bonus setters pass the Integer straight to putInt. Each getter returns 0 when its key
     * was never written.
     */
    public void setBonusCreditsForLogin(Integer bonusCreditsForLogin) {
        getSecurePreferences().putInt("bonusCreditsForLogin", bonusCreditsForLogin);
    }

    public void setBonusCreditsForInstagram(Integer bonusCreditsForInstagram) {
        getSecurePreferences().putInt("bonusCreditsForInstagram", bonusCreditsForInstagram);
    }

    public Integer getBonusCreditsForLogin() {
        return getSecurePreferences().getInt("bonusCreditsForLogin", 0);
    }

    public Integer getBonusCreditsForInstagram() {
        return getSecurePreferences().getInt("bonusCreditsForInstagram", 0);
    }

    public void setBonusCreditsForRating(Integer bonusCreditsForRating) {
        getSecurePreferences().putInt("bonusCreditsForRating", bonusCreditsForRating);
    }

    public Integer getBonusCreditsForRating() {
        return getSecurePreferences().getInt("bonusCreditsForRating", 0);
    }

    public void setBonusCreditsForSharing(Integer bonusCreditsForSharing) {
        getSecurePreferences().putInt("bonusCreditsForSharing", bonusCreditsForSharing);
    }

    public Integer getBonusCreditsForSharing() {
        return getSecurePreferences().getInt("bonusCreditsForSharing", 0);
    }

    public void setBonusCreditsForInviting(Integer bonusCreditsForInviting) {
        getSecurePreferences().putInt("bonusCreditsForInviting", bonusCreditsForInviting);
    }

    public Integer getBonusCreditsForInviting() {
        return getSecurePreferences().getInt("bonusCreditsForInviting", 0);
    }

    public void setBonusCreditsForPhone(Integer bonusCreditsForPhone) {
        getSecurePreferences().putInt("bonusCreditsForPhone", bonusCreditsForPhone);
    }

    public Integer getBonusCreditsForPhone() {
        return getSecurePreferences().getInt("bonusCreditsForPhone", 0);
    }

    public void setBonusCreditsForSurvey(Integer bonusCreditsForSurvey) {
        getSecurePreferences().putInt("bonusCreditsForSurvey", bonusCreditsForSurvey);
    }

    public Integer getBonusCreditsForSurvey() {
        return getSecurePreferences().getInt("bonusCreditsForSurvey", 0);
    }

    public void setBonusFreebiesForRequests(Integer bonusFreebiesForRequests) {
        getSecurePreferences().putInt("bonusFreebiesForRequests", bonusFreebiesForRequests);
    }

    public Integer getBonusFreebiesForRequests() {
        return getSecurePreferences().getInt("bonusFreebiesForRequests", 0);
    }

    /**
     * Stores the current time in milliseconds. canDisplayDiscountedCredits measures the 7-day gap
     * from it.
     */
    public void setDiscountedCreditsPurchaseDate() {
        getSecurePreferences().putLong("discountedCreditsPurchaseDate", System.currentTimeMillis());
    }

    public Long getDiscountedCreditsPurchaseDate() {
        return getSecurePreferences().getLong("discountedCreditsPurchaseDate", 0L);
    }

    /**
     * Requires a stored discount key equal to the argument and more than 7 days since the last
     * discounted purchase. 7*24*60*60*1000 is 604,800,000 ms, which fits in an int. With no
     * purchase on record, the stored 0 makes the gap huge, so the check passes.
     */
    public boolean canDisplayDiscountedCredits(String key) {
        return getDiscountKey() != null &&
                getDiscountKey().equals(key) &&
                System.currentTimeMillis() - getDiscountedCreditsPurchaseDate() > 7 * 24 * 60 * 60 * 1000;
    }

    /**
     * Both values are written together, so a later call replaces channel and campaign as a pair.
     */
    public void setReferrer(String channel, String campaign) {
        getSecurePreferences().putString("referrerChannel", channel);
        getSecurePreferences().putString("referrerCampaign", campaign);
    }

    public String getReferrerChannel() {
        return getSecurePreferences().getString("referrerChannel", null);
    }

    public String getReferrerCampaign() {
        return getSecurePreferences().getString("referrerCampaign", null);
    }

    public void setDiscountKey(String discountKey) {
        getSecurePreferences().putString("discountKey", discountKey);
    }

    public String getDiscountKey() {
        return getSecurePreferences().getString("discountKey", null);
    }

    public void setSurveySatisfaction(String satisfaction) {
        getSecurePreferences().putString("surveySatisfaction", satisfaction);
    }

    public String getSurveySatisfaction() {
        return getSecurePreferences().getString("surveySatisfaction", null);
    }

    public void setSurveyBonus(String bonus) {
        getSecurePreferences().putString("surveyBonus", bonus);
    }

    public String getSurveyBonus() {
        return getSecurePreferences().getString("surveyBonus", null);
    }

    public void setSurveyFree(String free) {
        getSecurePreferences().putString("surveyFree", free);
    }

    public String getSurveyFree() {
        return getSecurePreferences().getString("surveyFree", null);
    }

    /**
     * Keeps the list in memory and mirrors it as JSON. A null argument clears the field but leaves
     * the stored JSON untouched, so the next getCreditPacks reloads the old cached list.
     */
    public void setCreditPacks(List<APICreditPackDetails> creditPacks) {
        this.creditPacks = creditPacks;

        if(this.creditPacks != null) {
            try {
                // The TypeToken keeps the element type at runtime, so Gson can rebuild
                // APICreditPackDetails objects instead of generic maps.
                Type listType = new TypeToken<ArrayList<APICreditPackDetails>>() {
                }.getType();
                String serialized  = gson.toJson(this.creditPacks, listType);
                getSecurePreferences().putString("creditPacks", serialized);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }
    }

    public Set<SkuDetails> getStoreProducts() {
        return storeProducts;
    }

    /**
     * Loads the cached JSON only when the field is empty. Parse errors are logged and reported.
     * The result is never null: an empty LinkedList stands in when nothing is cached.
     */
    public List<APICreditPackDetails> getCreditPacks() {

        if(creditPacks == null) {
            try {
                String serialized = getSecurePreferences().getString("creditPacks", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APICreditPackDetails>>(){}.getType();
                    creditPacks = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(creditPacks == null) {
            creditPacks = new LinkedList<>();
        }

        return creditPacks;
    }

    /**
     * Same caching scheme as the credit packs: memory first, then JSON under "coinProducts". A
     * null argument leaves the old JSON for the next getter to reload.
     */
    public void setCoinProducts(List<APICoinDetails> coinProducts) {
        this.coinProducts = coinProducts;

        if(this.coinProducts != null) {
            try {
                Type listType = new TypeToken<ArrayList<APICoinDetails>>() {
                }.getType();
                String serialized  = gson.toJson(this.coinProducts, listType);
                getSecurePreferences().putString("coinProducts", serialized);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }
    }

    /**
     * Returns the live cached list. Price details written onto its elements by the billing query
     * are visible to every caller.
     */
    public List<APICoinDetails> getCoinProducts() {

        if(coinProducts == null) {
            try {
                String serialized = getSecurePreferences().getString("coinProducts", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APICoinDetails>>(){}.getType();
                    coinProducts = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(coinProducts == null) {
            coinProducts = new LinkedList<>();
        }

        return coinProducts;
    }

    /**
     * Cached as JSON under "discountedCreditPacks". Serialization errors are logged and reported.
     */
    public void setDiscountedCreditPacks(List<APICreditPackDetails> discountedCreditPacks) {
        this.discountedCreditPacks = discountedCreditPacks;

        if(this.discountedCreditPacks != null) {
            try {
                Type listType = new TypeToken<ArrayList<APICreditPackDetails>>() {}.getType();
                String serialized = gson.toJson(this.discountedCreditPacks, listType);

                getSecurePreferences().putString("discountedCreditPacks", serialized);
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }
    }

    /**
     * Falls back to an empty ArrayList rather than a LinkedList when nothing is stored.
     */
    public List<APICreditPackDetails> getDiscountedCreditPacks() {

        if(discountedCreditPacks == null) {
            try {
                String serialized = getSecurePreferences().getString("discountedCreditPacks", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APICreditPackDetails>>() {}.getType();
                    discountedCreditPacks = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(discountedCreditPacks == null) {
            discountedCreditPacks = new ArrayList<>();
        }

        return discountedCreditPacks;
    }

    /**
     * Mirrored as JSON under "freebiePacks". A serialization failure here is ignored without
     * logging.
     */
    public void setFreebiePacks(List<APIFreebiePackDetails> freebiePacks) {
        this.freebiePacks = freebiePacks;

        if(this.freebiePacks != null) {
            try {
                Type listType = new TypeToken<ArrayList<APIFreebiePackDetails>>() {}.getType();
                String serialized = gson.toJson(this.freebiePacks, listType);

                getSecurePreferences().putString("freebiePacks", serialized);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same reload-then-empty-list fallback as the other catalog getters.
     */
    public List<APIFreebiePackDetails> getFreebiePacks() {

        if(freebiePacks == null) {
            try {
                String serialized = getSecurePreferences().getString("freebiePacks", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APIFreebiePackDetails>>() {}.getType();
                    freebiePacks = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(freebiePacks == null) {
            freebiePacks = new LinkedList<>();
        }

        return freebiePacks;
    }

    /**
     * Mirrored under "subscriptions". Errors while storing are swallowed.
     */
    public void setSubscriptions(List<APISubscriptionDetails> subscriptions) {
        this.subscriptions = subscriptions;

        if(this.subscriptions != null) {
            try {
                Type listType = new TypeToken<ArrayList<APISubscriptionDetails>>() {}.getType();
                String serialized = gson.toJson(this.subscriptions, listType);

                getSecurePreferences().putString("subscriptions", serialized);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The billing query writes prices onto these elements, so they stay valid only while this
     * cached list is kept.
     */
    public List<APISubscriptionDetails> getSubscriptions() {

        if(subscriptions == null) {
            try {
                String serialized = getSecurePreferences().getString("subscriptions", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APISubscriptionDetails>>() {}.getType();
                    subscriptions = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(subscriptions == null) {
            subscriptions = new LinkedList<>();
        }

        return subscriptions;
    }

    /**
     * Mirrored under "discountedSubscriptions", with the same null rule as the other catalog
     * setters.
     */
    public void setDiscountedSubscriptions(List<APISubscriptionDetails> discountedSubscriptions) {
        this.discountedSubscriptions = discountedSubscriptions;

        if(this.discountedSubscriptions != null) {
            try {
                Type listType = new TypeToken<ArrayList<APISubscriptionDetails>>() {}.getType();
                String serialized = gson.toJson(this.discountedSubscriptions, listType);

                getSecurePreferences().putString("discountedSubscriptions", serialized);
            } catch (Exception e) {
            }
        }
    }

    public List<APISubscriptionDetails> getDiscountedSubscriptions() {

        if(discountedSubscriptions == null) {
            try {
                String serialized = getSecurePreferences().getString("discountedSubscriptions", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<ArrayList<APISubscriptionDetails>>() {}.getType();
                    discountedSubscriptions = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(discountedSubscriptions == null) {
            discountedSubscriptions = new LinkedList<>();
        }

        return discountedSubscriptions;
    }

    public void setEntertainmentTypes(Set<EntertainmentType> entertainmentTypes) {

        // Null members are removed from the caller's own set before it is stored, so the caller
        // sees the same change.
        final Iterator<EntertainmentType> iterator = entertainmentTypes.iterator();
        while(iterator.hasNext())
            if(iterator.next() == null) iterator.remove();

        this.entertainmentTypes = entertainmentTypes;

        if(this.entertainmentTypes != null) {
            try {
                // Serialized as a HashSet, so the stored JSON has no order.
                Type listType = new TypeToken<HashSet<EntertainmentType>>() {}.getType();
                String serialized = gson.toJson(this.entertainmentTypes, listType);

                getSecurePreferences().putString("entertainmentTypes", serialized);
            } catch (Exception e) {
            }
        }
    }

    /**
     * With nothing stored it falls back to a set holding only COFFEE. COUNSEL is removed from the
     * cached set itself on every call while FALCIBACI does not enable counsel readings.
     */
    public Set<EntertainmentType> getEntertainmentTypes() {

        if(entertainmentTypes == null) {
            try {
                String serialized = getSecurePreferences().getString("entertainmentTypes", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<HashSet<EntertainmentType>>() {}.getType();
                    entertainmentTypes = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(entertainmentTypes == null) {
            entertainmentTypes = new HashSet<>();
            entertainmentTypes.add(EntertainmentType.COFFEE);
        }

        if(!AppTeller.FALCIBACI.isReadingsEnabled(EntertainmentType.COUNSEL)) {
            entertainmentTypes.remove(EntertainmentType.COUNSEL);
        }

        return entertainmentTypes;
    }

    /**
     * Stored under the key "inappProducts". checkProducts adds these ids to the billing query.
     */
    public void setInAppProductIds(List<String> inAppProductIds) {
        this.inAppProductIds = inAppProductIds;

        if(this.inAppProductIds != null) {
            try {
                Type listType = new TypeToken<List<String>>() {}.getType();
                String serialized = gson.toJson(this.inAppProductIds, listType);

                getSecurePreferences().putString("inappProducts", serialized);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the cached list, or an empty one when nothing is stored or parsing fails.
     */
    public List<String> getInAppProductIds() {

        if(inAppProductIds == null) {
            try {
                String serialized = getSecurePreferences().getString("inappProducts", null);
                if(serialized != null && serialized.length() > 0) {
                    Type listType = new TypeToken<List<String>>() {}.getType();
                    inAppProductIds = gson.fromJson(serialized, listType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(inAppProductIds == null) {
            inAppProductIds = new LinkedList<>();
        }

        return inAppProductIds;
    }

    /**
     * Unlike the other setters, null becomes an empty map, and that empty map is stored, replacing
     * any earlier filters.
     */
    public void setFaceFilters(Map<String, String> filters) {

        faceFilters = filters;

        if(faceFilters == null)
            faceFilters = new HashMap<>();

        try {
            Type mapType = new TypeToken<Map<String, String>>() {}.getType();
            String serialized = gson.toJson(faceFilters, mapType);

            getSecurePreferences().putString("faceFilters", serialized);
        } catch (Exception e) {
        }
    }

    /**
     * isFaceFiltersEnabled looks for the "falcibaci" key in this map.
     */
    public Map<String, String> getFaceFilters() {

        if(faceFilters == null) {
            try {
                String serialized = getSecurePreferences().getString("faceFilters", null);
                if(serialized != null && serialized.length() > 0) {
                    Type mapType = new TypeToken<Map<String, String>>() {}.getType();
                    faceFilters = gson.fromJson(serialized, mapType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(faceFilters == null) {
            faceFilters = new HashMap<>();
        }

        return faceFilters;
    }

    /**
     * Kept in memory only and never persisted, so guest tellers are empty after a restart until
     * this is called again.
     */
    public void setGuestTellers(Map<String, String> guestTellers) {
        this.guestTellers = guestTellers;
    }

    /**
     * Persisted as JSON under "campaignFreqCounts". incCampaignFreqCount calls this after every
     * change.
     */
    public void setCampaignFreqCounts(Map<String, Integer> campaignFreqCounts) {
        this.campaignFreqCounts = campaignFreqCounts;

        if(this.campaignFreqCounts != null) {
            try {
                Type mapType = new TypeToken<HashMap<String, Integer>>() {}.getType();
                String serialized = gson.toJson(this.campaignFreqCounts, mapType);

                getSecurePreferences().putString("campaignFreqCounts", serialized);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the cached map itself, so changes made through it affect the shared counts until
     * they are persisted.
     */
    public Map<String, Integer> getCampaignFreqCounts() {

        if(campaignFreqCounts == null) {
            try {
                String serialized = getSecurePreferences().getString("campaignFreqCounts", null);
                if(serialized != null && serialized.length() > 0) {
                    Type mapType = new TypeToken<HashMap<String, Integer>>() {}.getType();
                    campaignFreqCounts = gson.fromJson(serialized, mapType);
                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        if(campaignFreqCounts == null) {
            campaignFreqCounts = new HashMap<>();
        }

        return campaignFreqCounts;
    }

    /**
     * A missing key or a null value both count as 0.
     */
    public int getCampaignFreqCount(String key) {
        Map<String, Integer> campaignFreqCounts = getCampaignFreqCounts();
        int result = 0;
        if(campaignFreqCounts.keySet().contains(key)) {
            Integer count = campaignFreqCounts.get(key);
            if(count != null)
                result = count;
        }
        return result;
    }

    /**
     * Starts a missing or null count at 1, otherwise adds 1, then saves the whole map. Example: a
     * count of 2 becomes 3 and is written back as JSON.
     */
    public void incCampaignFreqCount(String key) {
        Map<String, Integer> campaignFreqCounts = getCampaignFreqCounts();
        if(campaignFreqCounts.keySet().contains(key)) {
            Integer count = campaignFreqCounts.get(key);
            campaignFreqCounts.put(key, count != null ? count + 1 : 1);
        } else {
            campaignFreqCounts.put(key, 1);
        }
        setCampaignFreqCounts(campaignFreqCounts);
    }

    /**
     * Never returns null. With nothing set, an empty map is created and kept.
     */
    public Map<String, String> getGuestTellers() {
        if(guestTellers == null)
            guestTellers = new HashMap<>();
        return guestTellers;
    }

    /**
     * Passes the Integer straight to putInt. The getter returns 0 when nothing is stored.
     */
    public void setTOSRevision(Integer TOSRevision) {
        getSecurePreferences().putInt("tosRevision", TOSRevision);
    }

    public int getTOSRevision() {
        return getSecurePreferences().getInt("tosRevision", 0);
    }

    public void setGAID(String gaid) {
        getSecurePreferences().putString("gaid", gaid);
    }

    public String getGAID() {
        return getSecurePreferences().getString("gaid", null);
    }

    public void setStoreBanner(String storeBanner) {
        getSecurePreferences().putString("storeBanner", storeBanner);
    }

    public String getStoreBanner() {
        return getSecurePreferences().getString("storeBanner", null);
    }

    public void setStoreBannerLink(String storeBannerLink) {
        getSecurePreferences().putString("storeBannerLink", storeBannerLink);
    }

    public String getStoreBannerLink() {
        return getSecurePreferences().getString("storeBannerLink", null);
    }

    public void setMACAddress(String macAddress) {
        getSecurePreferences().putString("macAddress", macAddress);
    }

    public String getMACAddress() {
        return getSecurePreferences().getString("macAddress", null);
    }

    public void setTOS(String tos) {
        getSecurePreferences().putString("tos", tos);
    }

    public String getTOS() {
        return getSecurePreferences().getString("tos", null);
    }

    /**
     * Null is ignored, so the last stored repository stays.
     */
    public void setSymbolsRepository(String symbolsRepository) {
        if (symbolsRepository != null)
            getSecurePreferences().putString("symbolsRepository", symbolsRepository);
    }

    public String getSymbolsRepository() {
        return getSecurePreferences().getString("symbolsRepository", null);
    }

    public void setCountryCode(String countryCode) {
        getSecurePreferences().putString("countryCode", countryCode);
    }

    public String getCountryCode() {
        return getSecurePreferences().getString("countryCode", null);
    }

    /**
     * Caches the first available notification. Pass reload=true to look it up again after
     * notifications change.
     */
    public Notification getNotification(boolean reload) {
        if (mNotification == null || reload) {
            mNotification = Notification.getFirstAvailable(getAppContextWrapper());
        }
        return mNotification;
    }

    /**
     * Joins the list with commas and no trailing comma: ["a", "b"] becomes "a,b". An empty list
     * stores an empty string, which getAPIEndpoints returns as null.
     */
    public void setAPIEndpoints(List<String> apiEndpoints) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < apiEndpoints.size(); i++) {
            String endpoint = i == apiEndpoints.size() - 1 ? apiEndpoints.get(i) : apiEndpoints.get(i) + ",";
            sb.append(endpoint);
        }
        getSecurePreferences().putString("apiEndpoints", sb.toString());
    }

    /**
     * Returns null for both a missing value and an empty one. Otherwise it splits at each comma.
     */
    public String[] getAPIEndpoints() {
        String s = getSecurePreferences().getString("apiEndpoints", null);
        if (s != null && s.length() != 0) {
            return s.split(",");
        } else {
            return null;
        }
    }

    /**
     * Matched without case. A missing or unknown value returns FREE.
     */
    public RaffleType getRaffleType() {
        String raffleType = getSecurePreferences().getString("raffleType", null);
        for (RaffleType iterator : RaffleType.values()) {
            if (iterator.name().equalsIgnoreCase(raffleType))
                return iterator;
        }
        return RaffleType.FREE;
    }

    /**
     * Stores the string as given when it names a type, ignoring case, so "video" is kept as
     * "video". Anything else stores CREDITS. An unknown input therefore reads back as CREDITS, not
     * FREE.
     */
    public void setRaffleType(String raffleType) {
        RaffleType[] values = RaffleType.values();
        for (RaffleType value : values) {
            if (value.name().equalsIgnoreCase(raffleType)) {
                getSecurePreferences().putString("raffleType", raffleType);
                return;
            }
        }
        getSecurePreferences().putString("raffleType", RaffleType.CREDITS.name());
    }

    /**
     * Defaults to 15 when no cost has been stored.
     */
    public Integer getRaffleCost() {
        return getSecurePreferences().getInt("raffleCost", 15);
    }

    public void setRaffleCost(Integer raffleCost) {
        getSecurePreferences().putInt("raffleCost", raffleCost);
    }

    /**
     * At most once per local calendar day. It needs an enabled raffle, at least one submission and
     * a stored launch day different from today. An empty stored value never equals today's stamp.
     */
    public boolean shouldAutoLaunchRaffle() {
        String lastLaunch = getSecurePreferences().getString("raffleLastLaunch", "");
        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);
        return isRaffleEnabled() &&
                getSubmissionCount() > 0 &&
                !simpleDateFormat.format(new Date()).equals(lastLaunch);
    }

    /**
     * Records today's stamp, which blocks the automatic raffle until the date changes.
     */
    public void setRaffleLastLaunch() {
        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);
        getSecurePreferences().putString("raffleLastLaunch", simpleDateFormat.format(new Date()));
    }

    /**
     * Needs a positive stored Instagram bonus and a raw language of tr, ar or en.
     */
    public boolean canEarnRewardViaInstagram() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        boolean isLanguageOK = activeLanguage.equalsIgnoreCase("tr") ||
                activeLanguage.equalsIgnoreCase("ar") ||
                activeLanguage.equalsIgnoreCase("en");

        return getBonusCreditsForInstagram() > 0 &&
                isLanguageOK;
    }

    /**
     * A user with no submissions gets no offer, and today is still marked as offered. So after the
     * first submission the offer waits at least until the next day.
     */
    public boolean shouldOfferExtraFreebies() {
        int submissionCount = getSubmissionCount();

        if (submissionCount == 0) {
            setExtraFreebiesOffered();
            return false;
        }

        // The date is compared as a "yyyyMMdd" string. The suspension is an absolute time in
        // milliseconds set by suspendExtraFreebiesOffer, with 0 meaning no suspension.
        String lastOffer = getSecurePreferences().getString("extraFreebiesOfferDate", "");
        long lastSuspendLimit = getSecurePreferences().getLong("extraFreebiesSuspendUntil", 0L);
        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);

        boolean easterEggs = getResources().getBoolean(R.bool.easter_eggs);
        boolean isRequestSuspended = lastSuspendLimit > System.currentTimeMillis();
        boolean didntOfferToday = !simpleDateFormat.format(new Date()).equals(lastOffer);

        boolean isLanguageOK = activeLanguage.equalsIgnoreCase("tr") ||
                activeLanguage.equalsIgnoreCase("ar") ||
                activeLanguage.equalsIgnoreCase("en");

        // Every condition must hold: a remote amount above 0, a submission, no suspension in
        // force, the easter-eggs flag, a tr, ar or en language, and no offer yet today.
        return extraFreebiesOfferAmount > 0 &&
                getSubmissionCount() > 0 &&
                !isRequestSuspended &&
                easterEggs &&
                isLanguageOK &&
                didntOfferToday;
    }

    public int getExtraFreebiesOfferAmount() {
        return extraFreebiesOfferAmount;
    }

    /**
     * Null until a remote config callback has set it.
     */
    public VirtualCupRetrieval getVirtualCupRetrievalType() {
        return virtualCupRetrievalType;
    }

    public void setExtraFreebiesOffered() {
        final String template = "yyyyMMdd";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(template, Locale.US);
        getSecurePreferences().putString("extraFreebiesOfferDate", simpleDateFormat.format(new Date()));
    }

    /**
     * Suspends the offer for 7 calendar days from now, local time.
     */
    public void suspendExtraFreebiesOffer() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 7);
        getSecurePreferences().putLong("extraFreebiesSuspendUntil", calendar.getTimeInMillis());
    }

    public Integer getExtraFreebiesOfferRejection() {
        return getSecurePreferences().getInt("extraFreebiesRejectCount", 0);
    }

    /**
     * The counter is never reset here. The 3rd rejection starts a 7-day suspension, and every
     * later rejection restarts it from that moment.
     */
    public void addExtraFreebiesOfferRejection() {
        Integer todayCount = getExtraFreebiesOfferRejection();
        todayCount += 1;

        getSecurePreferences().putInt("extraFreebiesRejectCount", todayCount);

        if (todayCount >= 3) {
            suspendExtraFreebiesOffer();
        }
    }

    /**
     * A stored 0 means never fetched and is returned as null, which makes updateHelpTopicsIfNeeded
     * fetch.
     */
    public Long getHelpTimestamp() {
        Long helpTimestamp = getSecurePreferences().getLong("helpTimestamp", 0);
        if (helpTimestamp == 0) {
            helpTimestamp = null;
        }
        return helpTimestamp;
    }

    public void setHelpTimestamp(Long helpTimestamp) {
        getSecurePreferences().putLong("helpTimestamp", helpTimestamp);
    }

    public Long getAuthTimestamp() {
        return getSecurePreferences().getLong("authTimestamp", 0);
    }

    public void setAuthTimestamp(Long authTimestamp) {
        getSecurePreferences().putLong("authTimestamp", authTimestamp);
    }

    /**
     * Fetches help topics only while no help timestamp is stored.
     */
    public void updateHelpTopicsIfNeeded() {
        if (getHelpTimestamp() == null)
            getAPIClientServiceHelperRemote().fetchHelpTopics();
    }

    /**
     * Returns "" when no language has been stored.
     */
    public String getActiveLanguage() {
        return getSharedPreferences().getString("activeLanguage", "");
    }

    /**
     * Only Greek changes: "el" becomes "gr". Every other code passes through unchanged.
     */
    public String getActiveLanguageTranslated() {
        String activeLanguage = getActiveLanguage();
        if ("el".equals(activeLanguage)) {
            activeLanguage = "gr";
        }
        return activeLanguage;
    }

    /**
     * apply writes asynchronously, but the in-memory preferences update at once, so the wrapper is
     * rebuilt right away and follows the new language.
     */
    public void setActiveLanguage(String activeLanguage) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("activeLanguage", activeLanguage);
        editor.apply();

        KaaveFaliApplication.contextWrapper = CustomLanguage.init(new ContextWrapper(getAppContext()), "activeLanguage");
    }

    /**
     * Needs the "falcibaci" filter, a tr, ar or en language, KitKat or later and the easter-eggs
     * flag. Then the system display must be narrow enough.
     */
    public boolean isFaceFiltersEnabled() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        boolean isLanguageOK = activeLanguage.equalsIgnoreCase("tr") ||
                activeLanguage.equalsIgnoreCase("ar") ||
                activeLanguage.equalsIgnoreCase("en");

        if (getFaceFilters().containsKey("falcibaci") &&
                isLanguageOK &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                getResources().getBoolean(R.bool.easter_eggs)) {

            // Uses system display metrics, which follow the current orientation. Example: 1080
            // wide by 1920 high gives 0.5625, which passes; 1200 by 1920 gives 0.625, which fails.
            // Landscape always fails.
            int height = Resources.getSystem().getDisplayMetrics().heightPixels;
            int width = Resources.getSystem().getDisplayMetrics().widthPixels;
            double widthToHeight = 1.0 * width / height;

            return widthToHeight < 0.6153846153846154;
        }

        return false;
    }

    /**
     * Accepts six raw language codes, including "el" in its untranslated form.
     */
    public boolean isVirtualCupEnabled() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        return activeLanguage.equalsIgnoreCase("tr") ||
                activeLanguage.equalsIgnoreCase("ar") ||
                activeLanguage.equalsIgnoreCase("es") ||
                activeLanguage.equalsIgnoreCase("it") ||
                activeLanguage.equalsIgnoreCase("el") ||
                activeLanguage.equalsIgnoreCase("en");
    }

    public boolean isWebLoginEnabled() {

        String activeLanguage = getSharedPreferences().getString("activeLanguage", "");

        return activeLanguage.equalsIgnoreCase("tr") ||
                activeLanguage.equalsIgnoreCase("ar") ||
                activeLanguage.equalsIgnoreCase("en");
    }

    /**
     * True only when the stored version string equals this version, ignoring case. A newer
     * tutorial version therefore shows again.
     */
    public boolean isTutorialDisplayed(Tutorial.TutorialVersion version) {
        String storedVersion = getSecurePreferences().getString("tutorialVersion", null);
        return version.toString().equalsIgnoreCase(storedVersion);
    }

    public void setTutorialDisplayed(Tutorial.TutorialVersion version) {
        getSecurePreferences().putString("tutorialVersion", version.toString());
    }

    /**
     * Uses the music stream's current volume for both channels and stops any earlier theme stream
     * first. themePlayed then blocks replays until the process restarts.
     */
    public void playTheme() {
        if (!themePlayed) {
            float audioVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mSoundPool.stop(themeStreamId);
            Integer soundId = mSoundPoolMap.get(SOUND_FX_THEME);
            if (soundId != null) {
                themeStreamId = mSoundPool.play(soundId, audioVolume, audioVolume, 1, 0, 1f);
            }

            themePlayed = true;
        }
    }

    /**
     * Starts a new one-shot timer. If stopActivityTransitionTimer is not called within 2000 ms,
     * the task marks the app as backgrounded and may post a chat warning.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                wasInBackground = true;

                // Only the first active chat is checked. A chat-mode request takes priority over
                // the chat's own submission.
                ReadingChat chat = ReadingChat.getFirstActiveChat();

                if (chat != null) {
                    Submission submission = chat.getSubmission();
                    ReadingRequest request = chat.getReadingRequest();
                    if (request != null && request.getReadingMode() == ReadingMode.CHAT) {
                        // The warning is posted only when the submission's language matches the
                        // active one, compared without case.
                        if (getActiveLanguage().equalsIgnoreCase(request.getSubmission().getLanguage()))
                            FCMJobService.setActiveChatReadingWarningNotification(request.getSubmission().getId(), request.getRequestedTeller());
                    } else if (submission != null && submission.getReadingMode() == ReadingMode.CHAT) {
                        // For a follow-up submission, the parent's id is used, so the warning
                        // points at the original reading.
                        if (getActiveLanguage().equalsIgnoreCase(submission.getLanguage()))
                            FCMJobService.setActiveChatReadingWarningNotification(submission.getParent() != null ? submission.getParent().getId() : submission.getId(), submission.getRequestedTeller());
                    }
                }
            }
        };

        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask,
                2000);
    }

    /**
     * Cancels both the pending task and the timer's thread, and clears the background flag whether
     * or not a timer was running.
     */
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();
        }

        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }

        this.wasInBackground = false;
    }

    /**
     * Refreshes the session only for a logged-in user. An unrecognized provider string does
     * nothing. The Apple helper needs no activity.
     */
    public void verifyAuthenticatedUser(Activity activity) {
        if (getUserProfile().isLoggedIn()) {
            switch (getUserProfile().getProfileAuthProvider()) {
                case "FACEBOOK":
                    getFacebookHelper().extendIfNeeded(activity);
                    break;
                case "GOOGLE":
                    getGoogleHelper().extendIfNeeded(activity);
                    break;
                case "HUAWEI":
                    getHuaweiHelper().extendIfNeeded(activity);
                    break;
                case "APPLE":
                    getAppleHelper().extendIfNeeded();
                    break;
            }
        }
    }

    /**
     * Returns the provider helper's result, or false when no one is logged in or the provider is
     * unrecognized.
     */
    public boolean logoutUser() {
        if (getUserProfile().isLoggedIn()) {
            switch (getUserProfile().getProfileAuthProvider()) {
                case "FACEBOOK":
                    return getFacebookHelper().logout(context);
                case "GOOGLE":
                    return getGoogleHelper().logout(context);
                case "HUAWEI":
                    return getHuaweiHelper().logout(context);
                case "APPLE":
                    return getAppleHelper().logout(context);
            }
        }

        return false;
    }

    /**
     * Each report starts only while its flag is false. A failed task leaves the flag unset, so a
     * later call tries again.
     */
    public void runAfterCare() {
        ((KaaveFaliApplication) KaaveFaliApplication.getAppContext()).updateHelpTopicsIfNeeded();

        if (!reportedAdId)
            new FetchAdvertisingId().execute();

        if (!reportedMacAddress)
            new FetchMACAddress().execute();

        if (!reportedDeletedSubmissions)
            new ReportDeletedSubmissions().execute();
    }

    /**
     * Copies five keys from the oldest store. Each copy has its own try, so one failing key does
     * not stop the rest. The old "true"/"false" string becomes a real boolean.
     */
    private void migratePreferences() {

        try {
            String installationId = getOldSecurePreferences().getString("installationId");
            getSecurePreferences().putString("installationId", installationId);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String userPickedLanguage = getOldSecurePreferences().getString("userPickedLanguage");
            getSecurePreferences().putBoolean("userPickedLanguage", userPickedLanguage != null && userPickedLanguage.equals("true"));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String macAddress = getOldSecurePreferences().getString("macAddress");
            getSecurePreferences().putString("macAddress", macAddress);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String gaid = getOldSecurePreferences().getString("gaid");
            getSecurePreferences().putString("gaid", gaid);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String tutorialVersion = getOldSecurePreferences().getString("tutorialVersion");
            getSecurePreferences().putString("tutorialVersion", tutorialVersion);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Same five-key copy from the previous encrypted store, again one try per key. A missing key
     * is written as null, or false for the language flag.
     */
    private void migrateSecurePreferences() {

        try {
            String installationId = getMoreSecurePreferences().getString("installationId", null);
            getSecurePreferences().putString("installationId", installationId);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String userPickedLanguage = getMoreSecurePreferences().getString("userPickedLanguage", null);
            getSecurePreferences().putBoolean("userPickedLanguage", userPickedLanguage != null && userPickedLanguage.equals("true"));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String macAddress = getMoreSecurePreferences().getString("macAddress", null);
            getSecurePreferences().putString("macAddress", macAddress);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String gaid = getMoreSecurePreferences().getString("gaid", null);
            getSecurePreferences().putString("gaid", gaid);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }

        try {
            String tutorialVersion = getMoreSecurePreferences().getString("tutorialVersion", null);
            getSecurePreferences().putString("tutorialVersion", tutorialVersion);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Returns the first coin product whose type and tier names match, ignoring case, or null.
     */
    public APICoinDetails getCoinProduct(APICoinDetails.CoinType type, APICoinDetails.CoinTier tier) {
        for (APICoinDetails coinDetails : getCoinProducts())
            if (type.name().equalsIgnoreCase(coinDetails.getType()) &&
                    tier.name().equalsIgnoreCase(coinDetails.getTier())) {
                return coinDetails;
            }
        return null;
    }

    /**
     * Each determineType below matches constant names without case and returns null for unknown or
     * null strings, so callers must handle null.
     */
    public enum TellerStatus {
        AVAILABLE, BUSY, UNAVAILABLE;

        public static TellerStatus determineType(String tStr) {
            for (TellerStatus iterator : TellerStatus.values()) {
                if (iterator.name().equalsIgnoreCase(tStr))
                    return iterator;
            }
            return null;
        }
    }

    public enum ReadingMode {
        TEXT, VOCAL, CHAT;

        public static ReadingMode determineType(String rStr) {
            for (ReadingMode iterator : ReadingMode.values()) {
                if (iterator.name().equalsIgnoreCase(rStr))
                    return iterator;
            }
            return null;
        }
    }

    public enum ReadingExtra {
        BASE, EXP;

        public static ReadingExtra determineType(String rStr) {
            for (ReadingExtra iterator : ReadingExtra.values()) {
                if (iterator.name().equalsIgnoreCase(rStr))
                    return iterator;
            }
            return null;
        }
    }

    /**
     * Set from the "virtual_cup_retrieval" remote key. Any value other than AUTO or BASIC maps to
     * MANUAL.
     */
    public enum VirtualCupRetrieval {
        MANUAL, AUTO, BASIC
    }

    public enum PaymentType {
        IAP, CREDITS, FREEBIES, COIN, CARD
    }

    public enum IapOnlyType {
        OFF, FLEX, STRICT;

        public static IapOnlyType determineType(String tStr) {
            for (IapOnlyType iterator : IapOnlyType.values()) {
                if (iterator.name().equalsIgnoreCase(tStr)) {
                    return iterator;
                }
            }
            return null;
        }
    }

    /**
     * Chosen once in onCreate. NONE means neither GMS nor HMS was detected.
     */
    public enum PlayServiceType {
        HMS, GMS, NONE
    }

    /**
     * getRaffleType falls back to FREE and setRaffleType falls back to CREDITS.
     */
    public enum RaffleType {
        FREE, VIDEO, CREDITS
    }

    /**
     * Each prize carries a short code that getCode returns. The codes are fixed per constant.
     */
    public enum RafflePrize {
        CREDITS_TIER1("c1"),
        CREDITS_TIER2("c2"),
        READING_CUP("Rc"),
        READING_TEXT_JS("tJ"),
        READING_TEXT_MA("tM"),
        READING_TEXT_IS("tI"),
        READING_VOCAL_ZA("tZ"),
        READING_CHAT_MA("cM"),
        READING_CHAT_JS("cJ"),
        READING_CHAT_IS("cI"),
        REMOVE_ADS("Ra"),
        SUBSCRIPTION_GOLD("Sg"),
        COFFEE_CUP_REGULAR("Cr"),
        CREDITS_TIER0("c0"),
        DISCOUNT_TEXT_JS("d1"),
        DISCOUNT_TEXT_MA("d2"),
        DISCOUNT_TEXT_IS("d3"),
        DISCOUNT_CHAT_MA("d4"),
        DISCOUNT_CHAT_JS("d5"),
        DISCOUNT_CHAT_IS("d6");

        private String code;

        RafflePrize(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Runs on a background thread. It re-sends a delete call for every locally stored submission
     * that has a deletion date, and marks the report done only if the loop finishes.
     */
    static class ReportDeletedSubmissions extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                QueryBuilder<Submission, Long> queryBuilder = app.getDatabaseHelper().getSubmissionDataDao().queryBuilder();
                // Only rows with a non-null deletionDate are picked, which are those marked
                // deleted locally.
                queryBuilder.where().isNotNull("deletionDate");

                List<Submission> submissions = queryBuilder.query();
                for (Submission submission : submissions) {
                    app.getAPIClientServiceHelper().deleteSubmission(submission, context);
                }

                app.reportedDeletedSubmissions = true;
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
            return null;
        }
    }

    /**
     * Reads the Wi-Fi MAC address and sends it only when it differs from the stored value. Any
     * exception, including a missing Wi-Fi service, leaves the flag false for a retry.
     */
    static class FetchMACAddress extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
                String macAddress = wifiManager.getConnectionInfo().getMacAddress();

                if (macAddress != null && !macAddress.equals(app.getMACAddress())) {
                    app.getAPIClientServiceHelperRemote().storeMACAddress(macAddress);
                }

                app.reportedMacAddress = true;
            } catch (Exception e) {
                LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
            return null;
        }
    }

    /**
     * Must run off the main thread, because fetching the advertising id info blocks. A null id is
     * skipped, but the task still counts as reported.
     */
    static class FetchAdvertisingId extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(app);
                String advertisingId = adInfo.getId();

                if (advertisingId != null) {
                    if (BuildConfig.DEBUG)
                        LogUtils.LOGD(TAG, advertisingId);

                    app.getAPIClientServiceHelperRemote().storeAdId(advertisingId);
                }

                app.reportedAdId = true;
            } catch (Exception e) {
                if (BuildConfig.DEBUG)
                    LogUtils.LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
            return null;
        }
    }

    /**
     * Runs one chunk at a time. The callback clears the busy flag and starts the next chunk before
     * handling its own result, so a failed chunk does not stop the rest.
     */
    private void queryWaitingIAPItems() {

        if (storeProductsChecksList.isEmpty())
            return;

        // Takes the most recently pushed chunk. Chunks built by checkProducts never come out
        // empty.
        List<String> queryList = storeProductsChecksList.pop();

        if (queryList.isEmpty())
            return;

        checkingProducts = true;
        try {
            // The async query includes details for the listed ids. Results come back through the
            // lambda, which then updates the cached catalogs.
            mHelper.queryInventoryAsync(true, queryList, (result, inv) -> {

                checkingProducts = false;

                queryWaitingIAPItems();

                if (result.isFailure()) {

                    if (BuildConfig.DEBUG)
                        LogUtils.LOGD(TAG, "Inventory query failed: " + result.getMessage());

                    KaaveCrash.getInstance().log(new Exception("Inventory query failed: " + result.getMessage()));

                    return;
                }

                // Prices arrive in micros. Dividing by 1,000,000 turns 4,990,000 into 4.99. The
                // currency code and the formatted price text are stored alongside.
                for (APICreditPackDetails creditPackDetails : getCreditPacks()) {
                    if (inv.hasDetails(creditPackDetails.getProductId())) {
                        SkuDetails sd = inv.getSkuDetails(creditPackDetails.getProductId());
                        double v = sd.getPriceAmountMicros();
                        v /= 1000000.0;
                        creditPackDetails.setPriceDetails(v, sd.getPriceCurrencyCode(), sd.getPrice());
                        addStoreProduct(sd);
                    }
                }

                for (APICreditPackDetails creditPackDetails : getDiscountedCreditPacks()) {
                    if (inv.hasDetails(creditPackDetails.getProductId())) {
                        SkuDetails sd = inv.getSkuDetails(creditPackDetails.getProductId());
                        double v = sd.getPriceAmountMicros();
                        v /= 1000000.0;
                        creditPackDetails.setPriceDetails(v, sd.getPriceCurrencyCode(), sd.getPrice());
                        addStoreProduct(sd);
                    }
                }

                for (APICoinDetails coinDetails : getCoinProducts()) {
                    if (inv.hasDetails(coinDetails.getProductId())) {
                        SkuDetails sd = inv.getSkuDetails(coinDetails.getProductId());
                        double v = sd.getPriceAmountMicros();
                        v /= 1000000.0;
                        coinDetails.setPriceDetails(v, sd.getPriceCurrencyCode(), sd.getPrice());
                        addStoreProduct(sd);
                    }
                }

                for (APISubscriptionDetails subscriptionDetails : getSubscriptions()) {
                    if (inv.hasDetails(subscriptionDetails.getProductId())) {
                        SkuDetails sd = inv.getSkuDetails(subscriptionDetails.getProductId());
                        double v = sd.getPriceAmountMicros();
                        v /= 1000000.0;
                        subscriptionDetails.setPriceDetails(v, sd.getPriceCurrencyCode(), sd.getPrice());
                        addStoreProduct(sd);
                    }
                }

                for (APISubscriptionDetails subscriptionDetails : getDiscountedSubscriptions()) {
                    if (inv.hasDetails(subscriptionDetails.getProductId())) {
                        SkuDetails sd = inv.getSkuDetails(subscriptionDetails.getProductId());
                        double v = sd.getPriceAmountMicros();
                        v /= 1000000.0;
                        subscriptionDetails.setPriceDetails(v, sd.getPriceCurrencyCode(), sd.getPrice());
                        addStoreProduct(sd);
                    }
                }

                // Plain in-app ids have no catalog object to update. Their details are only added
                // to the store product set.
                for (String inappProduct : getInAppProductIds()) {
                    SkuDetails sd = inv.getSkuDetails(inappProduct);
                    if (sd != null) {
                        addStoreProduct(sd);
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
            KaaveCrash.getInstance().log(e);
            checkingProducts = false;
        }
    }

    /**
     * Adds to the process-wide set that getIAPFormattedPrices reads.
     */
    public void addStoreProduct(SkuDetails sd) {
        storeProducts.add(sd);
    }

    /**
     * Maps each SKU to its formatted price. When two details share a SKU, whichever comes later in
     * the set's iteration wins.
     */
    public Map<String, String> getIAPFormattedPrices() {

        Map<String, String> formattedProducts = new HashMap<>();

        if (storeProducts != null)
            for (SkuDetails skuDetails : storeProducts) {
                formattedProducts.put(skuDetails.getSku(), skuDetails.getPrice());
            }

        return formattedProducts;
    }

    /**
     * Shared busy flag. It is set before queries start and cleared in the query callback, so
     * checkProducts skips while a query is running.
     */
    private static boolean checkingProducts = false;

    /**
     * Created while the application is built, so its posts run on the main thread.
     */
    private Handler mProductsCheckHandler = new Handler();
    /**
     * 10 * 1000 ms, so the checker repeats every 10 seconds.
     */
    private int mProductsCheckInterval = 10 * 1000;
    /**
     * Periodically re-checks store prices, or re-fetches packs when none are known.
     */
    Runnable mProductsChecker = new Runnable() {
        @Override
        public void run() {

            // Reads the field directly. Packs cached only as JSON count once a getter has loaded
            // them, and checkProducts does that through getCreditPacks.
            boolean getPacks = false;

            if (creditPacks != null && !creditPacks.isEmpty()) {
                for (APICreditPackDetails creditPackDetails : creditPacks) {
                    String formattedPrice = creditPackDetails.getFormattedPrice();
                    // A single pack without a formatted price triggers a full recheck. The break
                    // stops further scanning.
                    if (formattedPrice == null) {
                        checkProducts();
                        break;
                    }
                }
            } else {
                if (BuildConfig.DEBUG)
                    LogUtils.LOGD(TAG, "Trying to retrieve packs because of null ones!");

                getPacks = true;
            }

            // With no packs known, they are fetched from the backend instead of querying billing.
            if (getPacks)
                getAPIClientServiceHelper().getPacks(KaaveFaliApplication.this);

            // Reschedules itself, so the loop runs for the life of the process once billing setup
            // has succeeded.
            mProductsCheckHandler.postDelayed(mProductsChecker, mProductsCheckInterval);
        }
    };

    /**
     * Gathers every product id from all cached catalogs and the plain in-app list, splits them
     * into chunks and starts the query chain. It returns at once while a query is already in
     * progress.
     */
    private void checkProducts() {

        if (checkingProducts)
            return;

        List<String> queryList = new LinkedList<>();

        for (APICreditPackDetails creditPackDetails : getCreditPacks()) {
            queryList.add(creditPackDetails.getProductId());
        }

        for (APICreditPackDetails creditPackDetails : getDiscountedCreditPacks()) {
            queryList.add(creditPackDetails.getProductId());
        }

        for (APICoinDetails coinDetails : getCoinProducts()) {
            queryList.add(coinDetails.getProductId());
        }

        for (APISubscriptionDetails subscriptionDetails : getSubscriptions()) {
            queryList.add(subscriptionDetails.getProductId());
        }

        for (APISubscriptionDetails subscriptionDetails : getDiscountedSubscriptions()) {
            queryList.add(subscriptionDetails.getProductId());
        }

        queryList.addAll(getInAppProductIds());

        // Nothing to query leaves the busy flag unset.
        if (queryList.isEmpty())
            return;

        checkingProducts = true;
        while (queryList.size() > 0) {
            // Chunks hold at most 19 ids. 45 ids give chunks of 19, 19 and 7. removeAll also drops
            // later duplicates of an id already taken, so each id is queried once.
            List<String> chunk = new ArrayList<>(queryList.subList(0, Math.min(19, queryList.size())));
            queryList.removeAll(chunk);
            storeProductsChecksList.push(chunk);
        }

        // Only the first chunk starts here. Each callback starts the next until the deque is
        // empty.
        queryWaitingIAPItems();
    }

    /**
     * Custom readings are offered while a teller that is not automatic reads coffee in the active
     * language.
     */
    public boolean isCustomReadingsEnabled() {
        for (AppTeller teller : AppTeller.values()) {
            for (ReadingMode mode : ReadingMode.values()) {
                // Boolean.FALSE.equals treats a null auto-teller answer as not manual, so such a
                // teller does not count.
                if (Boolean.FALSE.equals(teller.isAutoTeller(EntertainmentType.COFFEE, mode))
                        && teller.isReadingsEnabled(EntertainmentType.COFFEE, mode)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vocal readings are offered while a teller reads coffee vocally in the active language.
     */
    public boolean isNewVocalReadingsEnabled() {
        for (AppTeller teller : AppTeller.values()) {
            if (isVocalTeller(teller)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null-safe: a null teller is not vocal.
     */
    public boolean isVocalTeller(AppTeller teller) {
        return teller != null && teller.isReadingsEnabled(EntertainmentType.COFFEE, ReadingMode.VOCAL);
    }

    /**
     * Identity check against one constant. Any other teller, or null, returns false.
     */
    public boolean isLorenzoTeller(AppTeller teller) {
        return teller == AppTeller.LORENZO;
    }

    /**
     * The automatic tellers reading coffee in the active language, by code, with their price in
     * credits as the teller list last fetched gives it ("12c"), or "" while it is not known.
     */
    public Map<String, String> getAutoTellers() {
        Map<String, String> autoTellers = new LinkedHashMap<>();
        for (AppTeller teller : AppTeller.values()) {
            for (ReadingMode mode : ReadingMode.values()) {
                // The break after the first matching mode keeps one entry per teller, in enum
                // order thanks to the LinkedHashMap.
                if (Boolean.TRUE.equals(teller.isAutoTeller(EntertainmentType.COFFEE, mode))
                        && teller.isReadingsEnabled(EntertainmentType.COFFEE, mode)) {
                    AppTellerRemoteConfig config = SubmissionWizardStorage.getInstance().getAvailableTellerConfig(teller, mode, ReadingExtra.BASE);
                    autoTellers.put(teller.getCode(), config != null && config.getCost() != null ? config.getCost() + "c" : "");
                    break;
                }
            }
        }
        return autoTellers;
    }

    /**
     * The credits a custom (text) reading by Isabel costs, as the teller list last fetched gives
     * it, or null while it is not known.
     */
    public Integer getCustomReadingCost() {
        AppTellerRemoteConfig config = SubmissionWizardStorage.getInstance().getAvailableTellerConfig(AppTeller.ISABEL, ReadingMode.TEXT, ReadingExtra.BASE);
        return config != null ? config.getCost() : null;
    }

    /**
     * Both ad flags default to false when the key was never written. Nothing in this class writes
     * them.
     */
    public boolean getTorrerioEnabled() {
        return getSecurePreferences().getBoolean("torrerioEnabled", false);
    }

    public boolean getCriteoEnabled() {
        return getSecurePreferences().getBoolean("criteoEnabled", false);
    }

    /**
     * When the user was last asked to turn the data sharing service on, in milliseconds; 0 if never.
     */
    public long getTorrerioAskDate() {
        return getSecurePreferences().getLong("torrerioAskDate", 0L);
    }

    /**
     * Stamps the current time in milliseconds, which getTorrerioAskDate returns afterwards.
     */
    public void setTorrerioAskDate() {
        getSecurePreferences().putLong("torrerioAskDate", System.currentTimeMillis());
    }

    /**
     * The teller's name in the active language, or the code itself for an unknown teller.
     */
    public String getTranslatedTellerName(String teller) {
        AppTeller appTeller = AppTeller.determineType(teller);
        return appTeller != null ? appTeller.getTellerName() : teller;
    }

    /**
     * The ad networks the backend enables, with their weights. The backend of this version sends
     * none, so the older ad helpers that read it stay off.
     */
    public Map<KaaveFaliAPIClient.AdNetwork, Integer> getAdNetworks() {
        return new HashMap<>();
    }

    public enum AdFrequency {
        NONE, REGULAR, AGGRESSIVE
    }

    /**
     * How often an interstitial follows a submission (CheckIn). The backend of this version sends
     * no frequency, so it follows the ads switch: every second submission while ads are on.
     */
    public AdFrequency getAdFrequencyInterstitial() {
        // Follows only the stored ads switch, which defaults to true. A fresh install therefore
        // gets REGULAR.
        return getAdsEnabled() ? AdFrequency.REGULAR : AdFrequency.NONE;
    }

    private Tracker tracker;

    /**
     * The analytics tracker of the screens' views, made on first use.
     */
    public Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    /**
     * Sets up the support desk (Mobihelp) again, as the language changed. Its domain is where the
     * backend is reached (the build's api.url); the app id and secret are placeholders.
     */
    public void initMobiHelp() {
        // Trailing slashes are stripped: "x/api//" becomes "x/api".
        String domain = API_URLS[0].replaceAll("/+$", "");
        MobihelpConfig config = new MobihelpConfig(domain, "YOUR_MOBIHELP_APP_ID", "YOUR_MOBIHELP_APP_SECRET");
        Mobihelp.init(this, config);
    }

    /**
     * The Facebook freebie requests and transfers the user has received, as the backend's freebie
     * calls last answered them; empty until then.
     */
    private volatile List<KaaveFaliAPIClient.APIFreebieFacebookRequest> freebieRequests, freebieTransfers;

    /**
     * Never returns null. With nothing set, a new empty list comes back on each call and is not
     * stored.
     */
    public List<KaaveFaliAPIClient.APIFreebieFacebookRequest> getFreebieRequests() {
        return freebieRequests != null ? freebieRequests : new LinkedList<KaaveFaliAPIClient.APIFreebieFacebookRequest>();
    }

    public void setFreebieRequests(List<KaaveFaliAPIClient.APIFreebieFacebookRequest> freebieRequests) {
        this.freebieRequests = freebieRequests;
    }

    /**
     * Same rule as the requests: a fresh empty list when nothing has been set.
     */
    public List<KaaveFaliAPIClient.APIFreebieFacebookRequest> getFreebieTransfers() {
        return freebieTransfers != null ? freebieTransfers : new LinkedList<KaaveFaliAPIClient.APIFreebieFacebookRequest>();
    }

    public void setFreebieTransfers(List<KaaveFaliAPIClient.APIFreebieFacebookRequest> freebieTransfers) {
        this.freebieTransfers = freebieTransfers;
    }

}
