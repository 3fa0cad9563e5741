/*
 * Plain record of a placement id and name, a timestamp and a count.
 */
package com.jaltanex.mediation.model;

public class AdMediatorStatsRecord {

    public String placementId;
    public String placementName;
    public long timestamp;
    public int count;
}
