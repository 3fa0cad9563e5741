/*
 * Pairs a duration in milliseconds with a count; it has no behavior of its own.
 */
package com.jaltanex.mediation.model;

public class AdMediatorLatencyRecord {

    public long durationMs;
    public int count;
}
