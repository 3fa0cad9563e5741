/* Stand-in for HMS Account Kit's AuthHuaweiId (not served here): a signed-in account. Sign-in is always
 * cancelled in this stand-in, so none is ever made. */
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {
    private final String authorizationCode;

    public AuthHuaweiId(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }
}
