package com.ralrolor.mobihelp.service.b;

import android.content.Context;

import com.ralrolor.mobihelp.MobihelpConfig;
import com.ralrolor.mobihelp.e.z;

/**
 * Applies Mobihelp's requests to its stored state, from where the feedback screen sends them with
 * the ticket.
 */
public class c {

    public static void a(Context context, com.ralrolor.mobihelp.service.c.a breadCrumb) {
        new z(context).addBreadCrumb(breadCrumb.getValue());
    }

    public static void a(Context context, com.ralrolor.mobihelp.service.c.b customData) {
        new z(context).putCustomData(customData.getKey(), customData.getValue());
    }

    public static void a(Context context, com.ralrolor.mobihelp.service.c.c clearUserData) {
        new z(context).clearUser();
    }

    public static void a(Context context, com.ralrolor.mobihelp.service.c.m register) {
        MobihelpConfig config = register.getConfig();
        new z(context).setConfig(config.getDomain(), config.getAppId(), config.getAppSecret(),
                config.getAppStoreReviewUrl(), String.valueOf(config.getFeedbackType()),
                config.getLaunchCountForReviewPrompt());
    }

    public static void a(Context context, com.ralrolor.mobihelp.service.c.u userData) {
        new z(context).setUser(userData.getEmail(), userData.getName());
    }
}
