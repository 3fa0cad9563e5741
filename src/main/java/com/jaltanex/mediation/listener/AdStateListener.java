/*
 * Receives video adapter lifecycle events (show, click, close, reward, failure and expiry), each
 * passing the adapter that raised it.
 */
package com.jaltanex.mediation.listener;

import com.jaltanex.mediation.adapter.VideoAdapterBase;

public interface AdStateListener {

    void onShow(VideoAdapterBase videoAdapterBase);

    void onClick(VideoAdapterBase videoAdapterBase);

    void onClose(VideoAdapterBase videoAdapterBase);

    void onReward(VideoAdapterBase videoAdapterBase);

    void onFail(VideoAdapterBase videoAdapterBase);

    void onExpire(VideoAdapterBase videoAdapterBase);

}
