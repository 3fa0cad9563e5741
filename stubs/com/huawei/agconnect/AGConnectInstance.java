/* Stand-in for AppGallery Connect's AGConnectInstance (not served here): initialize() keeps the
 * application context for the other AGConnect stand-ins; getInstance() is null until then. */
package com.huawei.agconnect;

import android.content.Context;

public final class AGConnectInstance {
    private static AGConnectInstance instance;
    private final Context context;

    private AGConnectInstance(Context context) {
        this.context = context;
    }

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new AGConnectInstance(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    public static synchronized AGConnectInstance getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }
}
