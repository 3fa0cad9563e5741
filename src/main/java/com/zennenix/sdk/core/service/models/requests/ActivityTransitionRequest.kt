package com.zennenix.sdk.core.service.models.requests

import com.zennenix.sdk.core.service.models.ActivityTransition

/** Body of POST activityTransition. */
data class ActivityTransitionRequest(
    val accessToken: String,
    val activityTransition: ActivityTransition,
    val date: String,
    val sdkVersion: String
)
