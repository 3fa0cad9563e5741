package com.zennenix.sdk.core.service.models.responses

import com.zennenix.sdk.core.service.models.Notification

/** Answer of the wifi, beacon, interaction, activity transition and "reference" push calls. */
data class EventResponse(val result: Boolean, val notification: Notification?)
