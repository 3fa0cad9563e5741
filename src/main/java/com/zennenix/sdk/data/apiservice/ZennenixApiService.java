package com.zennenix.sdk.data.apiservice;

import com.zennenix.sdk.model.ZennenixGeoTempModel;
import com.zennenix.sdk.model.ZennenixInitModel;
import com.zennenix.sdk.model.ZennenixOfflineTemplateModel;
import com.zennenix.sdk.model.response.BaseResponse;
import com.zennenix.sdk.model.response.EventClientResponse;
import com.zennenix.sdk.model.response.NotifyClientResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The SDK server calls. Each POST takes the JSON text built by the service as its body; paths are
 * relative to ZennenixConstant.API_URL.
 */
public interface ZennenixApiService {
    /**
     * The impression link is a full URL taken from the template.
     */
    @GET
    Call<BaseResponse> callImpressionLink(@Url String impressionLink);

    @POST("exitClient")
    Call<BaseResponse> exitClient(@Body String body);

    @POST("init")
    Call<ZennenixInitModel> init(@Body String body);

    @POST("notifyClient")
    Call<NotifyClientResponse> notifyClient(@Body String body);

    @POST("notifyLocation")
    Call<ZennenixGeoTempModel> notifyLocation(@Body String body);

    @POST("notifyTemplate")
    Call<BaseResponse> notifyTemplate(@Body String body);

    @POST("serverEvent")
    Call<EventClientResponse> serverEvent(@Body String body);

    @POST("serverEventOffline")
    Call<ZennenixOfflineTemplateModel> serverEventOffline(@Body String body);
}
