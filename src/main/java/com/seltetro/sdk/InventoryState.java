package com.seltetro.sdk;

/**
 * Where the device stands towards one inventory item: the proximity status and the last event
 * reported, each with the time it was set.
 */
public abstract class InventoryState {
    protected final long inventoryId;
    private int proximityStatus;
    private long proximityStatusTimestamp;
    private int lastEvent;
    private long lastEventTimeStamp;

    protected InventoryState(long inventoryId) {
        this.inventoryId = inventoryId;
    }

    public long getInventoryId() {
        return inventoryId;
    }

    public int getProximityStatus() {
        return proximityStatus;
    }

    public void setProximityStatus(int proximityStatus) {
        this.proximityStatus = proximityStatus;
    }

    public long getProximityStatusTimestamp() {
        return proximityStatusTimestamp;
    }

    public void setProximityStatusTimestamp(long proximityStatusTimestamp) {
        this.proximityStatusTimestamp = proximityStatusTimestamp;
    }

    public int getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(int lastEvent) {
        this.lastEvent = lastEvent;
    }

    public long getLastEventTimeStamp() {
        return lastEventTimeStamp;
    }

    public void setLastEventTimeStamp(long lastEventTimeStamp) {
        this.lastEventTimeStamp = lastEventTimeStamp;
    }
}
