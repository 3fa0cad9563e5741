/* Stand-in for HMS Account Kit's HuaweiIdAuthParams (not served here): the sign-in options; only the
 * default set is used, and sign-in here never gets far enough to read them. */
package com.huawei.hms.support.hwid.request;

public final class HuaweiIdAuthParams {
    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM = new HuaweiIdAuthParams();

    HuaweiIdAuthParams() {
    }
}
