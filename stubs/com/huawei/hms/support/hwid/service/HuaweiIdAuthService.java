/* Stand-in for HMS Account Kit's HuaweiIdAuthService (not served here): sign-in client. */
package com.huawei.hms.support.hwid.service;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;

public interface HuaweiIdAuthService {
    Task<AuthHuaweiId> silentSignIn();

    Task<Void> signOut();
}
