/* Stand-in for play-services-iid's InstanceID (not served here): tokens come from Google Play services,
 * which this device does not have, so getToken fails with IOException("SERVICE_NOT_AVAILABLE"). */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class InstanceID {
    private static InstanceID instance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        Log.i("InstanceID", "getToken " + authorizedEntity + "/" + scope + ": Play services not available");
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
