/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): receives region enter/exit and
   state changes. */
package org.altbeacon.beacon;

public interface MonitorNotifier {
    int INSIDE = 1;
    int OUTSIDE = 0;

    void didEnterRegion(Region region);

    void didExitRegion(Region region);

    void didDetermineStateForRegion(int state, Region region);
}
