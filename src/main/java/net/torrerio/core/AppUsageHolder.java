package net.torrerio.core;

import net.torrerio.common.AppIdentity;

/**
 * Usage tracked for one app.
 */
public class AppUsageHolder {
    private final AppIdentity identity;

    public AppUsageHolder(AppIdentity identity) {
        this.identity = identity;
    }

    public AppIdentity getIdentity() {
        return identity;
    }
}
