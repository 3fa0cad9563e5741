package com.zennenix.sdk.core.di

import android.util.Log
import com.zennenix.sdk.core.broadcasts.ActivityTransitionBroadcastReceiver
import com.zennenix.sdk.core.broadcasts.GeofenceBroadcastReceiver
import com.zennenix.sdk.core.broadcasts.LocationUpdatesBroadcastReceiver

/** A log tag from a class name, cut to the 23 characters Log accepts before API 26. */
fun safeTag(clazz: Class<*>): String = clazz.simpleName.take(23)

fun String.verbose(message: String) {
    Log.v(this, message)
}

fun String.error(message: String) {
    Log.e(this, message)
}

fun Throwable.log() {
    Log.e(safeTag(javaClass), message, this)
}

/** Tag initialisers for `by lazy(...)`. */
object TagProvider : () -> String {
    override fun invoke(): String = safeTag(TemplateController::class.java)
}

object ActivityTransitionTagProvider : () -> String {
    override fun invoke(): String = safeTag(ActivityTransitionBroadcastReceiver::class.java)
}

object GeofenceTagProvider : () -> String {
    override fun invoke(): String = safeTag(GeofenceBroadcastReceiver::class.java)
}

object LocationUpdatesTagProvider : () -> String {
    override fun invoke(): String = safeTag(LocationUpdatesBroadcastReceiver::class.java)
}
