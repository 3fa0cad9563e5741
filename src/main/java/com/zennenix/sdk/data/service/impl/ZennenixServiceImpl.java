/*
 * Implements ZennenixService as a thin pass-through. Each method forwards its string body and
 * callback unchanged to the ZennenixRepository handed to the constructor. It adds no parsing,
 * checks or threading of its own, so what the callback receives, and when, depends only on the
 * repository.
 */
package com.zennenix.sdk.data.service.impl;

import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.repository.ZennenixRepository;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;

/**
 * The Zennenix service implementation class.
 */
public class ZennenixServiceImpl implements ZennenixService {

    /**
     * The M zennenix repository.
     */
    private ZennenixRepository mZennenixRepository;

    /**
     * Instantiates a new Zennenix service.
     *
     * @param zennenixRepository the zennenix repository
     */
    public ZennenixServiceImpl(ZennenixRepository zennenixRepository) {
        // The repository is the only state kept, and it is not checked for null, so a null
        // repository fails with a NullPointerException at the first forwarded call rather than
        // here.
        mZennenixRepository = zennenixRepository;
    }

    /**
     * Forwards an event body; the callback is typed to receive an EventClientResponse.
     */
    @Override
    public void serverEvent(final String bodyString, final Callback<EventClientResponse> callback) {
        mZennenixRepository.serverEvent(bodyString, callback);
    }

    @Override
    public void callImpressionLink(final String bodyString, final Callback<BaseResponse> callback) {
        mZennenixRepository.callImpressionLink(bodyString, callback);
    }

    /**
     * Forwards the init body; the callback is typed to receive a ZennenixInitModel.
     */
    @Override
    public void init(final String bodyString, final Callback<ZennenixInitModel> callback) {
        mZennenixRepository.init(bodyString, callback);
    }

    @Override
    public void notifyLocation(final String locationServerRequest, final Callback<ZennenixGeoTempModel> callback) {
        // Same delegation; the argument is a location request string and the callback receives a
        // ZennenixGeoTempModel.
        mZennenixRepository.notifyLocation(locationServerRequest, callback);
    }

    /**
     * This offline variant's callback expects a ZennenixOfflineTemplateModel rather than the
     * EventClientResponse of serverEvent.
     */
    @Override
    public void serverEventOffline(final String bodyString, final Callback<ZennenixOfflineTemplateModel> callback) {
        mZennenixRepository.serverEventOffline(bodyString, callback);
    }

    @Override
    public void notifyClient(final String bodyString, final Callback<NotifyClientResponse> callback) {
        mZennenixRepository.notifyClient(bodyString, callback);
    }

    /**
     * Like callImpressionLink, this method and exitClient share the BaseResponse callback type, so
     * a caller cannot tell their results apart by type alone.
     */
    @Override
    public void notifyTemplate(final String bodyString, final Callback<BaseResponse> callback) {
        mZennenixRepository.notifyTemplate(bodyString, callback);
    }

    @Override
    public void exitClient(final String bodyString, final Callback<BaseResponse> callback) {
        mZennenixRepository.exitClient(bodyString, callback);
    }
}
