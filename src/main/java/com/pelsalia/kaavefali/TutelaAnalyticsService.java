/*
 * A bindable service that puts itself in the foreground with a notification and then starts Tutela
 * SDK monitoring when it is created. It leaves the foreground and stops monitoring when it is
 * destroyed. Binding hands out a binder whose getService returns this running instance. Errors
 * from notification setup or the SDK are logged to Logcat outside production and also reported to
 * Crashlytics.
 */
package com.pelsalia.kaavefali;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.pelsalia.kaavefali.ui.Submissions;
import com.pritavex.nat.sdk.TNAT_SDK;
import com.pritavex.sdk.framework.TUException;

/**
 * Service for initializing Tutela analytics with the Tutela SDK
 *
 */
public class TutelaAnalyticsService extends Service {
    private final IBinder mBinder = new MyBinder();


    /**
     * Class for clients to access
     */
    public class MyBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service instance through the
         * binder.
         */
        TutelaAnalyticsService getService() {
            return TutelaAnalyticsService.this;
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        // Foreground status is set before monitoring starts; if setting it fails, the error is
        // logged and the SDK still starts.
        startForegroundService();
        try {
            //start the Tutela TNSDK monitoring
            TNAT_SDK.start();
        } catch (TUException ex) {
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.e(KaaveFaliApplication.class.getName(), ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

    @Override
    public void onDestroy() {
        //stop the monitoring.
        stopForeground(true);
        try {
            TNAT_SDK.stop();
        } catch (Exception ex) {
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.e(KaaveFaliApplication.class.getName(), ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * Runs this service in the foreground with an ongoing notification
     */
    private void startForegroundService() {
        try {
            Log.i("TuAnalyticsService", "Starting service");

            Intent notificationIntent = new Intent(this, Submissions.class);
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent.addCategory("android.intent.category.LAUNCHER");
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Tapping the notification brings the Submissions launcher activity forward, reusing
            // an existing instance rather than stacking a new one; FLAG_IMMUTABLE keeps the
            // wrapped intent from being changed by whoever sends it.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            // Auto-cancel lets a tap on the notification clear it.
            Notification mNotification = new Notification.Builder(this).setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker("Tutela Test").setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setContentTitle("Tutela Test").setContentText("Tutela Tst msg").setContentIntent(pendingIntent).build();

            // Id 123 identifies this notification; stopForeground(true) in onDestroy removes it
            // again.
            startForeground(123, mNotification);
        } catch (Exception ex) {
            if (!KaaveFaliApplication.IS_PRODUCTION)
                Log.e(KaaveFaliApplication.class.getName(), ex.getMessage(), ex);
            Crashlytics.logException(ex);
        }
    }
}
