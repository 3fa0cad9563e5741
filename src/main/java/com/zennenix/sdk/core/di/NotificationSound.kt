package com.zennenix.sdk.core.di

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.zennenix.sdk.core.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The notification presenter under the name its log tag comes from. */
internal typealias ZennenixNotificationService = NotificationPresenter

/** Plays the SDK's notification sound once. */
suspend fun notificationSoundCoroutine(context: Context) = withContext(Dispatchers.Main) {
    MediaPlayer.create(
        context,
        R.raw.zennenix_notification,
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        0
    )?.apply {
        setOnCompletionListener { it.release() }
        start()
    }
    Unit
}
