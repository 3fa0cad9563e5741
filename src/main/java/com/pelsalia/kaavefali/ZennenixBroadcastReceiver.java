/*
 * Logs the action type and value extras of broadcasts that carry the Zennenix template result
 * action. It ignores every other action and does nothing else with the data.
 */
package com.pelsalia.kaavefali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ZennenixBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.zennenix.sdk.templateresultaction")) {
            Log.d("ZennenixTemplate", "received action type:" + intent.getStringExtra("ZENNENIX_ACTION_TYPE"));
            Log.d("ZennenixTemplate", "received action value:" + intent.getStringExtra("ZENNENIX_ACTION_VALUE"));
        }
    }
}
