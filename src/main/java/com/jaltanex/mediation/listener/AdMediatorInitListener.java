/*
 * Reports initialization success, or failure with a message.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorInitListener {

    public abstract void onInit();

    public abstract void onInitError(String message);
    
}
