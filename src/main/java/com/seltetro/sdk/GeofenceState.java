package com.seltetro.sdk;

/**
 * Proximity status 21 entered, 20 exited, 0 unknown; events 21 enter, 22 dwell, 23 exit.
 */
public class GeofenceState extends InventoryState {

    public GeofenceState(long inventoryId) {
        super(inventoryId);
    }
}
