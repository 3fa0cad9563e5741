package com.mireto.sdk;

import com.squareup.okhttp.OkHttpClient;

import java.net.ProxySelector;

import javax.net.ssl.SSLSocketFactory;

/**
 * OkHttp 2 counterpart of OkHttpClientFactory, used by PicassoInitializer when only OkHttp 2 is
 * present. The client routes through the default ProxySelector and, once the SDK is initialized,
 * uses the SSL accelerator's socket factory.
 */
public final class OkHttp2ClientFactory {

    public static OkHttpClient createOkHttpClient() {
        OkHttpClient client = new OkHttpClient();
        client.setProxySelector(ProxySelector.getDefault());

        SslAccelerator sslAccelerator = CFMobileSdk.getInstance().sslAccelerator;
        SSLSocketFactory factory = sslAccelerator != null ? sslAccelerator.getSocketFactory() : null;
        if (factory != null) {
            client.setSslSocketFactory(factory);
        } else {
            SdkLogger.logDebug("OkHttp2", "OkHttpClient is not accelerated this session. Please call CFMobile.initialize() first.");
        }
        return client;
    }
}
