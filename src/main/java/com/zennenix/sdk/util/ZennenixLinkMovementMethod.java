/*
 * Handles taps on links inside a TextView. On finger release it finds the URL span under the touch
 * point, opens http or https links in a browser and reports the click to a server. getInstance
 * returns one shared instance. It also stores the context, image GUID and access token in static
 * fields and injects the service and Gson through the SDK component. Each call overwrites these
 * statics, so every widget sharing the instance uses the last caller's values. The report is a map
 * serialized to JSON and sent through the service's notifyClient callback.
 */
package com.zennenix.sdk.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.zennenix.sdk.data.Callback;
import com.zennenix.sdk.data.service.ZennenixService;
import com.zennenix.sdk.di.component.ZennenixSdkComponent;
import com.zennenix.sdk.model.response.NotifyClientResponse;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ZennenixLinkMovementMethod extends LinkMovementMethod {
    /**
     * Created eagerly; its injected fields are set again on every getInstance call.
     */
    private static ZennenixLinkMovementMethod linkMovementMethod = new ZennenixLinkMovementMethod();
    private static Context mContext;

    private static String imageGuid;
    private static String accessToken;
    @Inject
    ZennenixService mZennenixService;
    @Inject
    Gson mGson;

    private static String getAccessToken() {
        return accessToken;
    }

    private static String getImageGuid() {
        return imageGuid;
    }

    /**
     * Must run before any touch reaches this method, since the context, the injected fields and
     * the tracking values are set only here.
     */
    public static MovementMethod getInstance(Context context, String imageGuid, String accessToken) {
        mContext = context;
        ZennenixSdkComponent.getBaseComponent().inject(linkMovementMethod);
        setImageGuid(imageGuid);
        setAccessToken(accessToken);
        return linkMovementMethod;
    }

    /**
     * Builds a map of access token, GUID, clicked URL and type "view", plus a fresh upper-cased
     * random UUID as ctid, the local time as "yyyy-MM-dd HH:mm:ss" and ostype "2". It serializes
     * the map with Gson and passes the JSON to notifyClient. If building or serializing throws,
     * the exception is printed and json keeps its initial value.
     */
    private void notifyServer(String actionValue) {
        Map<String,String> params = null;
        String json = "";
        try {
            params = new HashMap<>();
            params.put("accessToken", getAccessToken());
            params.put("guid", getImageGuid());
            params.put("actionValue", actionValue);
            params.put("type", "view");
            try {
                String uniqueID = UUID.randomUUID().toString();
                uniqueID = uniqueID.toUpperCase(Locale.ENGLISH);
                // Uses the device's default time zone, so timestamps from different devices are
                // not normalized.
                @SuppressLint("SimpleDateFormat") String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                params.put("ctid", uniqueID);
                params.put("timestamp", date);
                params.put("ostype", "2");
            } catch (Exception e) {
                e.printStackTrace();
            }
           json=mGson.toJson(params);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            mZennenixService.notifyClient(json, new Callback() {
                @Override
                public void onSuccess(Object obj) {
                    NotifyClientResponse response = (NotifyClientResponse) obj;
                    response.getResult();

                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            new StringBuilder("notify IOException e:").append(e.getCause());
        }

    }

    private static void setAccessToken(String accessToken) {
        ZennenixLinkMovementMethod.accessToken = accessToken;
    }

    private static void setImageGuid(String imageGuid) {
        ZennenixLinkMovementMethod.imageGuid = imageGuid;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        // Only finger release is handled here; every other action goes to the superclass.
        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates: subtract padding, then add scroll.
            // For example, a touch at x=120 with 16px left padding and scrollX 0 gives layout
            // x=104.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // An empty range at the offset returns spans covering that character; only the first
            // is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                String url = link[0].getURL();

                // Links whose text lacks "http", or taps made before a context was set, are
                // consumed without opening anything.
                if ((url.contains("https") || url.contains("http")) && mContext != null) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url.trim()));
                    // Links other than Play store pages are pinned to one browser package. If that
                    // app is absent, the ActivityNotFoundException branch clears the package so
                    // the system picks any handler.
                    if (!url.contains("play.google.com")) {
                        intent.setPackage("com.android.chrome");
                    }

                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        intent.setPackage(null);
                        mContext.startActivity(intent);
                    }
                    // The report is sent only after the activity start returns without an escaping
                    // exception.
                    notifyServer(url);
                }

                // Returns true whenever a URL span is hit, so the touch is consumed even when
                // nothing opens.
                return true;
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }
}
