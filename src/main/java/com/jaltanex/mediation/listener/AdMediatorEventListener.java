/*
 * Event callbacks for readiness with a value and type, clicks, dismissal, completion, and separate
 * error and failure codes.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorEventListener {
    public abstract void onReady(String value, int type);

    public abstract void onClicked(String adNetwork);

    public abstract void onDismiss(String adType);

    public abstract void onError(int errorCode);
    
    public abstract void onFail(int errorCode);

    public abstract void onComplete(String adNetwork);


}
