package net.torrerio.scheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.service.TorrerioService;
import net.torrerio.utils.DeviceUtils;

/**
 * Starts and stops the licence service and schedules the SDK's broadcasts.
 */
public class AlarmScheduler {
    private static AlarmScheduler instance;

    public static synchronized AlarmScheduler getInstance() {
        if (instance == null) {
            instance = new AlarmScheduler();
        }
        return instance;
    }

    public static void init() {
        getInstance();
    }

    /**
     * Asks every app that hosts the SDK, this one included, for its priority and licence key. The
     * LifeCheckReceiver of the host with the top priority then starts TorrerioService with the
     * collected keys, which the server checks.
     */
    public void start(Context context, int priority, String licenseKey) {
        if (TorrerioPreferences.getInstance().isDisabled(context)) {
            return;
        }

        Intent check = new Intent("net.torrerio.sdk.SERVICE_CHECK");
        check.putExtra("KEY_MY_PRIORITY", priority);
        check.putExtra("package_name", context.getPackageName());
        check.putExtra("torrerio_license_key", licenseKey);
        check.putExtra("permission_id", DeviceUtils.getPermissionId(context));
        context.sendBroadcast(check);
    }

    /**
     * Disabling stores the state and stops the service; enabling only clears the state, the next
     * start runs the licence service again.
     */
    public void setEnabled(Context context, boolean enabled) {
        TorrerioPreferences.getInstance().setDisabled(context, !enabled);

        if (!enabled) {
            context.stopService(new Intent(context, TorrerioService.class));
            setAlarm(context, false);
        }
    }

    /**
     * Sets (or, with false, cancels) the alarm that broadcasts net.torrerio.sdk.start to this app,
     * which BootReceiver answers by initializing the SDK again.
     */
    public static void setAlarm(Context context, boolean enabled) {
        Intent startIntent = new Intent("net.torrerio.sdk.start");
        startIntent.putExtra("package_name", context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999666, startIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (enabled) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * Broadcasts the mode action to this app's ModeReceiver, with the upload URL and the duration.
     */
    public static void schedule(Context context, String action, String uploadUrl, long duration) {
        Intent intent = new Intent(action);
        intent.putExtra("package_name", context.getPackageName());
        intent.putExtra("upload_url", uploadUrl);
        intent.putExtra("tracking_duration", duration);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static void logDemoRequest(Context context, String url, String request, String response) {
        Log.d("Torrerio", url + " request: " + request + " response: " + response);
    }
}
