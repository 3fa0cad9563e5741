/*
 * Forwards a tapped notification to TemplateActivity. onCreate reads the Notification and the
 * foreground-mode flag from the launching intent's extras, finishes this activity and starts
 * TemplateActivity with the same two extras. The constructor injects DeviceInfo from the
 * application component before any lifecycle callback runs.
 */
package com.zennenix.sdk.core.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.zennenix.sdk.core.Zennenix
import com.zennenix.sdk.core.di.ActivityInjector
import com.zennenix.sdk.core.di.DeviceInfo
import com.zennenix.sdk.core.di.ZennenixComponent
import com.zennenix.sdk.core.service.models.Notification
import com.zennenix.sdk.core.ui.template.TemplateActivity
import dagger.internal.Preconditions

internal class ZennenixMainActivity : FragmentActivity() {

    private val TAG by lazy { ZennenixMainActivity::class.java.simpleName }
    lateinit var zennenixUtils: DeviceInfo

    init {
        (Zennenix.component as ZennenixComponent).let { zennenixComponent ->
            val zennenixUtils = zennenixComponent.applicationComponent.zennenixUtils()
            Preconditions.checkNotNull(zennenixUtils, "Cannot return null from a non-@Nullable component method")
            ActivityInjector.injectZennenixUtils(this, zennenixUtils)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent == null) finish()
        intent?.let {
            // A missing extras bundle or a missing "notification" entry throws
            // NullPointerException and crashes the activity instead of opening an empty template.
            // A value of another type fails the cast.
            val notification: Notification = if (it.extras != null && it.extras?.get("notification") != null) {
                it.extras!!.get("notification") as Notification
            } else {
                throw NullPointerException()
            }
            // getBoolean returns false when the key is absent. Null extras have already thrown
            // above, so in practice this is never null.
            val inForegroundMode: Boolean? = if (it.extras != null) {
                it.extras!!.getBoolean("foreground_mode")
            } else null

            // finish() only marks the activity to close, so the code below still runs and the
            // launch happens from this finishing activity.
            finish()
            if (!Zennenix.isAppAlive) {
                Log.d(TAG, "ZennenixMainActivity - isAppAlive: " + Zennenix.isAppAlive)
            }
            Intent(this, TemplateActivity::class.java).apply {
                putExtra("notification", notification)
                putExtra("foreground_mode", inForegroundMode)
                startActivity(this)
            }
        }
    }
}
