/*
 * Tracks radio, network and SIM changes into shared static state. A service-state broadcast
 * updates AppInfoProvider.serviceState and TorrerioService.isRoaming, counting the device as
 * roaming only when the SIM and network countries differ. A connectivity broadcast updates
 * NetworkState and, in realtime tracking, starts a shared 5-second timer that releases
 * NetworkStateManager. A SIM loaded with an IMSI different from the one given at construction
 * schedules an alarm a minute later. The three action checks are independent ifs.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Timer;
import java.util.TimerTask;

import net.torrerio.scheduler.AlarmScheduler;
import net.torrerio.domain.AppInfoProvider;
import net.torrerio.domain.NetworkState;
import net.torrerio.manager.ConfigManager;
import net.torrerio.manager.ListenerRegistry;
import net.torrerio.service.TorrerioService;
import net.torrerio.utils.DeviceUtils;
import net.torrerio.utils.NetworkStateManager;

public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * Static, so one pending release timer is shared by all instances; null means none is
     * scheduled.
     */
    static Timer timer;
    /**
     * The IMSI captured when the receiver was built; it is never updated here, so every later SIM
     * load with a different IMSI schedules another alarm.
     */
    private String imsi;

    public ConnectivityReceiver(String currentIMSI) {
        imsi = currentIMSI;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("android.intent.action.SERVICE_STATE")) {
            if (ListenerRegistry.phoneStateListener != null)
                AppInfoProvider.unregisterListener(context, ListenerRegistry.phoneStateListener);
            // From Lollipop the extras carry a voice registration value and separate roaming
            // types; older releases give a state int and a roaming flag instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppInfoProvider.serviceState = intent.getExtras().getInt("voiceRegState");

                // A nonzero roaming type alone does not decide it: the country check does, so
                // roaming inside the SIM's own country counts as not roaming.
                if (intent.getExtras().getInt("dataRoamingType") != 0
                        || intent.getExtras().getInt("voiceRoamingType") != 0)
                    TorrerioService.isRoaming = isRoamingAbroad(context);
                else
                    TorrerioService.isRoaming = false;
            } else {
                AppInfoProvider.serviceState = intent.getExtras().getInt("state");

                boolean isCurrentlyRoaming = intent.getExtras().getBoolean("roaming");
                if (isCurrentlyRoaming)
                    TorrerioService.isRoaming = isRoamingAbroad(context);
                else
                    TorrerioService.isRoaming = false;
            }
        }
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // Starts from the noConnectivity flag; the NetworkInfo below, when present, overrides
            // it.
            boolean isConnected = !intent.getBooleanExtra("noConnectivity", false);
            NetworkState.isConnected = isConnected;
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo != null) {
                int networkType = networkInfo.getType();
                // Types above 9 are not stored, which leaves the previous type in place.
                if (networkType <= 9)
                    NetworkState.networkType = networkType;

                NetworkState.isConnected = networkInfo.isConnected();
                NetworkState.isRoaming = networkInfo.isRoaming();

                if (ConfigManager.getInstance().realtimeTrackingEnabled) {
                    NetworkState.networkInfo = networkInfo;

                    // Only the first broadcast schedules a release; later ones within the 5000 ms
                    // window just refresh networkInfo, so the release runs 5 s after the first
                    // broadcast, not the last.
                    if (timer == null) {
                        timer = new Timer();
                        timer.schedule(new TimerTask() {

                            @Override
                            public void run() {
                                NetworkStateManager networkStateManager = NetworkStateManager
                                        .getInstance();
                                networkStateManager.release(context);
                                if (timer != null) {
                                    timer.cancel();
                                    timer.purge();
                                    timer = null;
                                }
                            }
                        }, 5000);
                    }
                }
            }
        }

        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras
                        .getString("ss");
                if (state != null) {
                    if (state.equals("LOADED")) {
                        final String currentImsi = DeviceUtils
                                .getImsi(context);
                        if (!TextUtils.equals(imsi, currentImsi)) {
                            // The Handler binds to the calling thread's Looper and runs the alarm
                            // 60 * 1000 = 60000 ms later.
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    AlarmScheduler.getInstance();
                                    AlarmScheduler.setAlarm(context, true);
                                }
                            }, 60 * 1000);
                        }

                    }
                }
            }

        }
    }

    /**
     * Returns true only when both country ISO codes are non-empty and differ, e.g. SIM de with
     * network fr; a missing code on either side yields false.
     */
    private static boolean isRoamingAbroad(Context context) {
        boolean isRoaming = false;

        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel.getSimCountryIso() != null
                && tel.getSimCountryIso().length() != 0
                && tel.getNetworkCountryIso() != null
                && tel.getNetworkCountryIso().length() != 0) {

            if (!tel.getSimCountryIso().equals(tel.getNetworkCountryIso()))
                isRoaming = true;
        }

        return isRoaming;
    }
}
