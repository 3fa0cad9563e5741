/*
 * Stores the running state that the host app reports. A broadcast with action
 * com.zennenix.sdk.hostapp has its boolean extra saved under ZENNENIX_IS_HOST_APP_RUNNING in the
 * injected SharedPreferences. Component setup and injection run first, and any failure there is
 * only printed.
 */
package com.zennenix.sdk.broadcastreceiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zennenix.sdk.di.component.ZennenixSdkComponent;

import javax.inject.Inject;

public class HostAppRunningStatusReceiver extends BroadcastReceiver {

    @Inject
    SharedPreferences mSharedPreferences;

    @Override public void onReceive(Context context, Intent intent) {

        try{
            if (ZennenixSdkComponent.getBaseComponent() == null) {
                ZennenixSdkComponent.init((Application) context.getApplicationContext());
            }
            ZennenixSdkComponent.getBaseComponent().inject(this);
        }catch (Exception e){
            // If setup failed, mSharedPreferences stays null, so the write below throws, and the
            // second catch prints that too.
            e.printStackTrace();
        }

        if(intent == null){
            return;
        }

        if(intent.getAction().equals("com.zennenix.sdk.hostapp")) {
            try{
                // A missing extra reads as false, so a broadcast without it records the host as
                // not running.
                boolean check = intent.getBooleanExtra("ZENNENIX_HOST_APP_RUNNING_STATUS", false);
                mSharedPreferences.edit().putBoolean("ZENNENIX_IS_HOST_APP_RUNNING", check).apply();

            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
