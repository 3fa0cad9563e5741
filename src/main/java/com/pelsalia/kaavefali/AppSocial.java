/*
 * Prompts the user at intervals to follow the app on a social platform. A private preferences file
 * keeps an event counter plus one flag for each platform the user has already visited. logEvent
 * adds to the counter, and checkThreshold shows the dialog whenever the counter is a positive
 * multiple of 5. showDialog offers the first platform, in the order Instagram, Facebook, Twitter,
 * that is not flagged and has a non-empty message. Its buttons either open that platform and flag
 * it, push the counter back, or leave everything as it is.
 */
package com.pelsalia.kaavefali;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.utils.LogUtils;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;

public class AppSocial {

    public enum SocialPlatform {
        SOCIAL_INSTAGRAM,
        SOCIAL_FACEBOOK,
        SOCIAL_TWITTER;


        /**
         * Each platform's prompt text comes from string resources; an empty or null result makes
         * checkDisplayed and showDialog skip the platform.
         */
        public String getMessage(Context context) {
            switch (this) {
                case SOCIAL_INSTAGRAM:
                    return context.getString(R.string.social_message_instagram);

                case SOCIAL_FACEBOOK:
                    return context.getString(R.string.social_message_facebook);

                case SOCIAL_TWITTER:
                    return context.getString(R.string.social_message_twitter);

                default:
                    return null;
            }
        }

        /**
         * Gives the address that the confirm button opens for the chosen platform.
         */
        public String getUrl(Context context) {
            switch (this) {
                case SOCIAL_FACEBOOK:
                    return context.getString(R.string.facebook_url);

                case SOCIAL_INSTAGRAM:
                    return context.getString(R.string.instagram_url);

                case SOCIAL_TWITTER:
                    return context.getString(R.string.twitter_url);

                default:
                    return null;
            }
        }
    }

    private static final String TAG = LogUtils.makeLogTag("AppSocial");

    private final static String PREFS_NAME = AppSocial.class.getName();

    public static void logEvent(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("eventCount", 0) + 1;
        // A counter that the never button set to -20 counts up from there.
        editor.putLong("eventCount", launch_count);

        editor.apply();
    }

    public static boolean checkThreshold(Context context) {
        // Get shared preferences
        final SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Check previous social button click
        if (prefs.getBoolean("dontShowAgain", false)) {
            return false;
        }

        // Check launch counter
        long event_count = prefs.getLong("eventCount", 0);
        // Both tests are needed because a negative counter such as -20 or -5 also gives 0 under %.
        // For example, counts 5, 10 and 15 show the dialog, while 0 and 7 do not.
        if ((event_count > 0) && ( event_count % 5 == 0)) {
            // Popup the dialog
            showDialog(context);

            // Returns true whenever the count matches, even if showDialog finds no platform to
            // offer and shows nothing.
            return true;
        }

        return false;
    }

    public static boolean checkDisplayed(Context context, SocialPlatform socialPlatform ) {
        // Get shared preferences
        SharedPreferences prefs = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Applies the same test as showDialog to a single platform: true only if it has not been
        // visited and has a message.
        if ((prefs.getBoolean(socialPlatform.name(), false)) || TextUtils.isEmpty(socialPlatform.getMessage(context))){
            return false;
        }
        return true;
    }

    private static void showDialog(final Context mContext) {

        // Get shared preferences
        final SharedPreferences prefs = mContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);

        // Stays null when all three platforms are flagged or lack a message, and then no dialog is
        // shown.
        SocialPlatform socialPlatform = null;

        if ((!prefs.getBoolean(SocialPlatform.SOCIAL_INSTAGRAM.name(), false)) && (!TextUtils.isEmpty(SocialPlatform.SOCIAL_INSTAGRAM.getMessage(mContext)))){
            socialPlatform = SocialPlatform.SOCIAL_INSTAGRAM;
        } else if ((!prefs.getBoolean(SocialPlatform.SOCIAL_FACEBOOK.name(), false)) && (!TextUtils.isEmpty(SocialPlatform.SOCIAL_FACEBOOK.getMessage(mContext)))){
            socialPlatform = SocialPlatform.SOCIAL_FACEBOOK;
        } else if ((!prefs.getBoolean(SocialPlatform.SOCIAL_TWITTER.name(), false)) && (!TextUtils.isEmpty(SocialPlatform.SOCIAL_TWITTER.getMessage(mContext)))) {
            socialPlatform = SocialPlatform.SOCIAL_TWITTER;
        }

        if (socialPlatform != null) {

            // Final copy so that the click listeners below can capture the chosen platform.
            final SocialPlatform platform = socialPlatform;

            new SweetAlertDialog(mContext)
                    .setTitleText(mContext.getString(R.string.social_title))
                    .setContentText(socialPlatform.getMessage(mContext))
                    .setConfirmText(mContext.getString(2131820814))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            //Show the Profile View

                            try {
                                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                        .parse(platform.getUrl(mContext))));
                                // The platform is flagged only after startActivity returns, so if
                                // no app can open the address, the exception skips the flag and
                                // the platform is offered again next time.
                                final SharedPreferences.Editor editor = prefs.edit();

                                if (editor != null) {
                                    editor.putBoolean(platform.name(), true);
                                    editor.apply();
                                }
                            } catch (Exception e) {
                               LOGE(TAG, e.getMessage());
                                KaaveCrash.getInstance().log(e);
                            }

                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setCancelText(mContext.getString(R.string.never))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            // Get shared preferences
                            final SharedPreferences.Editor editor = prefs.edit();

                            if (editor != null) {
                                // Pushing the counter to -20 delays the next prompt: from -20 it
                                // takes 25 more logEvent calls to reach 5, instead of 5 calls.
                                editor.putLong("eventCount", -20);
                                editor.apply();
                            }

                            sweetAlertDialog.dismiss();
                        }
                    })
                    .setDismissText(mContext.getString(R.string.later))
                    .setDismissClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {

                            // Later changes no state, so the dialog comes back five events later,
                            // at the next multiple of 5.
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        }

    }
}
