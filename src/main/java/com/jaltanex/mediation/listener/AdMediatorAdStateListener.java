/*
 * Lifecycle callbacks for the load, show, dismissal and expiry stages of a video adapter. Each one
 * passes the adapter itself, so the receiver can tell which network instance changed.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.VideoAdapterBase;

public interface AdMediatorAdStateListener {
    public abstract void onLoadStart(VideoAdapterBase adapter);

    public abstract void onLoadSuccess(VideoAdapterBase adapter);

    public abstract void onLoadFail(VideoAdapterBase adapter);

    public abstract void onShow(VideoAdapterBase adapter);


    public abstract void onDismissed(VideoAdapterBase adapter);

    public abstract void onExpired(VideoAdapterBase adapter);

}
