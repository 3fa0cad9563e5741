package com.zennenix.sdk.core.service.models

/**
 * The JSON under the "zennenixRemoteNotification" push key. Type "reference" gives a [url] to post
 * [data] to; type "content" carries the notification itself as JSON in data["notification"].
 */
data class ZennenixRemoteNotification(
    val type: String?,
    val url: String?,
    val data: Map<String, String>
)
