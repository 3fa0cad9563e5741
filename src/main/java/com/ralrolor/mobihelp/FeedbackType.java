package com.ralrolor.mobihelp;

/**
 * What the feedback screen asks of the user besides the ticket itself.
 */
public enum FeedbackType {
    NAME_AND_EMAIL_REQUIRED,
    ANONYMOUS
}
