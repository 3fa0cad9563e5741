/*
 * Forwards each SDK network request to ZennenixApiService and reports the outcome through the
 * caller's Callback. Every method builds the Call and enqueues it, then returns immediately. The
 * result arrives later in one of two anonymous Retrofit callbacks. The only state is the API
 * service passed to the constructor, which all eight request methods share.
 */
package com.zennenix.sdk.data.repository.impl;

import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.apiservice.ZennenixApiService;
import com.zennenix.sdk.data.repository.ZennenixRepository;
import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Adapts each asynchronous Retrofit call to the SDK Callback. Every method follows one pattern: a
 * 2xx response calls onSuccess, and any other HTTP status or a transport or conversion failure calls
 * onError.
 */
public class ZennenixRepositoryImpl implements ZennenixRepository {

    /**
     * Assigned once in the constructor and only read afterwards. Every request method dereferences
     * it, so a null service fails on the first call rather than at construction.
     */
    private ZennenixApiService mZennenixApiService;

    public ZennenixRepositoryImpl(ZennenixApiService mZennenixApiService) {
        this.mZennenixApiService = mZennenixApiService;
    }

    @Override
    public void callImpressionLink(String impressionLink, final Callback<BaseResponse> callback) {
        // enqueue returns at once without blocking the caller. Retrofit then invokes exactly one
        // of onResponse or onFailure for this call, on its callback executor.
        mZennenixApiService.callImpressionLink(impressionLink).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public final void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // isSuccessful covers codes 200 to 299, so a 204 No Content also reaches
                // onSuccess, where body() is null and the callback must cope with that.
                if (response.isSuccessful())
                    callback.onSuccess(response.body());
                else
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
            }

            @Override
            public final void onFailure(Call<BaseResponse> call, Throwable t) {
                // Network errors, timeouts and body conversion failures arrive here, and t is
                // forwarded unwrapped, so unlike the HTTP branch the caller sees the original
                // exception type.
                callback.onError(t);
            }
        });
    }

    @Override
    public void exitClient(String deviceUUI, final Callback<BaseResponse> callback) {
        mZennenixApiService.exitClient(deviceUUI).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public final void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                // For example, a 404 with status message Not Found becomes an Exception reading
                // HTTP 404 Not Found. The error body is never read, so any server detail in it is
                // dropped.
                if (response.isSuccessful())
                    callback.onSuccess(response.body());
                else
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
            }

            @Override
            public final void onFailure(Call<BaseResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void init(String id, final Callback<ZennenixInitModel> callback) {
        // Same pattern as above, so a rejected init reports through onError.
        mZennenixApiService.init(id).enqueue(new retrofit2.Callback<ZennenixInitModel>() {
            @Override
            public final void onResponse(Call<ZennenixInitModel> call, Response<ZennenixInitModel> response) {
                // The init model handed to onSuccess is whatever the converter produced from the
                // body; this class does not check its fields.
                if (response.isSuccessful())
                    callback.onSuccess(response.body());
                else
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
            }

            @Override
                public final void onFailure(Call<ZennenixInitModel> call, Throwable t) {
                    // The Call object is not stored, so this class never cancels a request;
                    // failures that reach here come from the transport or from conversion.
                    callback.onError(t);
                }
            });
    }

    @Override
    public void notifyClient(String deviceUUId, final Callback<NotifyClientResponse> callback) {
        // The anonymous Retrofit callback holds the caller's callback until the response arrives,
        // so whatever it references stays reachable for as long as the request runs.
        mZennenixApiService.notifyClient(deviceUUId).enqueue(new retrofit2.Callback<NotifyClientResponse>() {
            @Override
            public final void onResponse(Call<NotifyClientResponse> call, Response<NotifyClientResponse> response) {
                if (response.isSuccessful()){
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public final void onFailure(Call<NotifyClientResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void notifyLocation(String deviceUUID, final Callback<ZennenixGeoTempModel> callback) {
        // The result type is ZennenixGeoTempModel; otherwise this matches notifyClient.
        mZennenixApiService.notifyLocation(deviceUUID).enqueue(new retrofit2.Callback<ZennenixGeoTempModel>() {
            @Override
            public final void onResponse(Call<ZennenixGeoTempModel> call, Response<ZennenixGeoTempModel> response) {
                if (response.isSuccessful()){
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public final void onFailure(Call<ZennenixGeoTempModel> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void notifyTemplate(String deviceUUID, final Callback<BaseResponse> callback) {
        // notifyTemplate returns BaseResponse, like callImpressionLink and exitClient, so callers
        // of these three cannot tell their results apart by type.
        mZennenixApiService.notifyTemplate(deviceUUID).enqueue(new retrofit2.Callback<BaseResponse>() {
            @Override
            public final void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                if (response.isSuccessful()){
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public final void onFailure(Call<BaseResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void serverEvent(String id, final Callback<EventClientResponse> callback) {
        // serverEvent and serverEventOffline pass the same id argument to different API service
        // methods. They differ only in the model their success callback receives.
        mZennenixApiService.serverEvent(id).enqueue(new retrofit2.Callback<EventClientResponse>() {
            @Override
            public final void onResponse(Call<EventClientResponse> call, Response<EventClientResponse> response) {
                if (response.isSuccessful()){
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public final void onFailure(Call<EventClientResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    @Override
    public void serverEventOffline(String id, final Callback<ZennenixOfflineTemplateModel> callback) {
        mZennenixApiService.serverEventOffline(id).enqueue(new retrofit2.Callback<ZennenixOfflineTemplateModel>() {
            @Override
            public final void onResponse(Call<ZennenixOfflineTemplateModel> call, Response<ZennenixOfflineTemplateModel> response) {
                if (response.isSuccessful()) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(new Exception("HTTP " + response.code() + " " + response.message()));
                }
            }

            @Override
            public final void onFailure(Call<ZennenixOfflineTemplateModel> call, Throwable t) {
                // This is the last branch of the last method. Each of the eight methods ends its
                // request with either this onError or one onSuccess, never both.
                callback.onError(t);
            }
        });
    }
}
