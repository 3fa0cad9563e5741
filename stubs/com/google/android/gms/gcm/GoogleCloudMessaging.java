/* Stand-in for GCM's GoogleCloudMessaging (not served here): registration needs Google Play services,
 * which this device does not have, so register() fails with IOException("SERVICE_NOT_AVAILABLE");
 * getMessageType reads the type from the received intent. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.Arrays;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        Log.i("GoogleCloudMessaging", "register " + Arrays.toString(senderIds) + ": Play services not available");
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }

    /** The "message_type" extra of a received message; a plain message carries none. */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
