package com.seltetro.sdk.beacon;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BeaconBroadcast {

    /**
     * Sends the hit within this app, as GeofenceBroadcast does for geofences.
     */
    public static void send(Context context, BeaconTrigger trigger) {
        Intent intent = new Intent("com.seltetro.sdk.beacon.ACTION_BEACON_HIT");
        intent.putExtra("com.seltetro.sdk.beacon.EXTRA_HIT_TRIGGER", trigger);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
