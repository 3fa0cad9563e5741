/*
 * Turns system broadcasts for hotspot, Wi-Fi, Bluetooth, ringer, airplane mode, GPS, headset and
 * low storage into ScreenStateListener.onSettingChanged(action, on/off) calls. Each is gated by
 * its own ConfigManager flag. Only clear on or off states are reported, and transitional or other
 * states are dropped. GPS is read from LocationManager rather than the intent, and it is reported
 * only when it differs from lastGpsState kept in this instance.
 */
package net.torrerio.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;

import net.torrerio.listeners.ScreenStateListener;
import net.torrerio.manager.ConfigManager;

/**
 * Used to get settings changed event
 */
public class SettingChangedReceiver extends BroadcastReceiver {

    private ScreenStateListener listener;
    /**
     * Starts false, so a first providers-changed broadcast with GPS still off is not reported.
     */
    private boolean lastGpsState;

    public SettingChangedReceiver(ScreenStateListener screenStateListener) {
        listener = screenStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // The hotspot check stands apart from the else-if chain below, which handles at most one
        // of the remaining actions per broadcast.
        if (ConfigManager.getInstance().wifiApStateEnabled &&
                "android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
            if (intent.getExtras() != null) {
                final int state = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE, -1);
                // Values other than 13 and 11, including the -1 default, are ignored.
                switch (state) {
                    case 13: // hotspot enabled
                        listener.onSettingChanged(action, true);
                        break;
                    case 11: // hotspot disabled
                        listener.onSettingChanged(action, false);
                        break;
                }
            }
        }

        if (ConfigManager.getInstance().wifiStateEnabled &&
                WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int wifiState = intent.getExtras().getInt(
                    WifiManager.EXTRA_WIFI_STATE, -1);
            // WIFI_STATE_ENABLING, WIFI_STATE_DISABLING, WIFI_STATE_UNKNOWN and the -1 default
            // pass without a callback.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_ENABLED:
                    listener.onSettingChanged(action, true);
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    listener.onSettingChanged(action, false);
                    break;
                default:
                    break;
            }
        } else if (ConfigManager.getInstance().bluetoothEnabled &&
                BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            final int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, -1);
            // Intermediate Bluetooth states such as STATE_TURNING_ON are ignored.
            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    listener.onSettingChanged(action, true);
                    break;
                case BluetoothAdapter.STATE_OFF:
                    listener.onSettingChanged(action, false);
                    break;
            }
        } else if (ConfigManager.getInstance().ringerModeEnabled &&
                AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action)) {
            final int state = intent.getIntExtra(
                    AudioManager.EXTRA_RINGER_MODE, -1);
            // RINGER_MODE_VIBRATE and the -1 default produce no callback.
            switch (state) {
                case AudioManager.RINGER_MODE_SILENT:
                    listener.onSettingChanged(action, false);
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    listener.onSettingChanged(action, true);
                    break;
            }
        } else if (ConfigManager.getInstance().airplaneModeEnabled &&
                Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            // A missing state extra counts as airplane mode off.
            final boolean enabled = intent.getBooleanExtra("state", false);
            listener.onSettingChanged(action, enabled);
        } else if (ConfigManager.getInstance().locationEnabled &&
                LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {

            final boolean state;
            try {
                // The state comes from querying the GPS provider, so any provider change triggers
                // a check, but only a GPS on/off flip is reported.
                state = ((LocationManager) context.getSystemService(
                        Context.LOCATION_SERVICE)).isProviderEnabled(
                        LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                // If the query fails, the event is dropped and lastGpsState is left unchanged.
                e.printStackTrace();
                return;
            }

            if (lastGpsState != state) {
                lastGpsState = state;
                listener.onSettingChanged(action, state);
            }
        } else if (ConfigManager.getInstance().headsetPlugEnabled &&
                Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // -1 is the default when the state extra is missing, and it is ignored along with
            // other unknown values.
            final int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0: // HEADSET_DISCONNECTED
                    listener.onSettingChanged(action, false);
                    break;

                case 1: // HEADSET_CONNECTED
                    listener.onSettingChanged(action, true);
                    break;

                default:
                    break;
            }
        } else if (ConfigManager.getInstance().storageLowEnabled &&
                Intent.ACTION_DEVICE_STORAGE_LOW.equals(action)) {
            // Low storage has no off counterpart here, so it is always reported as true.
            listener.onSettingChanged(action, true);
        }
    }
}
