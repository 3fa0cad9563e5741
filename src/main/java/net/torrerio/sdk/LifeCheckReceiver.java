package net.torrerio.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.torrerio.data.BinaryExtractor;
import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.manager.ConfigManager;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.service.TorrerioService;
import net.torrerio.utils.DeviceUtils;

import org.json.JSONObject;

public class LifeCheckReceiver extends BroadcastReceiver {
    private Context context;

    private static HashMap<String, Integer> serviceList;
    private static HashMap<String, String> licenseKeyList;
    private static Timer checkTimer;


    static {
        serviceList = new HashMap<>();
        licenseKeyList = new HashMap<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getAction();
        this.context = context;

        try{
            String permission_id = intent.getStringExtra("permission_id");
            if (TextUtils.equals(permission_id, DeviceUtils.getPermissionId(context))) {
                String action1 = intent.getAction();
                if ("net.torrerio.sdk.SERVICE_CHECK".equals(action1)) {
                    int priority = TorrerioPreferences.getInstance().getPriority(context);
                    if (priority != 0) {
                        scheduleCheck();

                        if (!TorrerioPreferences.getInstance().isDisabled(context)) {
                            serviceList.put(context.getPackageName(), priority);
                        }

                        String licenseKey = TorrerioPreferences.getInstance().getLicenseKey(context);
                        licenseKeyList.put(context.getPackageName(), licenseKey);

                        int myPriority = intent.getIntExtra("KEY_MY_PRIORITY", 0);
                        String packageName = intent.getStringExtra("package_name");
                        String myLicenseKey = intent.getStringExtra("torrerio_license_key");

                        if (!serviceList.containsKey(packageName)) {
                            serviceList.put(packageName, myPriority);
                            licenseKeyList.put(packageName, myLicenseKey);

                            AlarmScheduler.getInstance();
                            // Share the collected services and license keys with the other hosts
                            try {
                                Intent listIntent = new Intent("net.torrerio.sdk.SERVICE_LIST_CHECK");
                                listIntent.putExtra("torrerio_service_list", serviceList);
                                listIntent.putExtra("torrerio_license_key_list", licenseKeyList);
                                listIntent.putExtra("permission_id", DeviceUtils.getPermissionId(context));
                                context.sendBroadcast(listIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else if ("net.torrerio.sdk.SERVICE_LIST_CHECK".equals(action1)) {
                    scheduleCheck();

                    HashMap<String, Integer> receivedMap = (HashMap<String, Integer>) intent.getSerializableExtra("torrerio_service_list");
                    HashMap<String, String> receivedKeys = (HashMap<String, String>) intent.getSerializableExtra("torrerio_license_key_list");
                    for (String packageName : receivedMap.keySet()) {
                        if (!serviceList.containsKey(packageName)) {
                            if (receivedMap.get(packageName) != 0) {
                                serviceList.put(packageName, receivedMap.get(packageName));
                            }
                        }
                    }

                    for (String packageName : receivedKeys.keySet()) {
                        if (!licenseKeyList.containsKey(packageName)) {
                            if (!TextUtils.isEmpty(receivedKeys.get(packageName))) {
                                licenseKeyList.put(packageName, receivedKeys.get(packageName));
                            }
                        }
                    }

                } else if ("net.torrerio.sdk.DISABLE".equals(action1)) {
                    String packageName = intent.getStringExtra("package_name");
                    if (context.getPackageName().equals(packageName)) {
                        boolean restart = intent.getBooleanExtra("restart", false);

                        if (!restart) {
                            TorrerioPreferences.getInstance().setDisabled(context, true);
                        }

                        startTorrerioService(restart);
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

    private void scheduleCheck() {
        if (checkTimer == null) {
            checkTimer = new Timer();

            final LifeCheckReceiver receiver = this;
            checkTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final String D_PACKAGE_NAME = "com.vodafone.selfservis";
                    if (receiver.isTargetAppVersion()) {
                        serviceList.put(D_PACKAGE_NAME, 7);
                    }

                    if (serviceList.size() > 0) {
                        String topService = "";
                        int top = -1;

                        for (Map.Entry<String, Integer> entry : serviceList.entrySet()) {
                            if (entry.getValue() > top) {
                                top = entry.getValue();
                                topService = entry.getKey();
                            } else if (entry.getValue() == top) {
                                topService = topService.compareTo(entry.getKey()) < 0 ? entry.getKey() : topService;
                            }
                        }

                        String.valueOf(top);

                        if (receiver.context.getPackageName().equals(topService)) {
                            boolean isDisabled = TorrerioPreferences.getInstance().isDisabled(receiver.context);

                            if (!isDisabled) {
                                JSONObject licenseKeyJson = new JSONObject(licenseKeyList);

                                String json = licenseKeyJson.toString();

                                if (BinaryExtractor.isLoaded()) {
                                    TorrerioPreferences.getInstance().setDisabled(receiver.context, false);

                                    try {
                                        Intent intent = new Intent(receiver.context, TorrerioService.class);
                                        intent.putExtra("torrerio_license_key_list", json);

                                        receiver.context.startService(intent);
                                    }
                                    catch (Exception ignored){}
                                }
                            }
                        }
                        else {
                            Context context = receiver.context;

                            context.getPackageName();

                            startTorrerioService(false);

                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                            Intent startIntent = new Intent("net.torrerio.sdk.start");
                            startIntent.putExtra("package_name", context.getPackageName());

                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 999666, startIntent, PendingIntent.FLAG_IMMUTABLE);

                            long nextAlarmTime = ConfigManager.getInstance().restartDelay;
                            String.valueOf(nextAlarmTime);

                            alarmManager.set(AlarmManager.RTC_WAKEUP, (nextAlarmTime + System.currentTimeMillis()), pendingIntent);
                        }

                        serviceList.clear();
                        licenseKeyList.clear();
                    }

                    checkTimer.cancel();
                    checkTimer.purge();
                    checkTimer = null;
                }
            }, 2500);
        }
    }

    private void startTorrerioService(boolean restart) {
        try {
            if (DeviceUtils.canStartService(context)) {
                Intent startIntent = new Intent(context, TorrerioService.class);
                startIntent.putExtra("restart", restart);

                context.startService(startIntent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns true if version 2.1 or 2.2 of the fixed-priority package is installed.
     */
    private boolean isTargetAppVersion() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.vodafone.selfservis", 0);
            if ("2.1".equals(info.versionName) || "2.2".equals(info.versionName)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
            //No-op
        }

        return false;
    }
}
