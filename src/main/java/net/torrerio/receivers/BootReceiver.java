/*
 * Starts the SDK from stored preferences when a broadcast arrives and the SDK is not yet
 * initialized. The custom start action counts only when its package_name extra names this app; any
 * other action initializes straight away. initializeSdk builds TorrerioOptions from the saved
 * license key, priority and base URL and passes them to Torrerio.initialize.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.torrerio.exceptions.LicenseException;
import net.torrerio.manager.TorrerioPreferences;
import net.torrerio.sdk.Torrerio;
import net.torrerio.sdk.TorrerioOptions;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        TorrerioPreferences.getInstance();
        // Nothing to do once the preferences report the SDK as initialized.
        if (TorrerioPreferences.isInitialized(context)) return;

        if ("net.torrerio.sdk.start".equals(intent.getAction())) {
            if (intent.getExtras() == null) return;
            final String packageName = intent
                    .getExtras().getString("package_name");
            // A start broadcast that carries another package name, or none, is ignored.
            if (!TextUtils.equals(packageName, context.getPackageName())) return;
            initializeSdk(context);
        } else {
            initializeSdk(context);
        }
    }

    private static void initializeSdk(Context context) {

        try {
            final String licenseKey = TorrerioPreferences.getInstance()
                    .getLicenseKey(context);
            final int priority = TorrerioPreferences.getPriority(context);
            final String uploadUrl = TorrerioPreferences.getInstance()
                    .getBaseUrl(context);


            final String priorityString = String.valueOf(priority);

            Torrerio.initialize(new TorrerioOptions.Builder(context
                                                                    .getApplicationContext())
                                        .setPriority(priority)
                                        .setLicenseKey(licenseKey)
                                        .setWebServiceEndpoint(uploadUrl)
                                        .build(), true);
        } catch (LicenseException exception) {
            // A license failure is only printed, and the receiver returns without retrying.
            exception.printStackTrace();
        }
    }
}
