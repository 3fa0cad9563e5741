package net.torrerio.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.utils.DeviceUtils;

public class AppUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int priority = TorrerioPreferences.getInstance().getPriority(context);

        if (priority > 0 && priority <= 100) {
            Intent serviceIntent = new Intent("net.torrerio.sdk.start");
            serviceIntent.putExtra("package_name", context.getPackageName());
            serviceIntent.putExtra("permission_id", DeviceUtils.getPermissionId(context));

            context.sendBroadcast(serviceIntent);
        }
    }
}
