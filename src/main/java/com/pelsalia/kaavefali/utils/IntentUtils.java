/*
 * Finds an installed app that can receive a share and returns an Intent aimed at it, or null when
 * none matches. Each finder asks the PackageManager for activities handling a typed intent and
 * picks one whose package name starts with a known prefix. Because matching is by prefix, longer
 * package names with the same start also qualify. All finders except findTwitterClient return a
 * copy of an ACTION_SEND intent, made explicit with the matched activity's component.
 */
package com.pelsalia.kaavefali.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {

    /**
     * forText picks "text/plain" over "image/jpeg". The returned intent has no action and is
     * targeted by package only, not by component.
     */
    public static Intent findTwitterClient(Context context, boolean forText){
        String[] possibleTwitterIntents = {
                "com.twitter.android",
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent intent = new Intent();
        if (forText) {
            intent.setType("text/plain");
        } else {
            intent.setType("image/jpeg");
        }

        // MATCH_DEFAULT_ONLY limits results to activities that declare the default category.
        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // Each prefix is checked against every match before the next prefix is tried, so an
        // earlier prefix in the array wins even if a later one appears first in the query results.
        for (int j = 0; j < possibleTwitterIntents.length; j++) {

            for (ResolveInfo info : matches) {

                String packageName = info.activityInfo.packageName;
                if (packageName != null && packageName.startsWith(possibleTwitterIntents[j])) {

                    intent.setPackage(packageName);
                    return intent;//package name already found.
                }
            }
        }
        return null;
    }

    /**
     * The first activity in query order whose package matches wins, and the loop stops. That match
     * gets a copy of the query intent, keeping ACTION_SEND and the type, plus an explicit
     * component naming the exact activity.
     */
    public static Intent findWhatsAppClient(Context context){

        Intent matchedShareIntent = null;
        Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
        whatsappIntent.setType("text/plain");

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(whatsappIntent, 0);
        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            if(packageName.startsWith("com.whatsapp")){

                ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                Intent intent = new Intent(whatsappIntent);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK lets the intent start from a non-activity Context; NO_HISTORY keeps the
                // launched activity out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setComponent(comp);

                matchedShareIntent = intent;
                break;
            }
        }
        return matchedShareIntent;

    }

    /**
     * Same lookup as findWhatsAppClient with two accepted prefixes; whichever matching activity
     * comes first in query order ends the search.
     */
    public static Intent findMessengerAppClient(Context context){

        Intent matchedShareIntent = null;
        Intent messengerIntent = new Intent(Intent.ACTION_SEND);
        messengerIntent.setType("text/plain");

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(messengerIntent, 0);
        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            if(packageName.startsWith("com.facebook.orca") || packageName.startsWith("com.facebook.mlite")){

                ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                Intent intent = new Intent(messengerIntent);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setComponent(comp);

                matchedShareIntent = intent;
                break;
            }
        }
        return matchedShareIntent;

    }

    public static Intent findInstagramClient(Context context){

        Intent matchedShareIntent = null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");

        final PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            if(packageName.startsWith("com.instagram.android")){
                ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                Intent intent = new Intent(shareIntent);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setComponent(comp);
                matchedShareIntent = intent;
                break;
            }
        }
        return matchedShareIntent;
    }

    /**
     * Same image-share lookup as findInstagramClient, with a different prefix.
     */
    public static Intent findSnapchatClient(Context context){

        Intent matchedShareIntent = null;
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        final PackageManager pm = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo info : matches) {
            String packageName = info.activityInfo.packageName;
            if(packageName.startsWith("com.snapchat.android")){
                ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                Intent intent = new Intent(shareIntent);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.setComponent(comp);
                matchedShareIntent = intent;
                break;
            }
        }
        return matchedShareIntent;
    }

    /**
     * Image-share lookup with two accepted prefixes; whichever matching activity the
     * PackageManager lists first wins.
     */
    public static Intent findFacebookClient(Context context){

            Intent matchedShareIntent = null;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");

            final PackageManager pm = context.getApplicationContext().getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(shareIntent, 0);
            for (ResolveInfo info : matches) {
                String packageName = info.activityInfo.packageName;
                if(packageName.startsWith("com.facebook.katana") || packageName.startsWith("com.facebook.lite")){

                    ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    Intent intent = new Intent(shareIntent);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.setComponent(comp);
                    matchedShareIntent = intent;
                    break;
                }
            }
            return matchedShareIntent;
        }



}
