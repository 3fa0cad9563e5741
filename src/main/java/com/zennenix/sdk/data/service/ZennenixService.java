package com.zennenix.sdk.data.service;

import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;

/**
 * The Zennenix service: the calls the SDK classes make, each with its JSON body.
 */
public interface ZennenixService {
    void callImpressionLink(String impressionLink, Callback<BaseResponse> callback);

    void exitClient(String bodyString, Callback<BaseResponse> callback);

    void init(String bodyString, Callback<ZennenixInitModel> callback);

    void notifyClient(String bodyString, Callback<NotifyClientResponse> callback);

    void notifyLocation(String bodyString, Callback<ZennenixGeoTempModel> callback);

    void notifyTemplate(String bodyString, Callback<BaseResponse> callback);

    void serverEvent(String bodyString, Callback<EventClientResponse> callback);

    void serverEventOffline(String bodyString, Callback<ZennenixOfflineTemplateModel> callback);
}
