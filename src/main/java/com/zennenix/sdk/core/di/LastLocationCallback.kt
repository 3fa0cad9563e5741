/*
 * Resumes a waiting coroutine with a Location built from a Play services last-location result, and
 * also stores that value in locationTracker.lastLocation. A null result resumes the coroutine with
 * a placeholder, so the continuation is resumed on both branches.
 */
package com.zennenix.sdk.core.di

import com.zennenix.sdk.core.service.models.Location
import com.google.android.gms.tasks.OnSuccessListener

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

class LastLocationCallback<TResult>(
    private val cont: Continuation<Location>,
    private val locationTracker: LocationTracker,
    private val provider: Int,
    private val isMock: Boolean,
) : OnSuccessListener<TResult> {
    override fun onSuccess(location: TResult) {
        // The placeholder has zero altitude, accuracy, latitude and longitude and an empty time,
        // but keeps the callback's provider and isMock values.
        if (location == null) {
            with(locationTracker) {
                lastLocation = Location(0.0, provider, 0.0, 0.0, "", 0.0, isMock)
                cont.resume(lastLocation)
            }
        } else {
            location.let {
                // TResult is cast to android.location.Location; any other non-null type throws
                // ClassCastException here, and the continuation is then not resumed.
                with(it as android.location.Location) {
                    with(locationTracker) {
                        lastLocation = Location(
                            altitude,
                            this@LastLocationCallback.provider,
                            accuracy.toDouble(),
                            latitude,
                            zennenixUtils.formatDate(time),
                            longitude,
                            this@LastLocationCallback.isMock,
                        )
                        cont.resume(lastLocation)
                    }
                }
            }
        }
    }
}
