/* Stand-in for HMS's HuaweiApiAvailability (not served here): answers what the device has - 0 (available)
 * only when the HMS Core package is installed, else 1 (service missing); under Robolectric it is missing. */
package com.huawei.hms.api;

import android.content.Context;
import android.content.pm.PackageManager;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();
    private static final String HMS_CORE_PACKAGE = "com.huawei.hwid";

    private HuaweiApiAvailability() {
    }

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(HMS_CORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
