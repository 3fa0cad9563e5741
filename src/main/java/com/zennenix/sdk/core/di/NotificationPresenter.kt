/*
 * Builds and posts local notifications for SDK notification payloads. showNotification prepares an
 * intent to ZennenixMainActivity carrying the payload and starts a sound coroutine. It then asks
 * Glide for a 256x256 bitmap of the payload image, and NotificationImageListener calls back into
 * createAndNotify with or without that bitmap. createAndNotify names a channel after the app label
 * and registers it on API 26 and later. It then posts a high-priority, auto-cancelling
 * notification whose tap opens the intent. The data manager comes from the application component
 * in init, so Zennenix.component must be set before construction.
 */
package com.zennenix.sdk.core.di

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat

import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.R
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.ui.ZennenixMainActivity
import com.bumptech.glide.Glide

import dagger.internal.Preconditions

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class NotificationPresenter {
    lateinit var zennenixDataManager: ZennenixDataManager

    private val TAG by lazy { ZennenixNotificationService::class.java.simpleName }

    init {
        val manager: ZennenixDataManager =
            ((Zennenix.component as ZennenixComponent).applicationComponent as ApplicationComponentImpl).dataManager()
        // Throws NullPointerException with this message if the component returns no data manager.
        Preconditions.checkNotNull(manager, "Cannot return null from a non-@Nullable component method")
        zennenixDataManager = manager
    }

    fun showNotification(context: Context, notification: Notification) {
        val intent = Intent(context, ZennenixMainActivity::class.java)
        intent.putExtra("notification", notification)
        intent.putExtra("foreground_mode", false)

        val threadId = notification.threadId
        val imageSource = notification.image?.url
        val id = notification.id
        val smallIcon = zennenixDataManager.getNotificationSmallIcon()
        val soundResource = R.raw.zennenix_notification
        val text = notification.text
        val title = notification.title
        // The sound coroutine runs in GlobalScope, not tied to any lifecycle, in parallel with the
        // image load.
        GlobalScope.launch {
            notificationSoundCoroutine(context)
        }
        // The load runs in the background and its result arrives only through the listener; a null
        // image URL makes the load fail, so the notification is still posted without a large icon.
        Glide.with(context).asBitmap().load(imageSource)
            .listener(
                NotificationImageListener(
                    this,
                    context,
                    threadId,
                    intent,
                    id,
                    smallIcon,
                    soundResource,
                    text,
                    title
                )
            )
            .submit(256, 256)

    }

    fun createAndNotify(
        context: Context,
        notificationId: Int,
        intent: Intent,
        smallIcon: Int,
        largeIcon: Bitmap?,
        title: String?,
        text: String,
        notificationColor: String,
        notificationSound: Uri,
        threadId: String?
    ) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var channel: String
        // The channel id and name are the app label, for example "Maps"; if labelRes is not a
        // readable string resource, getString throws and the package name is used instead.
        try {
            val appName: CharSequence = context.getString(context.applicationInfo.labelRes)
            channel = appName.toString()
        } catch (e: Exception) {
            channel = context.packageName
        }

        // Channels exist only from API 26 on; for an id that already exists, Android keeps the
        // sound, light and vibration settings it was first created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.setSound(
                notificationSound,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            notificationChannel.enableLights(true)
            // An empty colour skips parsing; a non-empty one must be in a form Color.parseColor
            // accepts, such as "#RRGGBB".
            if (notificationColor.isNotEmpty()) {
                notificationChannel.lightColor = Color.parseColor(notificationColor)
            }
            notificationChannel.enableVibration(true)
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(context, channel)
        // The title is set only when it is non-null and non-empty.
        if (title?.isNotEmpty() == true) notificationBuilder.setContentTitle(title)
        notificationBuilder.setContentText(text)
        notificationBuilder.setLargeIcon(largeIcon)
        notificationBuilder.priority = NotificationCompat.PRIORITY_HIGH
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        notificationBuilder.setSound(notificationSound)
        notificationBuilder.setAutoCancel(true)
        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(text)
        notificationBuilder.setStyle(bigTextStyle)
        if (smallIcon != 0) notificationBuilder.setSmallIcon(smallIcon)
        if (notificationColor.isNotEmpty()) {
            notificationBuilder.color = Color.parseColor(notificationColor)
            // Lights blink 500 ms on and 500 ms off; these builder settings matter on devices
            // below API 26, where there is no channel.
            notificationBuilder.setLights(Color.parseColor(notificationColor), 500, 500)
        }
        // A non-empty threadId puts notifications sharing it into one group.
        if (threadId?.isNotEmpty() == true) notificationBuilder.setGroup(threadId)
        // NEW_TASK lets the activity start from the notification outside any existing task, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
        // The notification id doubles as the request code, so each id gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras when an id repeats.
        notificationBuilder.setContentIntent(
            PendingIntent.getActivity(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        )
        // Posting with an id already shown replaces that notification.
        notificationManager.notify(notificationId, notificationBuilder.build())
    }

}
