/* Stand-in for the Criteo Publisher SDK (not served here): a native ad unit. */
package com.criteo.publisher.model;

public class NativeAdUnit extends AdUnit {
    public NativeAdUnit(String adUnitId) {
        super(adUnitId);
    }
}
