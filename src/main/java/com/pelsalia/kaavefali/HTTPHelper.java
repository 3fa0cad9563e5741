/*
 * Provides file downloads over a shared pair of loopj HTTP clients and picks between the
 * asynchronous and synchronous one for each calling thread. getInstance creates both clients, then
 * gives each a 5000 ms keep-alive and a 30000 ms timeout before returning. downloadFile passes an
 * empty parameter set through get to whichever client getClient chooses.
 */
package com.pelsalia.kaavefali;

import android.os.Looper;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * Singleton holding the async and sync HTTP clients.
 */
public class HTTPHelper {

    private static final String TAG = LogUtils.makeLogTag("HTTPHelper");
    private static HTTPHelper httpHelper;
    private AsyncHttpClient asyncClient;
    private SyncHttpClient syncClient;

    /**
     * Configuration runs on first creation; later calls return the configured instance.
     */
    public static HTTPHelper getInstance() {
        if(httpHelper == null) {
            httpHelper = new HTTPHelper();
            ((DefaultHttpClient)httpHelper.asyncClient.getHttpClient()).setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    return 5000L;
                }
            });
            // Timeout of 30000 ms, set the same way on both clients.
            httpHelper.asyncClient.setTimeout(30000);
            ((DefaultHttpClient)httpHelper.syncClient.getHttpClient()).setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    return 5000L;
                }
            });
            httpHelper.syncClient.setTimeout(30000);
        }
        return httpHelper;
    }

    private HTTPHelper() {
        this.asyncClient = new AsyncHttpClient();
        this.syncClient = new SyncHttpClient();
    }

    // Threads without a Looper cannot receive async callbacks, so they use the sync client
    private AsyncHttpClient getClient() {
        if(Looper.myLooper() == null) {
            return this.syncClient;
        }
        return this.asyncClient;
    }

    /**
     * With the sync client this call blocks the current thread until the handler has run.
     */
    private void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().get(url, params, responseHandler);
    }

    /**
     * The handler receives the raw response body.
     */
    public void downloadFile(String url, AsyncHttpResponseHandler responseHandler) {
        this.get(url, new RequestParams(), responseHandler);
    }

}
