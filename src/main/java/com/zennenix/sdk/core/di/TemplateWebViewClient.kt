package com.zennenix.sdk.core.di

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Template
import org.greenrobot.eventbus.EventBus

/**
 * A web component: a loaded page counts as an impression and hides the progress bar; a link tapped
 * inside it runs the component's action instead of navigating.
 */
class TemplateWebViewClient(
    private val fragment: TemplateFragment,
    private val component: Component,
    private val template: Template
) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        EventBus.getDefault().post(ImpressionEvent(template))
        fragment.hideProgressBar()
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val activity = fragment.activity ?: return false
        fragment.zennenixTemplateUtils.handleAction(activity, fragment.notification, template, component)
        return true
    }
}
