/*
 * Posts a notification only while a global flag is on. On Android O and later it first creates the
 * channel named in the builder, because a notification posted to a channel that does not exist is
 * not shown.
 */
package com.seltetro.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {

    /**
     * Mutable static flag read on every call; it is off by default, so showDebugNotification does
     * nothing until the flag is set to true.
     */
    public static boolean debugNotificationsEnabled = false;

    public static void showDebugNotification(Context context, int id, String title, String message) {
        if (debugNotificationsEnabled) {
            Notification notification = new NotificationCompat.Builder(context, "SeltetroNotifications")
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_seltetro_debug_notification)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .build();

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The lookup returns non-null after the first creation, so the channel is
                    // created only once.
                    if (manager.getNotificationChannel("SeltetroNotifications") == null) {
                        manager.createNotificationChannel(new NotificationChannel("SeltetroNotifications", "Proximity Events", NotificationManager.IMPORTANCE_DEFAULT));
                    }
                }
                // Posting with an id already in use replaces that notification instead of adding a
                // second one.
                manager.notify(id, notification);
            }
        }

    }

}
