/*
 * A Glide listener that hides the template fragment's progress bar when an image fails to load, or
 * when the image of the template's last component is ready. Both callbacks return false, so Glide
 * still hands the result or the error to its target.
 */
package com.zennenix.sdk.core.di

import android.graphics.drawable.Drawable
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Template
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class ImageLoadListener(
    private val templateFragment: TemplateFragment,
    private val template: Template?,
    private val component: Component
) : RequestListener<Drawable> {
    override fun onLoadFailed(
        e: GlideException?,
        model: Any?,
        target: Target<Drawable>?,
        isFirstResource: Boolean
    ): Boolean {
        templateFragment.hideProgressBar()
        return false
    }

    override fun onResourceReady(
        resource: Drawable?,
        model: Any?,
        target: Target<Drawable>?,
        dataSource: DataSource?,
        isFirstResource: Boolean
    ): Boolean {
        // indexOf finds the first equal component. With three components, the one at index 2 gives
        // 2 == 2 and hides the bar. The template must be non-null because of the !!.
        val completed = template?.components!!.size - 1 == template.components.indexOf(component)
        if (completed) {
            templateFragment.hideProgressBar()
        }
        return false
    }
}
