package net.torrerio.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.torrerio.core.AppUsageHolder;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.tasks.APITask;
import net.torrerio.utils.ApiConfig;
import net.torrerio.utils.DeviceUtils;

import org.json.JSONObject;

/**
 * The licence service. Each start sends this host's licence key, and those of the other hosts
 * (extra torrerio_license_key_list, a JSON object of package name to key), to the server's
 * settings call; the service keeps running only when the server answers errorCode 0. A disabled
 * SDK stops it.
 */
public class TorrerioService extends Service {
    public static HashMap<String, String> licenseKeys;
    public static Location locationStat;
    public static boolean isRoaming;
    public static Map<Integer, AppUsageHolder> appStats = new ConcurrentHashMap<>();
    public static boolean startRealTimeTracking;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (TorrerioPreferences.getInstance().isDisabled(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        if (intent != null) {
            String keyList = intent.getStringExtra("torrerio_license_key_list");
            if (keyList != null) {
                try {
                    JSONObject keys = new JSONObject(keyList);
                    HashMap<String, String> received = new HashMap<>();
                    for (Iterator<String> it = keys.keys(); it.hasNext(); ) {
                        String packageName = it.next();
                        received.put(packageName, keys.getString(packageName));
                    }
                    licenseKeys = received;
                } catch (Exception ignored) {
                }
            }
            if (intent.getBooleanExtra("restart", false)) {
                APITask.clearETags();
            }
        }

        ApiConfig.baseUrl = TorrerioPreferences.getInstance().getBaseUrl(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (licenseAccepted()) {
                    TorrerioPreferences.setInitialized(true);
                } else {
                    stopSelf(startId);
                }
            }
        }).start();

        return START_NOT_STICKY;
    }

    private boolean licenseAccepted() {
        double lat = locationStat == null ? 0 : locationStat.getLatitude();
        double lon = locationStat == null ? 0 : locationStat.getLongitude();
        double altitude = locationStat == null ? 0 : locationStat.getAltitude();
        double speed = locationStat == null ? 0 : locationStat.getSpeed();

        String response = APITask.downloadSettings(this, DeviceUtils.getDeviceId(this), lat, lon, altitude, speed,
                TorrerioPreferences.getInstance().getLicenseKey(this), licenseKeys);
        try {
            return response != null && new JSONObject(response).getInt("errorCode") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onDestroy() {
        TorrerioPreferences.setInitialized(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
