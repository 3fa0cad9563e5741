package com.ralrolor.mobihelp;

/**
 * Subject and description to start the feedback screen with.
 */
public class FeedbackRequest {
    private final String subject;
    private final String description;

    public FeedbackRequest(String subject, String description) {
        this.subject = subject;
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }
}
