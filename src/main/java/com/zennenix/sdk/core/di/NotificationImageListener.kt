/*
 * Glide listener that posts a notification once the large-icon bitmap load finishes, whether or
 * not it succeeded. Both callbacks route to postNotification. That method adds the data manager's
 * colour and a sound URI built from the raw resource id, then hands everything to
 * NotificationPresenter.createAndNotify.
 */
package com.zennenix.sdk.core.di

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

internal class NotificationImageListener(
    private val presenter: NotificationPresenter,
    private val context: Context,
    private val threadId: String?,
    private val intent: Intent,
    private val notificationId: Int,
    private val smallIcon: Int,
    private val soundResource: Int,
    private val text: String,
    private val title: String?
) : RequestListener<Bitmap> {

    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Bitmap>?,
        isFirstResource: Boolean
    ): Boolean {
        // A failed image load still posts the notification, just without a large icon.
        postNotification(null)
        // Returning false lets Glide carry on with its own failure handling instead of treating
        // the event as consumed.
        return false
    }

    override fun onResourceReady(
        resource: Bitmap?,
        model: Any?,
        target: Target<Bitmap>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        postNotification(resource)
        // Returning false leaves Glide free to deliver the bitmap to its target as usual.
        return false
    }

    private fun postNotification(largeIcon: Bitmap?) {
        val dataManager = presenter.zennenixDataManager
        val notificationColor = dataManager.getNotificationColorName().toString()
        val partialUri =
            "android.resource://" + this.context.packageName + "/" + soundResource
        val notificationSound = Uri.parse(partialUri)
        this.presenter.createAndNotify(
            this.context,
            this.notificationId,
            this.intent,
            this.smallIcon,
            largeIcon,
            this.title,
            this.text,
            notificationColor,
            notificationSound,
            this.threadId
        )
    }
}
