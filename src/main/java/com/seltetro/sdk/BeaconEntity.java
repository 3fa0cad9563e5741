package com.seltetro.sdk;

/**
 * A stored beacon, with its own dwell and hover delays (0 for the defaults).
 */
public class BeaconEntity extends InventoryEntity {
    private long dwellMillis;
    private long hoverMillis;

    public long getDwellMillis() {
        return dwellMillis;
    }

    public long getHoverMillis() {
        return hoverMillis;
    }
}
