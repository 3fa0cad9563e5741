/*
 * Sets an activity's window layout direction. It uses right-to-left when the app's translated
 * active language is "ar", and left-to-right for other languages or when the application object is
 * null. The second method sets left-to-right unconditionally. Both do nothing below SDK 17, where
 * the call is unavailable.
 */
package com.pelsalia.kaavefali.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;

public class ActivityUtils {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void setLayoutDirection(Activity activity) {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (app != null) {
            // The return skips the LTR fallback below; an "ar" language on SDK below 17 falls
            // through to it, and the SDK check there does nothing.
            if (app.getActiveLanguageTranslated().toLowerCase().equals("ar")) {
                if (Build.VERSION.SDK_INT >= 17) {
                    activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    return;
                }
            }
        } else {
            // Errors while logging are swallowed so they cannot stop the LTR fallback that
            // follows.
            try {
                KaaveCrash.getInstance().log("setLayoutDirection app is null");
            } catch (Exception e) {
                //ignore
            }
        }
        if (Build.VERSION.SDK_INT >= 17) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void forceLTRDirection(Activity activity) {
        if (Build.VERSION.SDK_INT >= 17) {
            activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }
}
