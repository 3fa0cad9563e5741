/*
 * Dispatches device-state, speed-test and promotion-widget requests to the SdkCommandListener
 * given at construction, for broadcasts whose package_name extra names this app.
 */
package net.torrerio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.torrerio.listeners.SdkCommandListener;
import net.torrerio.domain.VlxSpeedTest;

public class STReceiver extends BroadcastReceiver {

    private SdkCommandListener listener;

    public STReceiver(SdkCommandListener commandListener) {
        listener = commandListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String packageName = extras
                    .getString("package_name");
            if (TextUtils.equals(packageName, context.getPackageName())) {
                String action = intent.getAction();
                // The transaction id is read for every action but passed only to the device-state
                // and speed-test callbacks.
                String id = extras.getString("vlx_transaction_id");
                // Actions that match none of the three branches are ignored.
                if (action.equals("vlx_device_state")) {
                    listener.onDeviceStateRequested(id);
                } else if (action.equals("vlx_st_test")) {
                    // The test parameters arrive as a parcelled VlxSpeedTest; the listener gets
                    // null if the vlx_st_obj extra is missing.
                    VlxSpeedTest vlxSpeedTest = extras
                            .getParcelable("vlx_st_obj");

                    listener.onSTFunctionTriggered(vlxSpeedTest, id);
                } else if (action.equals("net.torrerio.sdk.PROMOTION_WIDGET")) {
                    // The three widget strings are passed through unchecked, so any of them may be
                    // null.
                    String htmlUrl = extras
                            .getString("vlx_html_url");
                    String appName = extras
                            .getString("vlx_app_name");
                    String htmlContent = extras
                            .getString("vlx_html_content");

                    listener.onPromotionWidgetRequested(htmlUrl, appName, htmlContent);

                }
            }
        }
    }

}
