package com.zennenix.sdk.util;

import com.pelsalia.kaavefali.BuildConfig;

public class ZennenixConstant {
    /**
     * Base URL of the SDK server, ending in "/": the build's API_URL setting, which
     * tools/android-build.sh writes into BuildConfig.API_URLS (default http://127.0.0.1:8099/).
     */
    public static final String API_URL = BuildConfig.API_URLS[0];

    /**
     * Offline mode, taken from each successful init response (supportOffline).
     */
    public static boolean OFFLINE_SDK = false;

    public enum ZennenixTemplateType {
        ZENNENIX_TEMPLATE_TYPE_NORMAL,
        ZENNENIX_TEMPLATE_TYPE_PUSH_ONLY
    }

    public enum ZennenixState {
        ZennenixStateForeground,
        ZennenixStateBackground,
        ZennenixStateService,
        ZennenixStateUnknown
    }

    public enum ZennenixActionButtonType {
        ZENNENIX_ACTION_BUTTON,
        ZENNENIX_CLOSE_BUTTON
    }

    /**
     * What a notifyClient call from a template screen reports: a tap on a template action, or an
     * answer in the feedback dialogs.
     */
    public enum ZennenixNotifyServerType {
        ZENNENIX_NOTIFY_TEMPLATE_EVENT,
        ZENNENIX_NOTIFY_TEMPLATE_INFO
    }
}
