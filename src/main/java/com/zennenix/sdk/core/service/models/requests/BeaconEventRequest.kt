package com.zennenix.sdk.core.service.models.requests

import com.zennenix.sdk.core.service.models.BeaconEvent

/** Body of POST beaconEvent: the beacons in range at report time. */
data class BeaconEventRequest(
    val accessToken: String,
    val beacons: List<BeaconEvent>,
    val sdkVersion: String
)
