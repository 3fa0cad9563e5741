package com.zennenix.sdk.core.di

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection

/** Marks a holder of a Custom Tabs client and connection. */
interface CustomTabsController

object CustomTabsPackageResolver {
    /** The package of a browser that serves Custom Tabs (the default one first), or null. */
    fun findPackage(context: Context): String? = CustomTabsClient.getPackageName(context, null)
}

/** Keeps the bound Custom Tabs client in the launcher and warms the browser up. */
class CustomTabsConnection(private val launcher: CustomTabsLauncher) : CustomTabsServiceConnection() {
    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        launcher.customTabsClient = client
        client.warmup(0)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        launcher.customTabsClient = null
    }
}

/** Without a Custom Tabs browser the link opens in any browser. */
class FallbackAction(
    private val controller: TemplateController,
    private val context: Context,
    private val requestCode: Int
) : CustomTabsLauncher.FallbackListener {
    override fun openUri(activity: Activity, uri: Uri) {
        controller.openUriInternal(context, uri, requestCode)
    }
}
