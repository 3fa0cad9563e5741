/*
 * Holds a duration in milliseconds and a count as public mutable fields.
 */
package com.jaltanex.mediation.model;

public class Timing {

    public long durationMs;
    public int count;

}
