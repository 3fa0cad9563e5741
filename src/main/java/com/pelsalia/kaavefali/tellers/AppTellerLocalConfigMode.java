/*
 * Binds one tellerMode element, which holds a teller's settings for one pair of entertainment type
 * and reading mode. The attributes pick the mode and its flags, and the String elements hold
 * R.string field names that AppTeller resolves by reflection. The language arrays decide where
 * readings and custom wishes are offered, and the two maps give R.drawable names per TellerState.
 * Fields are set by Simple XML during parsing and read through the getters.
 */
package com.pelsalia.kaavefali.tellers;

import com.pelsalia.kaavefali.KaaveFaliApplication;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementArray;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Persister skip elements and attributes that have no matching field instead
 * of failing the whole read.
 */
@Root(name = "tellerMode", strict = false)
public class AppTellerLocalConfigMode {
    /**
     * Enum attributes are parsed from the constant name. These four attributes are required by
     * default, so a mode missing any of them makes the read throw, and loadTellerConfig logs it.
     */
    @Attribute
    private EntertainmentType entertainmentType;
    @Attribute
    private KaaveFaliApplication.ReadingMode readingMode;
    @Attribute
    private Boolean auto;
    @Attribute
    private Boolean paid;

    /**
     * Required elements: nameId and descriptionId must be present in every mode, unlike the
     * optional texts below.
     */
    @Element
    private String nameId;
    @Element
    private String descriptionId;

    /**
     * Optional elements stay null when absent, and AppTeller's getters then return null instead of
     * resolving a resource.
     */
    @Element(required = false)
    private String confirmReadingCancellationId;

    @Element(required = false)
    private String customReadingOfferId;
    @Element(required = false)
    private String customReadingOfferCustomOnlyId;
    @Element(required = false)
    private String customReadingOfferWithCardId;

    @Element(required = false)
    private String customReadingDescriptionId;
    @Element(required = false)
    private String customReadingWaitingDescriptionId;
    @Element(required = false)
    private String customReadingFailedDescriptionId;
    @Element(required = false)
    private String customReadingReadingDescriptionId;
    @Element(required = false)
    private String customReadingReadingChatDescriptionId;
    @Element(required = false)
    private String customReadingReadyDescriptionId;
    @Element(required = false)
    private String customReadingReadyChatDescriptionId;

    @Element(required = false)
    private String questionPayMessageId;

    @Element(required = false)
    private String readingOfferLabelId;
    @Element(required = false)
    private String readingOfferDescriptionId;

    /**
     * Language codes are compared case-insensitively with the active translated language.
     * readingLanguages is required, while customWishLanguages may be absent and then matches no
     * language.
     */
    @ElementArray(required = false)
    private String[] customWishLanguages;
    @ElementArray
    private String[] readingLanguages;

    @Element(required = false)
    private String customReadingNowId;
    @Element(required = false)
    private String customReadingNowOffHoursId;
    @Element(required = false)
    private String customReadingSubscribeId;
    @Element(required = false)
    private String customReadingRateId;
    @Element(required = false)
    private String customReadingCommentId;
    @Element(required = false)
    private String customReadingInvalidId;

    /**
     * Each inline entry is a stateImage element whose key attribute is a TellerState constant name
     * and whose text is a drawable field name, for example key WAITING mapped to the image shown
     * in that state.
     */
    @ElementMap(entry = "stateImage", key = "key", attribute = true, inline = true)
    private Map<AppTellerLocalConfig.TellerState, String> imagesMap = new HashMap<>();
    /**
     * Same entry layout as imagesMap, under stateAnimation; AppTeller.getAnimationId also resolves
     * these names in R.drawable.
     */
    @ElementMap(entry = "stateAnimation", key = "key", attribute = true, inline = true)
    private Map<AppTellerLocalConfig.TellerState, String> animationsMap = new HashMap<>();


    public EntertainmentType getEntertainmentType() {
        return entertainmentType;
    }

    public KaaveFaliApplication.ReadingMode getReadingMode() {
        return readingMode;
    }

    public Boolean getAuto() {
        return auto;
    }

    public String getNameId() {
        return nameId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public String getConfirmReadingCancellationId() {
        return confirmReadingCancellationId;
    }

    public String getCustomReadingOfferWithCardId() {
        return customReadingOfferWithCardId;
    }

    public String getCustomReadingOfferCustomOnlyId() {
        return customReadingOfferCustomOnlyId;
    }

    public String getCustomReadingOfferId() {
        return customReadingOfferId;
    }

    public String getCustomReadingDescriptionId() {
        return customReadingDescriptionId;
    }

    public String[] getReadingLanguages() {
        return readingLanguages;
    }

    public String[] getCustomWishLanguages() {
        return customWishLanguages;
    }

    public String getCustomReadingNowId() {
        return customReadingNowId;
    }

    public String getCustomReadingNowOffHoursId() {
        return customReadingNowOffHoursId;
    }

    public String getCustomReadingSubscribeId() {
        return customReadingSubscribeId;
    }

    public String getCustomReadingRateId() {
        return customReadingRateId;
    }

    public String getCustomReadingCommentId() {
        return customReadingCommentId;
    }

    public String getCustomReadingInvalidId() {
        return customReadingInvalidId;
    }

    public Map<AppTellerLocalConfig.TellerState, String> getImagesMap() {
        return imagesMap;
    }

    public Map<AppTellerLocalConfig.TellerState, String> getAnimationsMap() {
        return animationsMap;
    }

    public String getCustomReadingWaitingDescriptionId() {
        return customReadingWaitingDescriptionId;
    }

    public String getCustomReadingFailedDescriptionId() {
        return customReadingFailedDescriptionId;
    }

    public String getCustomReadingReadingDescriptionId() {
        return customReadingReadingDescriptionId;
    }

    public String getCustomReadingReadingChatDescriptionId() {
        return customReadingReadingChatDescriptionId;
    }

    public String getCustomReadingReadyDescriptionId() {
        return customReadingReadyDescriptionId;
    }

    public String getCustomReadingReadyChatDescriptionId() {
        return customReadingReadyChatDescriptionId;
    }

    public String getQuestionPayMessageId() {
        return questionPayMessageId;
    }

    public String getReadingOfferLabelId() {
        return readingOfferLabelId;
    }

    public String getReadingOfferDescriptionId() {
        return readingOfferDescriptionId;
    }
}
