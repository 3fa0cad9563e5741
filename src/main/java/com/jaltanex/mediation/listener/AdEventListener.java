/*
 * Receives ad event notifications that carry a string, an int code, or both.
 */
package com.jaltanex.mediation.listener;

public interface AdEventListener {
    void onStatusCode(int i);

    void onClicked(String str);

    void onComplete(String str);

    void onDismiss(String str);

    void onFail(int i);

    void onReady(String str, int i);
}
