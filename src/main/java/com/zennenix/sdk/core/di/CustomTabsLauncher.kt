/*
 * Opens a URI in a Custom Tab tied to the browser package that CustomTabsPackageResolver finds for
 * the activity. When no package is found, the URI goes to an optional FallbackListener instead.
 */
package com.zennenix.sdk.core.di

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

class CustomTabsLauncher () : CustomTabsController {
    companion object{
        fun launchCustomTab(activity: Activity, customTabsIntent: CustomTabsIntent, uri: Uri, fallbackListener: FallbackListener?){
            val packageName = CustomTabsPackageResolver.findPackage(activity)
            // With no package found and a null fallbackListener, the call returns without opening
            // anything.
            if(packageName == null){
                fallbackListener?.let {
                    it.openUri(activity, uri)
                }
            }else{

                // Play Store links are not bound to the custom tabs browser package
                if(!uri.toString().contains("play.google.com")){
                    customTabsIntent.intent.setPackage(packageName)
                }
                // setFlags replaces any flags already set on the intent rather than adding to
                // them.
                customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                customTabsIntent.launchUrl(activity, uri)
            }
        }
    }

    var customTabsClient: CustomTabsClient? = null
    var serviceConnection: CustomTabsServiceConnection? = null

    interface FallbackListener{
        fun openUri(activity: Activity, uri: Uri)
    }
}
