/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): the advertisement layout a
   BeaconManager is told to look for. */
package org.altbeacon.beacon;

public class BeaconParser {

    private String layout;

    public BeaconParser setBeaconLayout(String layout) {
        this.layout = layout;
        return this;
    }

    @Override
    public String toString() {
        return "BeaconParser(" + layout + ")";
    }
}
