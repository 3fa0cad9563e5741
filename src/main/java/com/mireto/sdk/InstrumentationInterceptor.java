package com.mireto.sdk;

import java.io.IOException;
import java.net.Proxy;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor that OkHttpClientFactory adds to each instrumented OkHttpClient. It records
 * every request in a RequestTracker, except when bypass is set because the client could not be
 * accelerated.
 */
public final class InstrumentationInterceptor implements Interceptor {
    public final CFMobileSdk sdk;
    public boolean bypass = false;

    public InstrumentationInterceptor(CFMobileSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (bypass) {
            return chain.proceed(request);
        }

        RequestTracker tracker = new RequestTracker(sdk, 1, null);
        tracker.setUrl(request.url().url());
        tracker.tracked = true;
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            tracker.recordFailure(e);
            tracker.finish();
            throw e;
        }

        Connection connection = chain.connection();
        boolean proxied = connection != null && connection.route().proxy().type() != Proxy.Type.DIRECT;
        int method = 1;
        if (proxied) {
            try {
                method = Integer.parseInt(response.header("CF-CPX-Method", "0"));
            } catch (NumberFormatException e) {
                method = 0;
            }
        }
        tracker.recordResponse(response.header("CF-RAY"), response.header("CF-Cache-Status"), response.code(), method, proxied);
        tracker.responseBytes = response.headers().toString().getBytes().length;
        tracker.finish();
        return response;
    }
}
