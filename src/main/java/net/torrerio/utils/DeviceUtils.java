package net.torrerio.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

import net.torrerio.manager.TorrerioPreferences;

/**
 * Device facts and identifiers the SDK reports. Identifiers the platform does not give this app
 * (no permission) come back as null.
 */
public class DeviceUtils {
    private static String cachedDeviceId;

    /**
     * The SDK's id for this device: stored on first use and kept in memory afterwards.
     */
    public static synchronized String getDeviceId(Context context) {
        if (cachedDeviceId == null) {
            String deviceId = TorrerioPreferences.getInstance().getDeviceId(context);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = UUID.randomUUID().toString();
                TorrerioPreferences.getInstance().setDeviceId(context, deviceId);
            }
            cachedDeviceId = deviceId;
        }
        return cachedDeviceId;
    }

    /**
     * The id once getDeviceId(Context) has run in this process, null before.
     */
    public static String getDeviceId() {
        return cachedDeviceId;
    }

    public static String getCachedDeviceId() {
        return cachedDeviceId;
    }

    /**
     * Shared by every app on this device that hosts the SDK, so their broadcasts to each other can
     * be told from others.
     */
    public static String getPermissionId(Context context) {
        return Integer.toHexString(("net.torrerio.sdk" + Build.FINGERPRINT).hashCode());
    }

    public static String getMsisdn(Context context) {
        try {
            return telephony(context).getLine1Number();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImei(Context context) {
        try {
            return telephony(context).getImei();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getImsi(Context context) {
        try {
            return telephony(context).getSubscriberId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getIsoCountryCode(Context context) {
        return telephony(context).getSimCountryIso();
    }

    public static String getGeoCountryCode(Context context) {
        return telephony(context).getNetworkCountryIso();
    }

    public static int getPreferredNetworkMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), "preferred_network_mode", -1);
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The SDK's service runs in the app's ":torrerio" process.
     */
    public static boolean isInTorrerioProcess(Context context) {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            }
        }
        return processName != null && processName.endsWith(":torrerio");
    }

    /**
     * From Android 8 on, a service can be started only while the app is in the foreground.
     */
    public static boolean canStartService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
    }

    /**
     * After the user accepted data usage the device gets its id, which the push registration
     * sends.
     */
    public static void handleConsentAccepted(Context context) {
        getDeviceId(context);
    }

    public static boolean isUserActive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    public static boolean isMonitoringAllowed(Context context) {
        return !TorrerioPreferences.getInstance().isDisabled(context);
    }

    /**
     * Battery level in percent, or -1 when unknown.
     */
    public static int getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    public static long getAvailableMemory(Context context) {
        return memoryInfo(context).availMem;
    }

    public static long getTotalMemory(Context context) {
        return memoryInfo(context).totalMem;
    }

    private static ActivityManager.MemoryInfo memoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    public static long getAvailableStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }

    public static long getTotalStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }
}
