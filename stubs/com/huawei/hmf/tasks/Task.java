/* Stand-in for Huawei's hmf Task (not served here): a result or failure that is already known when the
 * task is made; listeners added to it are called on the main Looper. */
package com.huawei.hmf.tasks;

public abstract class Task<T> {
    public abstract boolean isSuccessful();

    public abstract T getResult();

    public abstract Exception getException();

    public abstract Task<T> addOnCompleteListener(OnCompleteListener<T> listener);

    public abstract Task<T> addOnSuccessListener(OnSuccessListener<T> listener);

    public abstract Task<T> addOnFailureListener(OnFailureListener listener);
}
