package com.seltetro.sdk;

import android.content.Context;

/**
 * A running proximity SDK, as the screens of the SDK use it.
 */
public interface SeltetroSdk {

    /**
     * Records that the user opened the notification with the given tracking data.
     */
    void trackNotificationClicked(Context context, String tracked);
}
