/* Stand-in for Huawei's hmf OnFailureListener (not served here). */
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
