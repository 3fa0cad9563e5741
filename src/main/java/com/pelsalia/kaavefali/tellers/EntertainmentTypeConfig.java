/*
 * Holds one entry of the XML config, bound by Simple XML: the type attribute picks the
 * EntertainmentType the entry belongs to, and two integer elements give custom message length
 * limits. Every other element holds the name of a string field, which EntertainmentType resolves
 * to a resource id by reflection. No setters or constructors are declared, so values come from the
 * deserializer writing the private fields, and they are read back through the getters. Simple
 * treats an @Element as required unless it is marked otherwise, so an entry missing any child
 * element fails the whole read, and loadConfig then stores nothing.
 */
package com.pelsalia.kaavefali.tellers;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Names the XML element this class is read from.
 */
@Root(name = "typeConfig")
public class EntertainmentTypeConfig {
    /**
     * Read from an attribute named type. Its text must equal an enum constant name exactly, as in
     * type="COFFEE", or parsing fails.
     */
    @Attribute
    private EntertainmentType type;

    /**
     * Boxed minimum and maximum custom message lengths; EntertainmentType returns 0 in place of a
     * null value.
     */
    @Element
    private Integer customMessageMinLength;
    @Element
    private Integer customMessageMaxLength;

    /**
     * From here on, each String holds the name of a string field, not the text shown to users. A
     * misspelled name is not caught at parse time; it fails only when a getter in
     * EntertainmentType resolves it.
     */
    @Element
    private String customMessageWarningBlankId;
    @Element
    private String customMessageWarningLengthId;
    @Element
    private String customTagsWarningCountId;
    @Element
    private String readingTosDurationId;
    @Element
    private String readingTosBusyId;
    @Element
    private String readingTosHoursId;
    @Element
    private String readingTosCreditsId;
    @Element
    private String readingChatAbortId;
    @Element
    private String readingNegativeRatingId;
    @Element
    private String submissionDeletionUndoId;
    @Element
    private String submissionDeletionUnableId;
    @Element
    private String sharingReadingBodyId;
    @Element
    private String sharingReadingSubjectId;
    @Element
    private String sharingReadingIntentTitleId;
    @Element
    private String sharingReadingIntentErrorId;

    /**
     * Names for chat abort and teller availability; EntertainmentType fills {credits} into the
     * aborted message and {teller} into the unavailable text.
     */
    @Element
    private String chatAbortedMessageId;
    @Element
    private String chatAbortFailedMessageId;
    @Element
    private String chatReadingTellerUnavailableId;

    /**
     * Names for reading mode selection, chat start tooltips and the blocked-chat message; the auto
     * tooltip and the blocked message are formatted with {teller}.
     */
    @Element
    private String readingModeSelectionTitleId;
    @Element
    private String readingModeSelectionMessageId;
    @Element
    private String chatStartTooltipAutoId;
    @Element
    private String chatStartTooltipCustomId;
    @Element
    private String chatBlockedMessageId;

    /**
     * Names for submission status texts; some are formatted with {teller} or {reply} in
     * EntertainmentType, and the others are read as plain strings.
     */
    @Element
    private String submissionReadingNowId;
    @Element
    private String submissionReadingBusyId;
    @Element
    private String submissionReadingNowChatId;
    @Element
    private String submissionReadingDoneChatId;
    @Element
    private String submissionReadingReplyRefundId;
    @Element
    private String submissionReadingFailedRefundId;
    @Element
    private String submissionReadingReplyId;
    @Element
    private String submissionReadingFailedId;

    /**
     * loadConfig uses this as the map key, so two entries with the same type overwrite each other.
     */
    public EntertainmentType getType() {
        return type;
    }

    public String getCustomMessageWarningBlankId() {
        return customMessageWarningBlankId;
    }

    public Integer getCustomMessageMinLength() {
        return customMessageMinLength;
    }

    public Integer getCustomMessageMaxLength() {
        return customMessageMaxLength;
    }

    public String getCustomMessageWarningLengthId() {
        return customMessageWarningLengthId;
    }

    public String getCustomTagsWarningCountId() {
        return customTagsWarningCountId;
    }

    public String getReadingTosDurationId() {
        return readingTosDurationId;
    }

    public String getReadingTosBusyId() {
        return readingTosBusyId;
    }

    public String getReadingTosHoursId() {
        return readingTosHoursId;
    }

    public String getReadingTosCreditsId() {
        return readingTosCreditsId;
    }

    public String getReadingChatAbortId() {
        return readingChatAbortId;
    }

    public String getReadingNegativeRatingId() {
        return readingNegativeRatingId;
    }

    public String getSubmissionDeletionUndoId() {
        return submissionDeletionUndoId;
    }

    public String getSubmissionDeletionUnableId() {
        return submissionDeletionUnableId;
    }

    public String getSharingReadingBodyId() {
        return sharingReadingBodyId;
    }

    public String getSharingReadingSubjectId() {
        return sharingReadingSubjectId;
    }

    public String getSharingReadingIntentTitleId() {
        return sharingReadingIntentTitleId;
    }

    public String getSharingReadingIntentErrorId() {
        return sharingReadingIntentErrorId;
    }

    public String getChatAbortedMessageId() {
        return chatAbortedMessageId;
    }

    public String getChatAbortFailedMessageId() {
        return chatAbortFailedMessageId;
    }

    public String getChatReadingTellerUnavailableId() {
        return chatReadingTellerUnavailableId;
    }

    public String getReadingModeSelectionTitleId() {
        return readingModeSelectionTitleId;
    }

    public String getReadingModeSelectionMessageId() {
        return readingModeSelectionMessageId;
    }

    public String getChatStartTooltipAutoId() {
        return chatStartTooltipAutoId;
    }

    public String getChatStartTooltipCustomId() {
        return chatStartTooltipCustomId;
    }

    public String getChatBlockedMessageId() {
        return chatBlockedMessageId;
    }

    public String getSubmissionReadingNowId() {
        return submissionReadingNowId;
    }

    public String getSubmissionReadingBusyId() {
        return submissionReadingBusyId;
    }

    public String getSubmissionReadingNowChatId() {
        return submissionReadingNowChatId;
    }

    public String getSubmissionReadingDoneChatId() {
        return submissionReadingDoneChatId;
    }

    public String getSubmissionReadingReplyRefundId() {
        return submissionReadingReplyRefundId;
    }

    public String getSubmissionReadingFailedRefundId() {
        return submissionReadingFailedRefundId;
    }

    public String getSubmissionReadingReplyId() {
        return submissionReadingReplyId;
    }

    public String getSubmissionReadingFailedId() {
        return submissionReadingFailedId;
    }
}
