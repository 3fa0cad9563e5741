/*
 * Holds the fixed set of fortune tellers and serves each one's localized texts, images and
 * language switches from the tellers XML raw resource. loadTellerConfig parses that resource with
 * Simple XML into an AppTellerLocalConfigMap and keys each AppTellerLocalConfig by the constant
 * whose name matches its username. getConfig reads that shared static map and starts the load
 * itself when the map is empty. Most per-mode lookups go through getMode, which picks the mode by
 * entertainment type and reading mode. The stored resource field name is then turned into an id by
 * reflection over R.string or R.drawable. Language checks compare the application's active
 * translated language with the mode's language lists.
 */
package com.pelsalia.kaavefali.tellers;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.squareup.phrase.Phrase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Constant names double as the usernames in the XML: determineType matches them ignoring case, and
 * getCode gives their lowercase form.
 */
public enum AppTeller {
    FALCIBACI,
    JASMINE,
    MELEKABLA,
    ISABEL,
    ZALIHA,
    LORENZO,
    GULUMSER,
    LALEZAR;;

    /**
     * Shared by all constants and filled only by loadTellerConfig. A config whose username matches
     * no constant is stored under the null key, and a later config for the same teller replaces
     * the earlier one.
     */
    private static final Map<AppTeller, AppTellerLocalConfig> tellerConfigMap = new HashMap<>();
    private static final String TAG = AppTeller.class.getSimpleName();

    /**
     * Adds the parsed configs to tellerConfigMap without clearing it first, so a repeated call
     * overwrites entries rather than rebuilding the map. Failures are logged and swallowed;
     * configs put before an exception stay in the map, and if none were put, the next getConfig
     * call tries to load again.
     */
    public static void loadTellerConfig(Context context) {
        // Without resources the raw file cannot be opened, so the method logs and leaves the map
        // untouched.
        if (context.getResources() == null) {
            KaaveCrash.getInstance().log(new Exception("Could not find the resources of the current context to load teller config."));
            Log.e(TAG, "Could not find the resources of the current context to load teller config.");
            return;
        }
        InputStream rawResource = null;
        try {
            Resources r = context.getResources();
            rawResource = r.openRawResource(R.raw.tellers);
            Serializer serializer = new Persister();
            // Persister binds the root tellers element to AppTellerLocalConfigMap; any mismatch
            // with the annotated classes throws and ends up in the catch below.
            AppTellerLocalConfigMap configMap = serializer.read(AppTellerLocalConfigMap.class, rawResource);
            for (AppTellerLocalConfig config : configMap.getConfigList()) {
                // determineType returns null for unknown usernames, and HashMap accepts that null
                // key, so such configs are kept but never returned by getConfig, which looks up by
                // constant.
                AppTeller type = determineType(config.getUsername());
                tellerConfigMap.put(type, config);
            }
            // The count is of distinct keys, so it is lower than the number of configs in the file
            // when usernames repeat or match no constant.
            KaaveCrash.getInstance().log("Read " + tellerConfigMap.size() + " teller configs from config xml file");
            Log.i(TAG, "Read " + tellerConfigMap.size() + " teller configs from config xml file");
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            Log.e(TAG, "Could not read the teller config xml.", e);
        } finally {
            // Closing in finally releases the stream on both the success and failure paths; an
            // error while closing is ignored.
            if (rawResource != null) {
                try {
                    rawResource.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Linear scan over all constants with a case-insensitive name match; for example "jasmine" or
     * "Jasmine" yields JASMINE, while null or an unknown name yields null.
     */
    public static AppTeller determineType(String username) {
        for (AppTeller tellerType : AppTeller.values()) {
            if (tellerType.name().equalsIgnoreCase(username)) {
                return tellerType;
            }
        }
        return null;
    }

    /**
     * Uses the teller-level nameId rather than a mode's. Returns null when no config was loaded
     * for this constant or it has no nameId, but throws through getStringResourceId when the name
     * is not an R.string field.
     */
    public String getTellerName() {
        AppTellerLocalConfig config = getConfig();
        if (config != null && config.getNameId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(config.getNameId()));
        } else {
            return null;
        }
    }

    /**
     * This and the following text getters share one pattern: find the mode for the given
     * entertainment type and reading mode, take one resource name from it, and resolve it to a
     * string. They return null when the mode or that field is missing.
     */
    public String getTellerName(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getNameId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getNameId()));
        } else {
            return null;
        }
    }

    public String getTellerDescription(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getDescriptionId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getDescriptionId()));
        } else {
            return null;
        }
    }

    /**
     * Unlike the other getters, this text is built with Phrase so that a {teller} placeholder in
     * the string is filled with the teller-level name from getTellerName. putOptional lets strings
     * without that placeholder format without error.
     */
    public String getConfirmReadingCancellationText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        Context appContext = KaaveFaliApplication.getAppContextWrapper();
        if (mode != null && mode.getConfirmReadingCancellationId() != null) {
            return Phrase.from(appContext, getStringResourceId(mode.getConfirmReadingCancellationId())).putOptional("teller", getTellerName()).format().toString();
        } else {
            return null;
        }
    }

    public String getCustomReadingDescriptionText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingDescriptionId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingDescriptionId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingOfferText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingOfferId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingOfferId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingOfferCustomOnlyText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingOfferCustomOnlyId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingOfferCustomOnlyId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingOfferWithCardText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingOfferWithCardId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingOfferWithCardId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingNowText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingNowId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingNowId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingNowOffHoursText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingNowOffHoursId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingNowOffHoursId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingSubscribeText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingSubscribeId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingSubscribeId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingRateText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingRateId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingRateId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingCommentText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingCommentId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingCommentId()));
        } else {
            return null;
        }
    }

    public String getCustomReadingInvalidText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomReadingInvalidId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getCustomReadingInvalidId()));
        } else {
            return null;
        }
    }

    public String getQuestionPayMessageText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getQuestionPayMessageId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getQuestionPayMessageId()));
        } else {
            return null;
        }
    }

    public String getReadingOfferLabelText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getReadingOfferLabelId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getReadingOfferLabelId()));
        } else {
            return null;
        }
    }

    public String getReadingOfferDescriptionText(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getReadingOfferDescriptionId() != null) {
            Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
            return appContextWrapper.getString(getStringResourceId(mode.getReadingOfferDescriptionId()));
        } else {
            return null;
        }
    }

    /**
     * The mode comes from getDefaultReadingMode, not from the caller, so the image follows the
     * first mode whose reading languages include the active language. The state's value is a field
     * name in R.drawable. When the mode, map or entry is missing, the method logs and returns 0 in
     * place of a resource id.
     */
    public int getImageId(EntertainmentType entertainmentType, AppTellerLocalConfig.TellerState tellerState) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, getDefaultReadingMode(entertainmentType));
        if (mode != null && mode.getImagesMap() != null) {
            String imageId = mode.getImagesMap().get(tellerState);
            if (imageId != null) {
                return getResourceId(imageId, R.drawable.class);
            }
        }
        KaaveCrash.getInstance().log(new Exception("Could not find app teller image id for " + getCode() + "/" + entertainmentType + "/" + tellerState));
        return 0;
    }

    /**
     * Same lookup as getImageId, with the parameters in the opposite order; animation names are
     * also resolved against R.drawable.
     */
    public int getAnimationId(AppTellerLocalConfig.TellerState tellerState, EntertainmentType entertainmentType) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, getDefaultReadingMode(entertainmentType));
        if (mode != null && mode.getAnimationsMap() != null) {
            String animationId = mode.getAnimationsMap().get(tellerState);
            if (animationId != null) {
                return getResourceId(animationId, R.drawable.class);
            }
        }
        KaaveCrash.getInstance().log(new Exception("Could not find app teller animation id for " + getCode() + "/" + entertainmentType + "/" + tellerState));
        return 0;
    }

    /**
     * True only when the active translated language appears, ignoring case, in the mode's
     * customWishLanguages; a missing mode or an absent list gives false.
     */
    public boolean isCustomWishesEnabled(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String language = appContext.getActiveLanguageTranslated();
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getCustomWishLanguages() != null) {
            for (String lang : mode.getCustomWishLanguages()) {
                if (language.equalsIgnoreCase(lang)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same matching as isCustomWishesEnabled, against the readingLanguages of the one given mode.
     */
    public boolean isReadingsEnabled(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String language = appContext.getActiveLanguageTranslated();
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        if (mode != null && mode.getReadingLanguages() != null) {
            for (String lang : mode.getReadingLanguages()) {
                if (language.equalsIgnoreCase(lang)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries every ReadingMode constant in declaration order and returns true at the first mode for
     * this entertainment type that lists the active language. A teller that offers a language in
     * only one reading mode therefore still counts as enabled.
     */
    public boolean isReadingsEnabled(EntertainmentType entertainmentType) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String language = appContext.getActiveLanguageTranslated();
        for (KaaveFaliApplication.ReadingMode mode : KaaveFaliApplication.ReadingMode.values()) {
            AppTellerLocalConfigMode localConfigMode = getMode(entertainmentType, mode);
            if (localConfigMode != null && localConfigMode.getReadingLanguages() != null) {
                for (String lang : localConfigMode.getReadingLanguages()) {
                    if (language.equalsIgnoreCase(lang)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the modes in XML order and returns the reading mode of the first one for this
     * entertainment type that lists the active language. With modes A (tr, en) then B (en) and
     * active language en, A's reading mode wins. Logs and returns null if no mode qualifies.
     */
    public KaaveFaliApplication.ReadingMode getDefaultReadingMode(EntertainmentType entertainmentType) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String language = appContext.getActiveLanguageTranslated();
        AppTellerLocalConfig config = getConfig();
        if (config != null) {
            for (AppTellerLocalConfigMode mode : config.getModeList()) {
                // These checks let the scan skip null mode entries and modes without a language
                // list instead of throwing.
                if (mode != null && mode.getReadingLanguages() != null && mode.getEntertainmentType() == entertainmentType) {
                    for (String lang : mode.getReadingLanguages()) {
                        if (language.equalsIgnoreCase(lang)) {
                            return mode.getReadingMode();
                        }
                    }
                }
            }
        }
        KaaveCrash.getInstance().log(new Exception("Could not find app teller default reading mode for " + getCode() + "/" + entertainmentType));
        return null;
    }

    /**
     * Returns the first mode in XML order that matches both values by identity, so if two modes
     * share the pair, the later one is never reached. A null readingMode matches only a mode whose
     * own reading mode is null.
     */
    public AppTellerLocalConfigMode getMode(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfig config = getConfig();
        if (config != null) {
            for (AppTellerLocalConfigMode mode : config.getModeList()) {
                if (mode.getEntertainmentType() == entertainmentType && mode.getReadingMode() == readingMode) {
                    return mode;
                }
            }
        }
        return null;
    }

    /**
     * Lazy entry point to the shared map: an empty map triggers loadTellerConfig with the
     * application context, so callers need not load first. A missing entry for this constant is
     * logged and returned as null, which each getter above treats as no data.
     */
    public AppTellerLocalConfig getConfig() {
        if (tellerConfigMap.isEmpty()) {
            KaaveCrash.getInstance().log("tellerConfigMap is empty, reloading...");
            loadTellerConfig((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
        }
        AppTellerLocalConfig config = tellerConfigMap.get(this);
        if (config == null) {
            KaaveCrash.getInstance().log(new Exception("Could not find app teller local config for " + getCode()));
        }
        return config;
    }

    /**
     * Boxed result so that null can signal a missing mode, distinct from false.
     */
    public Boolean isAutoTeller(EntertainmentType entertainmentType, KaaveFaliApplication.ReadingMode readingMode) {
        AppTellerLocalConfigMode mode = getMode(entertainmentType, readingMode);
        return mode != null ? mode.getAuto() : null;
    }

    public String getCode() {
        return name().toLowerCase(Locale.US);
    }

    /**
     * Throws the RuntimeException from getResourceId when the name is not an R.string field, so a
     * misspelled name in the XML surfaces as a crash rather than null.
     */
    public int getStringResourceId(String resourceName) {
        return getResourceId(resourceName, R.string.class);
    }

    // Looks up a generated resource id by its field name via reflection
    private int getResourceId(String resourceName, Class<?> resourceClass) {
        try {
            // getDeclaredField needs the exact field name, so resource names in the XML must match
            // R identifiers character for character.
            Field idField = resourceClass.getDeclaredField(resourceName);
            // R fields are static, so the object passed to getInt is ignored.
            return idField.getInt(idField);
        } catch (Exception e) {
            // Any lookup failure is rethrown unchecked, with the name and class in the message.
            throw new RuntimeException("No resource ID found for: "
                    + resourceName + " / " + resourceClass, e);
        }
    }
}
