/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): a beacon seen in a scan. The
   stand-in scanner sees none, so none are ever made here. */
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Beacon implements Serializable {

    protected Identifier id1;
    protected Identifier id2;
    protected Identifier id3;
    protected double distance;
    protected int rssi;
    protected List<Long> dataFields = new ArrayList<>();
    protected List<Long> extraDataFields = new ArrayList<>();

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public double getDistance() {
        return distance;
    }

    public int getRssi() {
        return rssi;
    }

    public List<Long> getDataFields() {
        return dataFields;
    }

    public List<Long> getExtraDataFields() {
        return extraDataFields;
    }

    public void setExtraDataFields(List<Long> fields) {
        this.extraDataFields = fields;
    }
}
