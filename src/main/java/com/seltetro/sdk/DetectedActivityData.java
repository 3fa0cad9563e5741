package com.seltetro.sdk;

/**
 * The user's activity as last detected (DetectedActivity type) and the detector's confidence.
 */
public class DetectedActivityData {
    public final int type;
    public final int confidence;

    public DetectedActivityData(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }
}
