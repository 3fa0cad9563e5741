package com.zennenix.sdk.core.di

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/** The browser binds to this while a Custom Tab opened by a template is showing, so the app stays up. */
class KeepAliveService : Service() {
    private val binder = Binder()

    override fun onBind(intent: Intent?): IBinder = binder
}
