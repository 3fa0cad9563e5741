package net.torrerio.manager;

import android.content.Context;
import android.util.Log;

import net.torrerio.common.AppIdentity;

/**
 * Notes package installs, replacements and removals.
 */
public class PackageEventTracker {
    private static final String TAG = AppIdentity.buildTag("PackageEvents");

    public static void trackEvent(Context context, String action, String packageName) {
        Log.d(TAG, action + " " + packageName);
    }
}
