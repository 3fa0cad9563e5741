/*
 * Callbacks for placement-level ad events: ready with a type, click, dismiss, completion, shown,
 * and failure by error code.
 */
package com.jaltanex.mediation.listener;

public interface AdMediatorAdListener {

    void onReady(String placementId,int placementType);
    void onClicked(String placementId);
    void onDismiss(String placementId);
    void onFail(int errorCode);
    void onComplete(String placementId);
    void onShown(String placementId);

}
