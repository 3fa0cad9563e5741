/*
 * Generic asynchronous result callback: a typed result on success, or a message and an exception
 * on failure.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorResultListener<T> {

    public abstract void onSuccess(T result);

    public abstract void onFailure(String info, Exception error);
}
