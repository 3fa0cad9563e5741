package com.seltetro.sdk;

/**
 * A beacon from the inventory with its state (null until it had one).
 */
public class StoredBeacon {
    public BeaconEntity entity;
    public BeaconState state;

    /**
     * The state, created for the entity when there is none yet.
     */
    public BeaconState getEntityState() {
        if (state == null) {
            state = new BeaconState(entity.getId());
        }
        return state;
    }
}
