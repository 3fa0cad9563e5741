/* Stand-in for the Criteo Publisher SDK (not served here): an ad unit, identified by its id. */
package com.criteo.publisher.model;

public abstract class AdUnit {
    private final String adUnitId;

    AdUnit(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
