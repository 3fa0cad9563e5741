package com.zennenix.sdk.data;

/**
 * Receives the result of one SDK server call: the parsed body on a 2xx reply, or the failure.
 *
 * @param <T> the response model
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onError(Throwable error);
}
