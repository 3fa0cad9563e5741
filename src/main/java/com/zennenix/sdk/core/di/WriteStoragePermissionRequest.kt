/*
 * Requests WRITE_EXTERNAL_STORAGE, or awaits a request already pending, then acts on the result. A
 * grant leads to sendScreenshot and a denial leads to onStoragePermissionDenied. The context must
 * be an Activity; a null or non-Activity context throws at the cast before any request is made.
 */
package com.zennenix.sdk.core.di

import android.Manifest
import android.app.Activity
import android.content.Context

/**
 * Requests WRITE_EXTERNAL_STORAGE permission.
 */
internal suspend fun TemplateController.requestWriteStoragePermission(context: Context?) {
    with(preferences) {
        val activity = context as Activity
        // Waits for a request already in progress instead of starting a new one
        val requestPermission =
            if (pendingRequest.get() != null) awaitPendingResult() else requestPermissions(
                activity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )

        run {
            // Only the storage permission is acted on, so an awaited request for other permissions
            // leads to neither call.
            for (permission in requestPermission.grantedPermissions) {
                when (permission) {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        sendScreenshot(activity = activity)
                    }
                }
            }
            for (permission in requestPermission.deniedPermissions) {
                when (permission) {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE -> {
                        onStoragePermissionDenied()
                    }
                }
            }
        }
    }
}
