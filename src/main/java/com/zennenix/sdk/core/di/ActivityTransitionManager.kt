/*
 * Registers or removes Google Play services activity transition updates based on the stored init
 * response. Events are delivered as broadcasts to ActivityTransitionBroadcastReceiver through the
 * PendingIntent from createPendingIntent. Registration uses the request from
 * buildTransitionRequest. Removal rebuilds the same PendingIntent so that it matches the
 * registration. Separately, saveActivityTransition hands transition models to the data sender.
 */
package com.zennenix.sdk.core.di

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.broadcasts.ActivityTransitionBroadcastReceiver
import com.zennenix.sdk.core.service.models.ActivityTransition
import com.zennenix.sdk.core.service.models.responses.isActivityTransitionEventEnabled
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity

class ActivityTransitionManager(
    val context: Context,
    val zennenixPermissionManager: ZennenixPermissionManager,
    val zennenixDataManager: ZennenixDataManager,
    val zennenixApiManager: ZennenixDataSender,
) {

    /**
     * Runs member injection from Zennenix.component at construction time, so that component has to
     * be available before any instance is created.
     */
    init {
        Zennenix.component.inject(this)
    }

    fun updateActivityTransitions() {
        try {
            // With no stored init response, the method neither registers nor removes anything.
            val initResponse = zennenixDataManager.getInitResponse()
            if (initResponse !== null) {
                if (initResponse.isActivityTransitionEventEnabled()) {
                    // Without ACCESS_FINE_LOCATION the method returns early, and any existing
                    // registration is left in place.
                    if (!zennenixPermissionManager.isPermissionGranted(
                            context,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        return
                    }
                    // Requests the ten transitions from buildTransitionRequest; failures of this
                    // task go to ActivityRecognitionFailureHandler and are ignored.
                    val task =
                        ActivityRecognition.getClient(context).requestActivityTransitionUpdates(
                            buildTransitionRequest(),
                            createPendingIntent()
                        )
                    task.addOnSuccessListener(ActivityRequestSuccessListener)
                    task.addOnFailureListener(ActivityRecognitionFailureHandler)
                } else {
                    // When the feature is disabled, the PendingIntent is rebuilt with the same
                    // request code and receiver Intent so the removal targets the earlier
                    // registration; the success listener receives that same intent.
                    createPendingIntent()?.let { pendingIntent ->
                        ActivityRecognition.getClient(context)
                            .removeActivityTransitionUpdates(pendingIntent).apply {
                                addOnSuccessListener(RemoveTransitionSuccessListener(pendingIntent))
                                addOnFailureListener(ActivityTransitionRemoveFailureHandler)
                            }
                    }
                }
            }
        } catch (e: java.lang.Exception) {
            // Any exception from reading the init response or submitting the request is printed
            // and swallowed, so callers never see it.
            e.printStackTrace()
        }
    }


    /**
     * Request code 4 and the explicit Intent for ActivityTransitionBroadcastReceiver identify this
     * PendingIntent; registration and removal both depend on these values staying identical.
     */
    fun createPendingIntent() = PendingIntent.getBroadcast(
        context,
        4,
        Intent(
            context,
            ActivityTransitionBroadcastReceiver::class.java
        ),
        0
    )

    /**
     * Forwards the model unchanged to ZennenixDataSender.sendActivityTransition, with no check of
     * the init response or permissions.
     */
    fun saveActivityTransition(activityTransition: ActivityTransition) {
        zennenixApiManager.sendActivityTransition(activityTransition)
    }

    fun buildTransitionRequest(): ActivityTransitionRequest {
        // Enter and exit transitions for each tracked activity type
        val list = mutableListOf<com.google.android.gms.location.ActivityTransition>()
        val activities = listOf(
            DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
            DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING
        )

        activities.forEach { detectedActivity ->
            val enterTransition = com.google.android.gms.location.ActivityTransition.Builder()
                .setActivityType(detectedActivity)
                .setActivityTransition(com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
            val exitTransition = com.google.android.gms.location.ActivityTransition.Builder()
                .setActivityType(detectedActivity)
                .setActivityTransition(com.google.android.gms.location.ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
            // For 5 activity types this adds 10 transitions in total, with ENTER before EXIT for
            // each type, in the order of the activities list.
            list.add(enterTransition)
            list.add(exitTransition)
        }

        return ActivityTransitionRequest(list)
    }

    companion object {
        private val TAG by lazy { "${ActivityTransitionManager::class.java.simpleName}: " }
    }

}
