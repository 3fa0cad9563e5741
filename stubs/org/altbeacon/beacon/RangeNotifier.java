/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): receives the beacons seen in a
   ranged region. */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
