package com.ralrolor.mobihelp;

/**
 * <code>MobihelpConfig</code> contains the basic configuration options for the Mobihelp Android SDK.
 */
public class MobihelpConfig {

    private String domain;

    private String appId;

    private String appSecret;

    private String appStoreReviewUrl;

    private boolean autoReplyEnabled = false;

    private FeedbackType feedbackType;

    private boolean prefetchSolutions = true;

    private int launchCountForReviewPrompt = -1;

    private boolean enhancedPrivacyModeEnabled = false;

    /**
     * With this constructor, domain, app id and secret stay null, and Mobihelp.init() rejects the
     * config until they are set.
     */
    public MobihelpConfig() {
        setDefaults();
    }

    /**
     * Parameterized constructor
     *
     * @param domain    Valid Mobihelp domain
     * @param appId     App id
     * @param appSecret App secret key
     */
    public MobihelpConfig(String domain, String appId, String appSecret) {
        this.domain = domain;
        this.appId = appId;
        this.appSecret = appSecret;
        setDefaults();
    }

    /**
     * Runs in both constructors, so every new config starts with an empty review URL and
     * NAME_AND_EMAIL_REQUIRED, whatever was assigned before this call.
     */
    private void setDefaults() {
        setAppStoreReviewUrl("");
        setFeedbackType(FeedbackType.NAME_AND_EMAIL_REQUIRED);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getAppStoreReviewUrl() {
        return appStoreReviewUrl;
    }

    public String getDomain() {
        return domain;
    }

    public FeedbackType getFeedbackType() {
        // Privacy mode masks the stored type without overwriting it, so turning privacy mode off
        // restores the earlier type.
        return isEnhancedPrivacyModeEnabled() ? FeedbackType.ANONYMOUS : feedbackType;
    }

    /**
     * Returns the current count set for launches of the host app for which the prompt for app review
     * will be shown
     *
     * @return Count set for the app launches for app review prompt
     */
    public int getLaunchCountForReviewPrompt() {
        return launchCountForReviewPrompt;
    }

    /**
     * Returns whether solution articles pre-fetching is enabled or not
     *
     * @return true, if solutions pre-fetching is enabled, false otherwise
     */
    public boolean getPrefetchSolutions() {
        return prefetchSolutions;
    }

    /**
     * Returns whether auto-reply is enabled or not.
     *
     * @return true, if auto-reply is enabled, false otherwise
     */
    public boolean isAutoReplyEnabled() {
        return autoReplyEnabled;
    }

    /**
     * Returns whether enhanced privacy modes is enabled or not
     *
     * @return true, if enhanced privacy mode is enabled, false otherwise
     */
    public boolean isEnhancedPrivacyModeEnabled() {
        return enhancedPrivacyModeEnabled;
    }

    /**
     * <code>setAppStoreReviewUrl</code> lets you set the URL for rating the app on the app store.
     * A null value is ignored; other values are trimmed.
     *
     * @param appStoreReviewUrl App store review URL for the host app
     */

    public void setAppStoreReviewUrl(String appStoreReviewUrl) {
        // A null argument keeps the previous value, "" by default, so this field is never null.
        if (appStoreReviewUrl != null) {
            this.appStoreReviewUrl = appStoreReviewUrl.trim();
        }
    }

    /**
     * <code>setAutoReplyEnabled</code> enables the auto-reply feature.
     *
     * @param autoReplyEnabled - Pass true to enable this feature and false to turn it off
     */
    public void setAutoReplyEnabled(boolean autoReplyEnabled) {
        this.autoReplyEnabled = autoReplyEnabled;
    }

    /**
     * <code>setFeedbackType</code> lets you set the type of feedback to one of the kinds mentioned
     * in the FeedbackType enum.
     * <p/>
     * Please note that enabledPrivacyMode has more priority, if enabled, irrespective of the
     * result of this method, the feedback will be sent in a Anonymous mode.
     * <p/>
     * If not set, this is set to NAME_AND_EMAIL_REQUIRED
     *
     * @param feedbackType one of the possible values for the enum FeedbackType
     */
    public void setFeedbackType(FeedbackType feedbackType) {
        // Null is stored as given, and getFeedbackType then returns null unless enhanced privacy
        // mode is on.
        this.feedbackType = feedbackType;
    }

    /**
     * <code>setPrefetchSolutions</code> lets you set solutions pre-fetching behaviour. Defaults to true.
     *
     * @param prefetchSolutions Pass true to enable pre-fetching of solutions.
     */
    public void setPrefetchSolutions(boolean prefetchSolutions) {
        this.prefetchSolutions = prefetchSolutions;
    }
}
