/* Stand-in for Huawei's hmf OnCompleteListener (not served here). */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
