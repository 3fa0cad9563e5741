/*
 * Sends one metric payload to the server and reports the result through one of two callbacks. run
 * adds shared device and SDK fields to the payload, gzips its JSON text and POSTs it over HTTPS to
 * the requests route or the initialization route, depending on the type. A 200 or 204 response
 * runs the success callback; other codes, an I/O error or a failure to build the payload run the
 * failure callback. MetricsStore submits these senders to its executor and uses the two callbacks
 * to rewrite its file or requeue the unsent metrics.
 */
package com.mireto.sdk;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Sends metrics to server
 */
public class MetricsSender implements Runnable {

    public enum MetricType {
        EXCEPTION(1),
        RESP_TIME(2),
        ALERT(3),
        INIT_FAILURE(4);

        /**
         * Sent as "st" so the server can tell the metric kinds apart.
         */
        public final int code;
        MetricType(int code) {
            this.code = code;
        }
    }

    private final String clientKey;
    private final MetricType type;
    private JSONObject payload;
    private Runnable successCallback;
    private Runnable failureCallback;

    public MetricsSender(MetricType type, String cKey, JSONObject payload, Runnable success, Runnable failure) {
        this.type = type;
        this.clientKey = cKey;
        this.payload = payload;
        this.successCallback = success;
        this.failureCallback = failure;
    }

    @Override
    public void run() {
        // A null payload is replaced by an empty object, so the device fields are still sent;
        // otherwise the passed-in object itself gets the extra fields.
        JSONObject payload = this.payload;
        if (payload == null) {
            payload = new JSONObject();
        }
        try {
            payload.put("timestamp", SyncedClock.getTime(true));
            payload.put("clientkey", clientKey);
            SdkConfig.getInstance();
            payload.put("os", SdkConfig.getPlatform());
            payload.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
            payload.put("sdk_ver", "2.1.0");
            // The model is URL-encoded, so "Google Pixel 7" is sent as "Google+Pixel+7".
            payload.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
            payload.put("device_id", DeviceInfo.getDeviceId());
            payload.put("st", this.type.code);
        } catch (Exception e) {
            // If the payload cannot be built, no request is made and this counts as a failed send.
            if (failureCallback != null) {
                failureCallback.run();
            }
            return;
        }

        // Send the gzipped payload
        HttpsURLConnection connection = null;
        try {
            SdkConfig.getInstance();
            // Response metrics go to the requests route; every other type to the initialization route.
            URL url = new URL(type == MetricType.RESP_TIME
                    ? SdkConfig.getMetricsRequestsUrl() : SdkConfig.getMetricsInitializationUrl());
            // The signed value is sent in the Authorization header.
            String auth = RequestSigner.getCloudflareAuth();
            connection = (HttpsURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setRequestProperty("Authorization", auth);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(os);
            gzipOutputStream.write(payload.toString().getBytes());
            // Closing the gzip stream writes its trailer, so the body is complete before the
            // response is read.
            gzipOutputStream.close();
            os.close();
            int responseCode = connection.getResponseCode();
            // Only 200 and 204 count as delivered; any other code, such as 500, runs the failure
            // callback so the store keeps the metrics.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                if (successCallback != null) {
                    successCallback.run();
                }
            } else {
                if (failureCallback != null) {
                    failureCallback.run();
                }
            }
        } catch (IOException e) {
            // I/O and network errors also count as a failed send.
            if (failureCallback != null) {
                failureCallback.run();
            }
        } finally {
            if (connection != null) {
                // The connection is released whether the send succeeded or not.
                connection.disconnect();
            }
        }
    }
}
