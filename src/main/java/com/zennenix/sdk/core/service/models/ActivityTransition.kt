package com.zennenix.sdk.core.service.models

/** One physical-activity transition: names from DeviceInfo, time in elapsed-realtime nanoseconds. */
data class ActivityTransition(
    val activityType: String,
    val transitionType: String,
    val elapsedRealTimeNanos: Double
)
