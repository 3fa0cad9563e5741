/*
 * Generic asynchronous result contract that delivers a typed result, or an error message with its
 * exception.
 */
package com.jaltanex.mediation.listener;

public interface Callback<T> {

    void onResult(T result);

    void onError(String error, Exception err);

}
