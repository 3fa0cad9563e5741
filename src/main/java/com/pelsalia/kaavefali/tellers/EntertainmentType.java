/*
 * Maps each entertainment type to user-facing texts and custom message length limits read from an
 * XML raw resource. loadConfig parses that resource into a static map shared by both constants,
 * keyed by each entry's type attribute, and it must run before any getter, or getters fall back to
 * null or 0 and log a missing-config exception. Each text getter fetches this constant's entry
 * through getConfig, turns the configured field name into an int id by reflection in
 * getResourceId, then either reads the string through the application context wrapper or fills
 * named placeholders with Phrase. A configured name with no matching field makes the getter throw
 * instead of returning null.
 */
package com.pelsalia.kaavefali.tellers;

import android.content.Context;
import android.util.Log;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.squareup.phrase.Phrase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public enum EntertainmentType {
    /**
     * Each constant's name must exactly match the type attribute of a typeConfig entry in the XML,
     * because the parser turns that attribute text into one of these values.
     */
    COFFEE, COUNSEL;

    private static final String TAG = EntertainmentType.class.getSimpleName();
    /**
     * Static cache filled only by loadConfig and read by getConfig. It lives as long as the class
     * and is never cleared, so a second load overwrites entries by type and keeps any type the new
     * file lacks.
     */
    private static final Map<EntertainmentType, EntertainmentTypeConfig> entertainmentTypeConfigMap = new HashMap<>();

    /**
     * Parses the config resource and stores one entry per type. Every failure is logged and
     * swallowed, including a malformed file or a null configList, which makes the for-each throw.
     * The caller cannot tell a failed load from a good one, except that getters afterwards return
     * null or 0.
     */
    public static void loadConfig(Context context) {
        // Without resources the raw file cannot be opened, so the method logs and returns, leaving
        // the map as it was.
        if (context.getResources() == null) {
            KaaveCrash.getInstance().log(new Exception("Could not find the resources of the current context to load entertainment type config."));
            Log.e(TAG, "Could not find the resources of the current context to load entertainment type config.");
            return;
        }

        // try-with-resources closes the raw stream whether parsing succeeds or throws, and a
        // failure while closing lands in the same catch.
        try (final InputStream configXmlInputStream = context.getResources().openRawResource(R.raw.entertainment_type_config)) {
            final Serializer serializer = new Persister();
            final EntertainmentTypeConfigMap entertainmentTypeConfigListXml = serializer.read(EntertainmentTypeConfigMap.class,
                    configXmlInputStream);

            // Entries are keyed by type, so a later entry for the same type replaces an earlier
            // one. For example, two COFFEE entries and one COUNSEL entry give a logged count of 2,
            // not 3.
            for (EntertainmentTypeConfig config : entertainmentTypeConfigListXml.getConfigList()) {
                entertainmentTypeConfigMap.put(config.getType(), config);
            }

            // The count is the map's total size, so after a reload it also includes entries kept
            // from earlier loads.
            KaaveCrash.getInstance().log("Read " + entertainmentTypeConfigMap.size() + " entertainment type configs from config xml file");
            Log.i(TAG, "Read " + entertainmentTypeConfigMap.size() + " entertainment type configs from config xml file");
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            Log.e(TAG, "Could not read the entertainment type config xml.", e);
        }
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getCustomMessageWarningBlankText() {
        // Pattern shared by the plain text getters: a missing entry or a null name returns null,
        // while a non-null name with no matching field makes getResourceId throw a
        // RuntimeException.
        EntertainmentTypeConfig config = getConfig();
        if (config != null && config.getCustomMessageWarningBlankId() != null) {
            // The configured value is a field name, not an id; getResourceId turns it into the int
            // id that getString needs.
            return KaaveFaliApplication.getAppContextWrapper().getString(getResourceId(config.getCustomMessageWarningBlankId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getCustomMessageWarningLengthText() {
        EntertainmentTypeConfig config = getConfig();
        if (config != null && config.getCustomMessageWarningLengthId() != null) {
            return KaaveFaliApplication.getAppContextWrapper().getString(getResourceId(config.getCustomMessageWarningLengthId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getCustomTagsWarningCountText() {
        EntertainmentTypeConfig config = getConfig();
        if (config != null && config.getCustomTagsWarningCountId() != null) {
            return KaaveFaliApplication.getAppContextWrapper().getString(getResourceId(config.getCustomTagsWarningCountId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingTosDurationText(String durationMinutes) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingTosDurationId() != null) {
            // Pattern shared by the templated getters: Phrase loads the string resource as a
            // pattern, the named key is filled, and format produces the text. Phrase rejects a key
            // that the pattern does not contain, so this resource must hold a {duration}
            // placeholder.
            Phrase phrase = Phrase.from(context, getResourceId(config.getReadingTosDurationId(), R.string.class));
            phrase.put("duration", durationMinutes);
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingTosBusyText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingTosBusyId() != null) {
            return context.getString(getResourceId(config.getReadingTosBusyId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingTosHoursText(String startTime, String endTime) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingTosHoursId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getReadingTosHoursId(), R.string.class));
            // Both keys must appear in the pattern. Phrase also refuses to format while any
            // placeholder in the pattern is still unset, so both values must be supplied.
            phrase.put("starttime", startTime);
            phrase.put("endtime", endTime);
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingTosCreditsText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingTosCreditsId() != null) {
            return context.getString(getResourceId(config.getReadingTosCreditsId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingChatAbortText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingChatAbortId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getReadingChatAbortId(), R.string.class));
            // appTeller must not be null, because its name is read while formatting; the resource
            // must contain a {teller} placeholder.
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingNegativeRatingText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingNegativeRatingId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getReadingNegativeRatingId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSubmissionDeletionUndoText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionDeletionUndoId() != null) {
            return context.getString(getResourceId(config.getSubmissionDeletionUndoId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSubmissionDeletionUnableText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionDeletionUnableId() != null) {
            return context.getString(getResourceId(config.getSubmissionDeletionUnableId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSharingReadingBodyText(String reading) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSharingReadingBodyId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSharingReadingBodyId(), R.string.class));
            // The argument is stored under the url key, so the resource's placeholder is {url},
            // whatever the parameter is called.
            phrase.put("url", reading);
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSharingReadingSubjectText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSharingReadingSubjectId() != null) {
            return context.getString(getResourceId(config.getSharingReadingSubjectId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSharingReadingIntentTitleText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSharingReadingIntentTitleId() != null) {
            return context.getString(getResourceId(config.getSharingReadingIntentTitleId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getSharingReadingIntentErrorText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSharingReadingIntentErrorId() != null) {
            return context.getString(getResourceId(config.getSharingReadingIntentErrorId(), R.string.class));
        }
        return null;
    }

    /**
     * Fills {credits} with the refund count as text. creditRefund must not be null on this path,
     * since toString is called on it. Like the documented getters, it returns null when the entry
     * or its name is missing.
     */
    public String getChatAbortedMessageText(Integer creditRefund) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatAbortedMessageId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getChatAbortedMessageId(), R.string.class));
            phrase.put("credits", creditRefund.toString());
            return phrase.format().toString();
        }
        return null;
    }

    public String getChatAbortFailedMessageText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatAbortFailedMessageId() != null) {
            return context.getString(getResourceId(config.getChatAbortFailedMessageId(), R.string.class));
        }
        return null;
    }

    /**
     * Returns null when the entry or name is missing; otherwise it fills {teller} with the
     * teller's name.
     */
    public String getChatReadingTellerUnavailableText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatReadingTellerUnavailableId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getChatReadingTellerUnavailableId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingModeSelectionTitleText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingModeSelectionTitleId() != null) {
            return context.getString(getResourceId(config.getReadingModeSelectionTitleId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getReadingModeSelectionMessageText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getReadingModeSelectionMessageId() != null) {
            return context.getString(getResourceId(config.getReadingModeSelectionMessageId(), R.string.class));
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getChatStartTooltipAutoText(AppTeller appTeller) {
        // When the config lacks this name, the method returns null without touching appTeller;
        // only the formatting path needs a non-null teller.
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatStartTooltipAutoId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getChatStartTooltipAutoId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Can return null if there is no config entry for the value.
     */
    public String getChatStartTooltipCustomText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatStartTooltipCustomId() != null) {
            return context.getString(getResourceId(config.getChatStartTooltipCustomId(), R.string.class));
        }
        return null;
    }

    public String getChatBlockedMessageText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getChatBlockedMessageId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getChatBlockedMessageId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    public String getSubmissionReadingNowText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingNowId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingNowId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    public String getSubmissionReadingNowChatText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingNowChatId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingNowChatId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    public String getSubmissionReadingDoneChatText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingDoneChatId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingDoneChatId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Fills {reply} with the caller's text exactly as given; nothing here shortens or escapes it.
     */
    public String getSubmissionReadingReplyRefundText(String shortReplyContent) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingReplyRefundId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingReplyRefundId(), R.string.class));
            phrase.put("reply", shortReplyContent);
            return phrase.format().toString();
        }
        return null;
    }

    public String getSubmissionReadingReplyText(String shortReplyContent) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingReplyId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingReplyId(), R.string.class));
            phrase.put("reply", shortReplyContent);
            return phrase.format().toString();
        }
        return null;
    }

    public String getSubmissionReadingFailedText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingFailedId() != null) {
            return context.getString(getResourceId(config.getSubmissionReadingFailedId(), R.string.class));
        }
        return null;
    }

    public String getSubmissionReadingFailedRefundText() {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingFailedRefundId() != null) {
            return context.getString(getResourceId(config.getSubmissionReadingFailedRefundId(), R.string.class));
        }
        return null;
    }

    /**
     * Same {teller} substitution as the other teller-based getters, applied to the busy-submission
     * string.
     */
    public String getSubmissionReadingBusyText(AppTeller appTeller) {
        EntertainmentTypeConfig config = getConfig();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        if (config != null && config.getSubmissionReadingBusyId() != null) {
            Phrase phrase = Phrase.from(context, getResourceId(config.getSubmissionReadingBusyId(), R.string.class));
            phrase.put("teller", appTeller.getTellerName());
            return phrase.format().toString();
        }
        return null;
    }

    /**
     * Unlike the text getters, the length getters never return null: a missing entry or a null
     * value yields 0.
     */
    public Integer getCustomMessageMinLength() {
        EntertainmentTypeConfig config = getConfig();
        if (config != null && config.getCustomMessageMinLength() != null) {
            return config.getCustomMessageMinLength();
        }
        return 0;
    }

    /**
     * A result of 0 can mean either no usable config or a configured maximum of 0, and callers
     * cannot tell these apart. For example, a type with no loaded entry returns 0 here and also 0
     * from getCustomMessageMinLength.
     */
    public Integer getCustomMessageMaxLength() {
        EntertainmentTypeConfig config = getConfig();
        if (config != null && config.getCustomMessageMaxLength() != null) {
            return config.getCustomMessageMaxLength();
        }
        return 0;
    }

    /**
     * Looks up this constant in the shared map and logs, without throwing, when there is no entry.
     * Every getter calls this, so each call on an unconfigured type logs one exception.
     */
    public EntertainmentTypeConfig getConfig() {
        if (entertainmentTypeConfigMap == null) {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            loadConfig(app);
        }

        EntertainmentTypeConfig config = null;
        if (entertainmentTypeConfigMap != null) {
            // HashMap.get returns null both before loadConfig has run and when the file had no
            // entry for this type.
            config = entertainmentTypeConfigMap.get(this);
            if (config == null) {
                KaaveCrash.getInstance().log(new Exception("Could not find entertainment type config for " + this));
            }
        } else {
            KaaveCrash.getInstance().log(new Exception("Entertainment type config map is empty: " + this));
        }
        return config;
    }

    /**
     * Resolves a field name to its int value by reflection on the given class. Any failure, such
     * as an unknown name or a field that is not an int, is rethrown unchecked with the name and
     * class in the message.
     */
    private int getResourceId(String name, Class<?> inClazz) {
        try {
            Field idField = inClazz.getDeclaredField(name);
            // Only a static int field can be read this way, since the argument passed to getInt is
            // a Field and not an instance of inClazz.
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: " + name + " / " + inClazz, e);
        }
    }
}
