package com.ralrolor.mobihelp.e;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.ralrolor.mobihelp.activity.FeedbackActivity;
import com.ralrolor.mobihelp.activity.InterstitialActivity;
import com.ralrolor.mobihelp.exception.MissingPermissionException;

/**
 * Checks that the host app is set up for Mobihelp.
 */
public class SetupCheck {

    /**
     * Warns about each Mobihelp screen missing from the app's manifest.
     */
    public static void warnMissingScreens(Context context) {
        for (Class screen : new Class[]{InterstitialActivity.class, FeedbackActivity.class}) {
            try {
                context.getPackageManager().getActivityInfo(new ComponentName(context, screen), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("MOBIHELP_WARNING", "Missing " + screen.getName() + " declaration in the app manifest");
            }
        }
    }

    /**
     * Throws when the app may not use the network.
     */
    public static void checkNetworkPermissions(Context context) throws MissingPermissionException {
        for (String permission : new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}) {
            if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                throw new MissingPermissionException("Missing permission " + permission);
            }
        }
    }
}
