/*
 * Activity that, when a tracking extra is present, first reports a click through the SDK and then
 * acts on an integer type extra. Type 11 renders an HTML snippet in a full-screen WebView that
 * stays open until the page navigates to the close URL. Type 12 opens a network URL in another app
 * and then finishes. Type 13 rebroadcasts a payload within the app and then finishes. onNewIntent
 * sends later intents through the same handler, but it does not repeat the click report.
 */
package com.seltetro.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.charset.Charset;

public class ProximityActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent activityIntent = getIntent();
        String tracked = activityIntent.getStringExtra("com.seltetro.sdk.EXTRA_TRACKED");
        if(!TextUtils.isEmpty(tracked)) {
            // When getSdk returns null, the click is not reported and the intent is still handled.
            SeltetroSdk sdk = Seltetro.getSdk();
            if (sdk != null) {
                sdk.trackNotificationClicked(getApplicationContext(), tracked);
            }
        }

        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    public final void handleIntent(Intent intent) {
        // A missing type defaults to 0, which matches no case, so the activity stays open with no
        // content.
        int type = intent.getIntExtra("com.seltetro.sdk.EXTRA_TYPE", 0);

        switch (type) {
            case 11: {

                String html = intent.getStringExtra("com.seltetro.sdk.EXTRA_SNIPPET");
                // With an empty or missing snippet the activity also stays open and blank, because
                // this case never calls finish.
                if (!TextUtils.isEmpty(html)) {
                    showHtml(html);
                }
                break;
            }
            case 12: {
                String url = intent.getStringExtra("com.seltetro.sdk.EXTRA_REDIRECT");
                // isNetworkUrl accepts only http and https URLs and returns false for null, so any
                // other value goes straight to finish.
                if (URLUtil.isNetworkUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException ex) {
                        // If no app can open the URL, the exception is logged and the activity
                        // still finishes.
                        SeltetroLog.d("ProximityActivity", "No activity found to open the url:" + url, ex);
                    }
                }
                finish();
                break;
            }
            case 13: {
                String data = intent.getStringExtra("com.seltetro.sdk.EXTRA_PAYLOAD");
                Intent payloadIntent = new Intent("com.seltetro.sdk.ACTION_PAYLOAD_RECEIVED");
                // The data may be null; the broadcast is sent anyway and reaches only receivers
                // registered with LocalBroadcastManager in this process.
                payloadIntent.putExtra("com.seltetro.sdk.EXTRA_PAYLOAD", data);
                LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(payloadIntent);
                finish();
                break;
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void showHtml(String html) {
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the exact close URL, in any letter case, finishes the activity and consumes
                // the load; every other URL gets the default WebView handling.
                if ("seltetro://close".equalsIgnoreCase(url)) {
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows http resources on https pages and third-party cookies, both of which are off
            // by default from Lollipop onward.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // The WebView built in code becomes the whole content view, so no layout resource is
        // involved.
        setContentView(webView);
        // The HTML is Base64-encoded from UTF-8 bytes because loadData treats unencoded data as
        // URL-encoded, so characters such as # or % would break the page.
        webView.loadData(Base64.encodeToString(html.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP), "text/html; charset=utf-8", "base64");
    }
}
