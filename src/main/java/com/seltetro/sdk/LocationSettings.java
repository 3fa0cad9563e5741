/*
 * Moshi-mapped interval settings; the boxed fields stay null when a key is absent.
 */
package com.seltetro.sdk;

import com.squareup.moshi.Json;

public class LocationSettings {

    @Json(name = "upload_interval")
    public Integer uploadInterval;
    @Json(name = "update_interval")
    public Integer updateInterval;

}
