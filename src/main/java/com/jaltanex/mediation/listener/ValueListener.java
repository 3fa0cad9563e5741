/*
 * Receives either a numeric value or a text message.
 */
package com.jaltanex.mediation.listener;

public interface ValueListener {

    void onValue(double value);

    void onMessage(String message);

}
