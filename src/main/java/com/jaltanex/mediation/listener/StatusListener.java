/*
 * Notified on a reset, or on a failure with a message string.
 */
package com.jaltanex.mediation.listener;

public interface StatusListener {
    void onReset();


    void onFailed(String str);
}
