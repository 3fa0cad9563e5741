/*
 * Turns system Bluetooth state broadcasts into SDK actions. When the adapter reports on, it starts
 * the Zennenix service unless the ZENNENIX_CANCEL_AUTOSTART preference is true. When the adapter
 * reports turning off, it sends a local broadcast carrying a stop flag. Before acting, onReceive
 * builds the SDK component from the application context if none exists, then injects the
 * preferences it reads.
 */
package com.zennenix.sdk.broadcastreceiver;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.service.Zennenix;

import javax.inject.Inject;

public class BluetoothStatusChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothStatus";

    @Inject SharedPreferences mSharedPreferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ZennenixSdkComponent.getBaseComponent() == null) {
            ZennenixSdkComponent.init((Application) context.getApplicationContext());
        }
        // Injection has to happen before the switch, because the STATE_ON branch reads
        // mSharedPreferences.
        ZennenixSdkComponent.getBaseComponent().inject(this);
        final String action = intent.getAction();

        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra yields ERROR, which matches no case and does nothing, the same as
            // STATE_OFF and STATE_TURNING_ON.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch(state){
                case BluetoothAdapter.STATE_ON:
                     if(!mSharedPreferences.getBoolean("ZENNENIX_CANCEL_AUTOSTART", false))
                        context.startService(new Intent(context, Zennenix.class));

                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // Stopping is handled by the Zennenix service itself
                    Intent statusIntent = new Intent("BROADCAST_CHANGE_STATE_ZENNENIX");
                    statusIntent.putExtra("BROADCAST_STOP_ZENNENIX", true);

                    LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent);

                    break;
            }
        }
    }
}
