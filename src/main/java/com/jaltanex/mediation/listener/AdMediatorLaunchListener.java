/*
 * Reports that a launch completed, or failed with an integer code.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorLaunchListener {

    public abstract void onLaunchCompleted();

    public abstract void onLaunchFailed(int errorCode);

}
