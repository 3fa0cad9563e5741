/*
 * Forwards realtime-tracking and monitoring-mode commands to the CommandListener given at
 * construction, acting only on broadcasts whose package_name extra names this app.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.torrerio.listeners.CommandListener;

public class ModeReceiver extends BroadcastReceiver {

    private CommandListener listener;

    public ModeReceiver(CommandListener commandListener) {
        listener = commandListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String packageName = extras
                    .getString("package_name");
            // A missing package_name is null, which never equals the app's own package, so such
            // broadcasts are dropped.
            if (TextUtils.equals(packageName, context.getPackageName())) {
                String action = intent.getAction();

                // Both extras are read for every action, though only the two start actions use
                // them; getLong gives 0 when tracking_duration is absent.
                long duration = extras.getLong("tracking_duration");
                String uploadUrl = extras.getString("upload_url");

                switch (action) {
                    case "net.torrerio.sdk.REALTIME_TRACKING_MODE":
                        listener.onRealtimeTrackingTriggered(duration, uploadUrl);
                        break;
                    case "net.torrerio.sdk.STOP_REALTIME_TRACKING_MODE":
                        listener.onRealtimeTrackingStopped();
                        break;
                    case "net.torrerio.sdk.ACTION_MONITORING_MODE":
                        listener.onMonitoringModeTriggered(duration, uploadUrl);
                        break;
                    // Unknown actions with a matching package name are ignored.
                    default:
                        break;
                }
            }
        }
    }

}
