/*
 * Feeds Wi-Fi signal strength changes to WifiSignalTracker while
 * TorrerioService.startRealTimeTracking is set, and reinitializes the tracker with the context on
 * any other broadcast.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import net.torrerio.domain.WifiSignalTracker;
import net.torrerio.service.TorrerioService;

//This class is to receive any RSSI Change, if realtime mode is triggered
public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (WifiManager.RSSI_CHANGED_ACTION.equals(intent.getAction())) {
            if (TorrerioService.startRealTimeTracking) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    WifiSignalTracker.getInstance();
                    // getInt returns 0 if the new RSSI extra is absent, and that 0 is passed on as
                    // the reading.
                    WifiSignalTracker.updateRssi(
                            extras.getInt(WifiManager.EXTRA_NEW_RSSI));
                }
            }
        }else{
	    	// Any non-RSSI action lands here, whatever the realtime tracking flag is set to.
	    	WifiSignalTracker.getInstance().initialize(context);
	    }

    }

}
