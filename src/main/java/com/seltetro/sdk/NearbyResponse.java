/*
 * Moshi-mapped reply with one wakeup item and a list of items; the list is null when absent.
 */
package com.seltetro.sdk;

import com.squareup.moshi.Json;

import java.util.List;

public class NearbyResponse {
    @Json(name = "wakeup")
    public NearbyItemDto wakeup;
    @Json(name = "inventory")
    public List<NearbyItemDto> inventory;
    @Json(name = "threshold")
    public float threshold;
    @Json(name = "interval")
    public int interval;
}
