package com.mireto.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Represents a metric which can be sent to server
 */
public abstract class Metric implements Serializable {

    public abstract JSONObject toJson();
}
