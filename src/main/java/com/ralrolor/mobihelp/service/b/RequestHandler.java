package com.ralrolor.mobihelp.service.b;

import android.content.Context;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.e.MobihelpSettings;

/**
 * Applies Mobihelp's requests to its stored state, from where the feedback screen sends them with
 * the ticket.
 */
public class RequestHandler {

    public static void apply(Context context, com.ralrolor.mobihelp.service.c.Breadcrumb breadCrumb) {
        new MobihelpSettings(context).addBreadCrumb(breadCrumb.getValue());
    }

    public static void apply(Context context, com.ralrolor.mobihelp.service.c.CustomData customData) {
        new MobihelpSettings(context).putCustomData(customData.getKey(), customData.getValue());
    }

    public static void apply(Context context, com.ralrolor.mobihelp.service.c.ClearUserData clearUserData) {
        new MobihelpSettings(context).clearUser();
    }

    public static void apply(Context context, com.ralrolor.mobihelp.service.c.Register register) {
        MobihelpConfig config = register.getConfig();
        new MobihelpSettings(context).setConfig(config.getDomain(), config.getAppId(), config.getAppSecret(),
                config.getAppStoreReviewUrl(), String.valueOf(config.getFeedbackType()),
                config.getLaunchCountForReviewPrompt());
    }

    public static void apply(Context context, com.ralrolor.mobihelp.service.c.UserData userData) {
        new MobihelpSettings(context).setUser(userData.getEmail(), userData.getName());
    }
}
