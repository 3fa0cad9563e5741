/* Stand-in for HMS Account Kit's HuaweiIdAuthParamsHelper (not served here): builds sign-in options from
 * a base set; no options are added here, so it returns an equal set. */
package com.huawei.hms.support.hwid.request;

public class HuaweiIdAuthParamsHelper {
    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams base) {
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams();
    }
}
