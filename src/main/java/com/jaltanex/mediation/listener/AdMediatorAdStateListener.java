package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.AdAdapter;

/**
 * Each callback receives the adapter whose load, show, dismiss or expiry state changed.
 */
public interface AdMediatorAdStateListener {
    public abstract void onLoadStart(AdAdapter adapter);

    public abstract void onLoadSuccess(AdAdapter adapter);

    public abstract void onLoadFail(AdAdapter adapter);

    public abstract void onShow(AdAdapter adapter);


    public abstract void onDismissed(AdAdapter adapter);

    public abstract void onExpired(AdAdapter adapter);

}
