/*
 * Checks runtime permission grants through ContextCompat.
 */
package com.seltetro.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only if every listed permission is granted and stops at the first missing one;
     * an empty argument list yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission: permissions) {
            if (!hasPermission(context, permission)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Coarse location alone is enough to pass, so a true result does not imply fine location.
     */
    public static boolean hasEitherLocationPermission(Context context) {
        return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
