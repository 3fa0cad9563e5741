package com.zennenix.sdk.core.di

import com.google.android.gms.tasks.OnFailureListener

/**
 * Stateless, so one instance is shared by every removal task.
 */
object ActivityTransitionRemoveFailureHandler : OnFailureListener {

    override fun onFailure(e: java.lang.Exception) {
        // The failure is ignored
    }

}
