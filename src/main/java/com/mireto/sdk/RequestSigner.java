package com.mireto.sdk;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestSigner {

    /**
     * The first header is cached with its timestamp, so later calls return that same header.
     */
    public static String cachedToken;

    public static String getCloudflareAuth() {
        if (cachedToken != null) {
            return cachedToken;
        } else {
            String token = "CLOUDFLARE";
            String v1 = "YOUR_CLOUDFLARE_KEY_ID";
            String v2 = "YOUR_CLOUDFLARE_SECRET";
            cachedToken = buildAuthHeader(token, v1, v2);
            return cachedToken;
        }
    }

    /**
     * Produces "<k> <v1>:<base64 HMAC-SHA1 of v1:seconds>:<seconds>". For example, 1700000000123
     * becomes 1700000000. Returns "" if HMAC-SHA1 is unavailable.
     */
    public static String buildAuthHeader(String k, String v1, String d) {
        long timeStamp = SyncedClock.getTime(true) / 1000;
        String digestString;
        try {
            digestString = v1 + ":" + timeStamp;
            byte[] signedData;
            SecretKeySpec secretKeySpec = new SecretKeySpec(d.getBytes(), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(secretKeySpec);
            signedData = mac.doFinal(digestString.getBytes());
            String b64Token = new String(Base64.encode(signedData, Base64.NO_WRAP));
            return k + " " + v1 + ":" + b64Token + ":" + timeStamp;
        } catch (NoSuchAlgorithmException e) {
            return "";
        } catch (InvalidKeyException e) {
            return "";
        }
    }

    public static String getNeumobAuth() {
        return buildAuthHeader("NEUMOB", "YOUR_NEUMOB_KEY_ID", "YOUR_NEUMOB_SECRET");
    }
}
