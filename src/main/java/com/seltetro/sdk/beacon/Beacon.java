/*
 * Holds one beacon's advertised fields and its RSSI samples, and estimates its distance from them.
 * addRssi appends a sample and clears the cached medianRssi and distance. getDistance then refills
 * both lazily, taking the median of the samples through getMedianRssi and passing it with txPower
 * to calculateDistance.
 */
package com.seltetro.sdk.beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Beacon {
    /**
     * Null until the first addRssi call; median treats null like an empty list.
     */
    public List<Integer> rssiSamples = null;
    public Double medianRssi = null;
    public List<BeaconIdentifier> identifiers = new ArrayList<>(1);

    public List<Long> timestamps;

    public Double distance;

    public int major;
    public int minor;
    public int rssi;
    public String uuid;
    public int txPower;
    public String name;
    public String type;

    static {
        Collections.unmodifiableList(new ArrayList<>());
        Collections.unmodifiableList(new ArrayList<>());
    }

    public Beacon() {
        new ArrayList<>(1);
        new ArrayList<>(1);
    }

    /**
     * The result comes from the ratio of rssi to calibratedPower: rssi -30 with power -60 gives
     * ratio 0.5 and 0.5^10 = 0.0009765625, while equal values give ratio 1.0 and 0.89976 + 0.111 =
     * 1.01076. A zero in either argument yields -1.0.
     */
    public static Double calculateDistance(int calibratedPower, double rssi) {
        if (calibratedPower != 0 && rssi != 0) {
            double ratio = rssi * 1.0 / calibratedPower;
            if (ratio < 1.0) {
                return Math.pow(ratio, 10);
            } else {
                return (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            }
        }
        return -1.0;
    }

    /**
     * Sorts the given list in place, so the samples' order changes; for -70, -60, -80, -65 the
     * sorted list is -80, -70, -65, -60, num is 2 and the result is (-70 + -65) / 2.0 = -67.5.
     */
    public static Double median(List<Integer> vector) {
        if (vector == null || vector.size() == 0) {
            return null;
        }
        Collections.sort(vector);
        int num = vector.size() / 2;
        if (vector.size() % 2 == 0) {
            return (vector.get(num - 1) + vector.get(num)) / 2.0;
        } else {
            return (double) vector.get(num);
        }
    }

    /**
     * Used to add a new rssi sample for the beacon; clears the cached median rssi and distance
     *  @param rssi The sample
     */
    public void addRssi(int rssi) {
        if (this.rssiSamples == null) {
            this.rssiSamples = new ArrayList<>();
        }
        this.rssiSamples.add(rssi);
        this.medianRssi = null;
        this.distance = null;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is shorter than the position asked for; the
     * list starts empty.
     */
    public BeaconIdentifier getFirstIdentifier() {
        return identifiers.get(0);
    }

    public BeaconIdentifier getSecondIdentifier() {
        return identifiers.get(1);
    }

    public BeaconIdentifier getThirdIdentifier() {
        return identifiers.get(2);
    }

    public double getDistance() {
        if (distance == null) {
            Double medianRssi = getMedianRssi();
            // With no samples the median is null, so 0.0 is used and calculateDistance returns
            // -1.0, which stays cached until the next addRssi.
            double medianRssiDouble = medianRssi != null ? medianRssi : 0.0;
            distance = calculateDistance(txPower, medianRssiDouble);
        }
        return distance;
    }

    public Double getMedianRssi() {
        if (medianRssi == null) {
            medianRssi = median(rssiSamples);
        }
        return medianRssi;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getMinor() {
        return minor;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // Builds text such as "id1: A id2: B type T", numbering identifiers from 1.
        StringBuilder builder = new StringBuilder();
        int position = 1;
        for (BeaconIdentifier identifier : identifiers) {
            if (position > 1) {
                builder.append(" ");
            }
            builder.append("id");
            builder.append(position);
            builder.append(": ");
            builder.append(identifier == null ? "null" : identifier.toString());
            position++;
        }
        if (type != null) {
            builder.append(" type " + type);
        }
        return builder.toString();
    }
}
