/*
 * Announces a geofence hit to in-process listeners with a local broadcast that carries the
 * Parcelable GeofenceTrigger as an extra under a fixed key.
 */
package com.seltetro.sdk.geofence;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class GeofenceBroadcast {

    public static void sendHit(Context context, GeofenceTrigger trigger) {
        Intent intent = new Intent("com.seltetro.sdk.geofence.ACTION_GEOFENCE_HIT");
        intent.putExtra("com.seltetro.sdk.geofence.EXTRA_HIT_TRIGGER", trigger);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }


}
