package com.zennenix.sdk.core.service.models.requests

/** Body of POST interaction: one VIEW or CLICK on a notification, template or component. */
data class InteractionRequest(
    val accessToken: String,
    val transactionId: String?,
    val eventType: String,
    val eventActionType: String?,
    val eventActionValue: String?,
    val eventPushId: String?,
    val eventTemplateId: String?,
    val eventComponentId: Int?,
    val eventFeedback: String?,
    val date: String,
    val sdkVersion: String
)
