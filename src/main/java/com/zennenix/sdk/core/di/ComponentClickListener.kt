package com.zennenix.sdk.core.di

import android.view.View
import com.zennenix.sdk.core.service.models.Component
import com.zennenix.sdk.core.service.models.Template

// Listener de clic que ejecuta la acción de un componente del template
class ComponentClickListener(
    private val fragment: TemplateFragment,
    private val template: Template,
    private val component: Component
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Throws if the fragment is no longer attached to an activity when the click arrives.
        fragment.zennenixTemplateUtils.handleAction(fragment.activity!!, fragment.notification, template, component)
    }
}
