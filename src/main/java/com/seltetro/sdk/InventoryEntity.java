package com.seltetro.sdk;

/**
 * An inventory item the server sent (NearbyItemDto): its id, name and position.
 */
public abstract class InventoryEntity {
    protected long id;
    protected String name;
    protected Double latitude;
    protected Double longitude;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
