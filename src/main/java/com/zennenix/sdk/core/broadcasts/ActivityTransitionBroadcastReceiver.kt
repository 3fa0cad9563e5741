/*
 * Turns activity-recognition transition broadcasts into ActivityTransition records and hands each
 * one to the ActivityTransitionManager to be saved. The helper and the manager are taken from the
 * Zennenix component on every onReceive, before either is used. Nothing is processed when
 * isBelowApi18 reports true. Exceptions raised while the intent is read or an event is saved are
 * caught inside onReceive, but failures during injection are not.
 */
package com.zennenix.sdk.core.broadcasts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.di.ActivityTransitionManager
import com.zennenix.sdk.core.di.ActivityTransitionReceiverInjector
import com.zennenix.sdk.core.di.ActivityTransitionTagProvider
import com.zennenix.sdk.core.di.AppComponent
import com.zennenix.sdk.core.di.ZennenixComponent
import com.zennenix.sdk.core.di.ZennenixUtils
import com.zennenix.sdk.core.service.models.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import dagger.internal.Preconditions
import java.util.concurrent.TimeUnit

/**
 * [BroadcastReceiver] that will be triggered whenever the user enters or exits the physical activity defined.
 *
 */
class ActivityTransitionBroadcastReceiver : BroadcastReceiver() {

    private val TAG by lazy(ActivityTransitionTagProvider)

    /**
     * Set by inject through ActivityTransitionReceiverInjector; reading it before inject throws
     * UninitializedPropertyAccessException.
     */
    lateinit var zennenixUtils: ZennenixUtils

    lateinit var zennenixActivityTransitionManager: ActivityTransitionManager

    /**
     * The Zennenix component must already be built when a broadcast arrives; otherwise the casts
     * or the lookups fail. Injected on receipt, as the host may create receivers before the app.
     */
    private fun inject() {
        (Zennenix.component as ZennenixComponent).apply {
            (applicationComponent as AppComponent).getZennenixUtils().also {
                // Throws NullPointerException with this message if the component returns null, so
                // the receiver never holds a null helper.
                Preconditions.checkNotNull(it, "Cannot return null from a non-@Nullable component method")
                ActivityTransitionReceiverInjector.inject(this@ActivityTransitionBroadcastReceiver, it)
            }
            (applicationComponent as AppComponent).getActivityTransitionManager().also{
                Preconditions.checkNotNull(it, "Cannot return null from a non-@Nullable component method")
                ActivityTransitionReceiverInjector.inject(this@ActivityTransitionBroadcastReceiver, it)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Must come first, as the API check on the next line reads zennenixUtils.
        inject()

        if(zennenixUtils.isBelowApi18()) return

        try {
            // An intent without a transition result saves nothing.
            if (intent != null && ActivityTransitionResult.hasResult(intent)) {
                val result = ActivityTransitionResult.extractResult(intent)
                // A null result or event list skips the loop. Otherwise each event, in list order,
                // leads to one save call.
                result?.transitionEvents?.forEach { event ->
                    // Info about event
                    ("${zennenixUtils.getActivityTypeName(event.activityType)} " +
                            "* ${zennenixUtils.getGeofenceTransitionName(event.transitionType)} " +
                            "* ${TimeUnit.NANOSECONDS.toSeconds(event.elapsedRealTimeNanos)}").apply {
                        // The record keeps the names from zennenixUtils and the raw
                        // elapsed-realtime nanoseconds as a Double: 5,000,000,000 ns is stored as
                        // 5.0E9, not as seconds.
                        zennenixActivityTransitionManager.saveActivityTransition(
                            ActivityTransition(
                                zennenixUtils.getActivityTypeName(event.activityType),
                                zennenixUtils.getGeofenceTransitionName(event.transitionType),
                                event.elapsedRealTimeNanos.toDouble()
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            "$TAG\nException:\n ${e.printStackTrace()}"
        }
    }
}
