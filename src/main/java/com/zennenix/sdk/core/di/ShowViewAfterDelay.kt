/*
 * Suspends for delayInSeconds seconds, converted to milliseconds, then makes the view visible, so
 * call it on the main thread.
 */
package com.zennenix.sdk.core.di

import android.view.View
import kotlinx.coroutines.delay
import java.util.concurrent.TimeUnit

class ShowViewAfterDelay(private val delayInSeconds: Long, private val view: View) {

    suspend fun show() =
        view.run {
            delay(TimeUnit.SECONDS.toMillis(delayInSeconds))
            visibility = View.VISIBLE
        }

}
