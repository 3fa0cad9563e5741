/*
 * Moshi-mapped JSON item for one inventory entry, with optional position and radius fields, ssid
 * and mac strings, beacon identifier fields and timing values.
 */
package com.seltetro.sdk;

import com.squareup.moshi.Json;

public class NearbyItemDto {
    @Json(name = "inventory_id")
    public long inventoryId;
    @Json(name = "inventory_type")
    public int inventoryType;
    /**
     * Boxed types decode to null when the key is missing, so callers can tell absence from zero.
     */
    @Json(name = "latitude")
    public Double latitude;
    @Json(name = "longitude")
    public Double longitude;
    @Json(name = "radius")
    public Float radius;
    @Json(name = "ssid")
    public String ssid;
    @Json(name = "mac")
    public String mac;
    @Json(name = "name")
    public String name;
    @Json(name = "namespace")
    public String namespace;
    @Json(name = "instance")
    public String instance;
    @Json(name = "major")
    public Integer major;
    @Json(name = "minor")
    public Integer minor;
    @Json(name = "beacon_id")
    public String beaconId;
    @Json(name = "ttl")
    public Float ttl;
    /**
     * Primitive fields default to 0 when the key is absent, but a JSON null for them makes Moshi
     * throw.
     */
    @Json(name = "dwell_interval")
    public int dwellInterval;
    @Json(name = "hover_interval")
    public int hoverInterval;
    @Json(name = "distance")
    public float distance;
}
