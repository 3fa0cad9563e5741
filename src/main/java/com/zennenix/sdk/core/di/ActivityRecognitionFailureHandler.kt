/*
 * Failure listener for activity recognition tasks that drops the exception without reporting it.
 */
package com.zennenix.sdk.core.di

import com.google.android.gms.tasks.OnFailureListener

object ActivityRecognitionFailureHandler : OnFailureListener {

    override fun onFailure(e: java.lang.Exception) {
        // The failure is ignored
    }

}
