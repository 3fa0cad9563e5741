/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): starts monitoring a region for a
   MonitorNotifier until disable(). No beacon is ever seen, so the notifier gets no enter, exit or
   state callbacks. */
package org.altbeacon.beacon.startup;

import android.content.Context;
import android.util.Log;

import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.Region;

public class RegionBootstrap {

    private static final String TAG = "RegionBootstrap";
    private final Region region;

    public RegionBootstrap(Context context, MonitorNotifier notifier, Region region) {
        this.region = region;
        Log.d(TAG, "start monitoring " + region);
    }

    public void disable() {
        Log.d(TAG, "stop monitoring " + region);
    }
}
