/* Stand-in for HMS Account Kit's HuaweiIdAuthManager (not served here): there is no HMS Core here, so every
 * sign-in (silent, or the result of the sign-in screen) reports that it was cancelled: a failed Task with an
 * ApiException. Sign-out simply succeeds. */
package com.huawei.hms.support.hwid;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public final class HuaweiIdAuthManager {
    /** Status code this stand-in gives a cancelled sign-in. */
    private static final int SIGN_IN_CANCELLED = 2012;

    private HuaweiIdAuthManager() {
    }

    public static HuaweiIdAuthService getService(Context context, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService() {
            @Override
            public Task<AuthHuaweiId> silentSignIn() {
                return cancelled("silentSignIn");
            }

            @Override
            public Task<Void> signOut() {
                Log.i("HuaweiIdAuth", "signOut");
                return Tasks.fromResult(null);
            }
        };
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        return cancelled("sign-in result");
    }

    private static Task<AuthHuaweiId> cancelled(String what) {
        Log.i("HuaweiIdAuth", what + ": cancelled (HMS Core not available)");
        return Tasks.fromException(new ApiException(SIGN_IN_CANCELLED, "sign-in cancelled"));
    }
}
