/*
 * Sends a user's photo and profile fields to a remote service as a multipart POST and reports the
 * outcome through a Handler.Callback. One lazily created instance owns a single AsyncHttpClient.
 * That client sends a "devicetype" header on every request, keeps idle connections for 5 seconds
 * and is given a KFSSLSocketFactory. submitImage builds the parameters and reads the image fully
 * into memory, then hands both to post, which prefixes the base URL. The result arrives as a
 * Message whose arg1 is 1 only when the server reports 200 and every expected field parses.
 */
package com.pelsalia.kaavefali.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import com.pelsalia.kaavefali.BuildConfig;
import com.pelsalia.kaavefali.KFSSLSocketFactory;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.conn.ConnectionKeepAliveStrategy;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GulumserUtils {

    /**
     * Created by the first getInstance call and returned to every later caller.
     */
    private static GulumserUtils apiClient;
    /**
     * Trailing slashes are stripped so relative paths that start with "/" join with exactly one
     * slash; a base ending in "/api//" plus "/submit" gives "/api/submit".
     */
    private final String BASE_URL = BuildConfig.GULUMSER_URL.replaceAll("/+$", "");
    private AsyncHttpClient asyncClient;

    private final static String TAG = LogUtils.makeLogTag("GulumserUtils");
    private final static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
    private final static Gson gson = new Gson();


    /**
     * Renders each byte as two lowercase hex digits. Adding 0x100 forces a three-digit value, and
     * its leading "1" is then cut: 0x0a becomes 266, then "10a", then "0a". A 32-byte SHA-256
     * digest yields 64 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        for (byte byt : bytes) result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
        return result.toString();
    }

    private GulumserUtils() {
        asyncClient = new AsyncHttpClient();
        asyncClient.addHeader("devicetype","ANDROID");
    }

    /**
     * The keep-alive and SSL setup sits inside the creation branch, so it runs once per instance.
     * If building the socket factory throws, the error is logged and the instance is still
     * returned without that factory set.
     */
    public static GulumserUtils getInstance(){

        if(apiClient == null){
            apiClient = new GulumserUtils();

            // The cast relies on the loopj client wrapping a DefaultHttpClient, which is the type
            // that exposes setKeepAliveStrategy.
            DefaultHttpClient h = (DefaultHttpClient) apiClient.asyncClient.getHttpClient();

            h.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    // Every response is treated as allowing 5000 ms of idle keep-alive, whatever
                    // its headers say.
                    return 5000;
                }
            });

            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty key store instead of reading one
                // from storage.
                trustStore.load(null, null);

                KFSSLSocketFactory sf = new KFSSLSocketFactory(trustStore);

                apiClient.asyncClient.setSSLSocketFactory(sf);

            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }


        }
        return apiClient;
    }

    private String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    private AsyncHttpClient getClient() {
        return this.asyncClient;
    }

    private void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        getClient().post(getAbsoluteUrl(url), params, responseHandler);
    }

    /**
     * Null profile fields and a missing or empty advertising ID are left out of the request
     * instead of being sent empty. The callback is invoked once: synchronously with arg1 = 0 if
     * the image cannot be read, otherwise from the response handler. pfd must be non-null, and its
     * contents are read to the end before the request is queued.
     */
    public void submitImage(String name, Integer age, String rellationship, String gender,
        String job, Long userID, ParcelFileDescriptor pfd,  final Handler.Callback callback) throws JSONException {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        RequestParams params = new RequestParams();
        if(name != null) {
            params.put("name", name);
        }
        if(age != null) {
            params.put("age", age);
        }
        if(rellationship != null) {
            params.put("rel", rellationship);
        }
        if(gender != null) {
            params.put("gen", gender);
        }
        if(job != null) {
            params.put("job", job);
        }
        if(userID != null){
            params.put("userId", userID);
        }
        String gaid = app.getGAID();
        if(gaid != null && !gaid.isEmpty()) {
            params.put("adId", gaid);
        }
        // A fresh random nonce per request ties the verifier hash to this one submission.
        String nonce = UUID.randomUUID().toString();
        params.put("nonce", nonce);

        try {
            // A null userID becomes the text "null" through String.valueOf, so the hash is still
            // computed. If hashing throws, the error is logged and the request goes out without a
            // verifier.
            String str = String.valueOf(userID) + "_VERIFIER_SECRET_PLACEHOLDER_" + nonce;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            String verifier = bytesToHex(hash);
            params.put("verifier", verifier);
        } catch (Exception e) {

            e.getMessage();
            KaaveCrash.getInstance().log(e);

        }
        params.put("device", 0);

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {

            is = new FileInputStream(pfd.getFileDescriptor());
            if(is != null){
                int bytesRead = -1;
                byte[] buffer = new byte[8000];
                baos = new ByteArrayOutputStream();
                while (true){
                    bytesRead = is.read(buffer);
                    if(bytesRead == -1) {
                        break;
                    }
                    baos.write(buffer, 0, bytesRead);
                }
                ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
                params.put("image", bais, "image.jpg");
            }
        } catch (Exception e){
            e.getMessage();
            KaaveCrash.getInstance().log(e);
            if (callback != null) {
                Message m = Message.obtain();
                m.arg1 = 0;
                // The return that follows skips post, so no request is sent when the image cannot
                // be read.
                callback.handleMessage(m);
            }
            return;

        }
        finally {
            try {
                if(baos != null) baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if(is != null) is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // These handler methods run later, after submitImage has already returned.
        post("/submit", params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                 Message m = Message.obtain();
                 m.arg1 = 0;

                 try {
                     JSONObject json = new JSONObject(response.toString());
                     // arg2 carries the server's own result code. arg1 becomes 1 only after the
                     // 200 branch reads all four integers. A 200 response missing "reward", for
                     // example, throws JSONException and leaves arg1 = 0 while arg2 = 200.
                     m.arg2 = json.getInt("result");
                     if(m.arg2 == 200){
                         Integer imageID = json.getInt("id");
                         Integer reward = json.getInt("reward");
                         Integer faceCount = json.getInt("count");
                         Integer intensity = json.getInt("intensity");

                         // "imageId", "reward", "faceCount" and "intensity" are the Bundle keys
                         // the callback receives on success.
                         Bundle data = new Bundle();
                         data.putInt("imageId", imageID);
                         data.putInt("reward", reward);
                         data.putInt("faceCount", faceCount);
                         data.putInt("intensity", intensity);
                         m.setData(data);

                         m.arg1 = 1;
                     }
                 } catch (Exception e) {
                     e.getMessage();
                     KaaveCrash.getInstance().log(e);
                 }

                 // instanceof is false for null, so this also acts as the null check on callback.
                 if (callback instanceof Handler.Callback) {
                     callback.handleMessage(m);
                 }
             }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

                if (callback instanceof Handler.Callback) {
                    Message m = Message.obtain();
                    m.arg1 = 0;
                    callback.handleMessage(m);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes JSON failures into the String overload so both failure kinds report arg1
                // = 0 the same way; a null body becomes the text "null".
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });

    }

}
