/* Stand-in for Huawei's hmf Tasks (not served here): makes completed tasks, for the other Huawei stand-ins
 * to return; listeners are posted to the main Looper. */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> fromResult(T result) {
        return new Done<>(result, null);
    }

    public static <T> Task<T> fromException(Exception e) {
        return new Done<>(null, e);
    }

    private static final class Done<T> extends Task<T> {
        private static final Handler MAIN = new Handler(Looper.getMainLooper());
        private final T result;
        private final Exception exception;

        Done(T result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public T getResult() {
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
            MAIN.post(() -> listener.onComplete(this));
            return this;
        }

        @Override
        public Task<T> addOnSuccessListener(final OnSuccessListener<T> listener) {
            if (exception == null) {
                MAIN.post(() -> listener.onSuccess(result));
            }
            return this;
        }

        @Override
        public Task<T> addOnFailureListener(final OnFailureListener listener) {
            if (exception != null) {
                MAIN.post(() -> listener.onFailure(exception));
            }
            return this;
        }
    }
}
