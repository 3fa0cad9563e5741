package com.jaltanex.mediation.listener;

import android.view.View;

/**
 * Callbacks for view-based ads, handing over the ready View with a placement and code, plus click
 * and failure.
 */
public interface AdMediatorViewListener {

    public void onReady(String placementId, int errorCode, View view);

    public void onClick(String placementId);

    public void onFail(int errorCode);

}
