/* Stand-in for AltBeacon (org.altbeacon.beacon, not served here; a device library): would switch scanning to
   background rates when the app leaves the foreground; with no scanner there is nothing to slow. */
package org.altbeacon.beacon.powersave;

import android.content.Context;

public class BackgroundPowerSaver {

    public BackgroundPowerSaver(Context context) {
    }
}
