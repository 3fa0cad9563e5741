/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): the component that binds to the
   BeaconManager and is told when it may start ranging. */
package org.altbeacon.beacon;

import android.content.Context;

public interface BeaconConsumer {
    void onBeaconServiceConnect();

    Context getApplicationContext();
}
