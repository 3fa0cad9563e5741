package br.com.quarezo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import br.com.quarezo.constants.FoursquareConstants;
import br.com.quarezo.listeners.AccessTokenRequestListener;

/**
 * Gets and keeps the user's Foursquare access token. The user grants access on Foursquare's
 * authenticate page, shown in a dialog; Foursquare then redirects to CALLBACK_URL with a code, which
 * is exchanged for the token. The token is kept in the preferences file SHARED_PREF_FILE.
 */
public class EasyFoursquareAsync {
    private final Activity activity;

    public EasyFoursquareAsync(Activity activity) {
        this.activity = activity;
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences(FoursquareConstants.SHARED_PREF_FILE, Activity.MODE_PRIVATE);
    }

    public String getAccessToken() {
        return preferences().getString(FoursquareConstants.ACCESS_TOKEN, null);
    }

    public boolean hasAccessToken() {
        return getAccessToken() != null;
    }

    /**
     * A stored token is granted at once. Otherwise the listener hears the new token, or the error
     * Foursquare gave, or that the user closed the dialog.
     */
    public void requestAccess(final AccessTokenRequestListener listener) {
        if (hasAccessToken()) {
            listener.onAccessGrant(getAccessToken());
            return;
        }

        final Dialog dialog = new Dialog(activity);
        final boolean[] answered = {false};
        WebView webView = new WebView(activity);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith(FoursquareConstants.CALLBACK_URL)) {
                    return false;
                }
                answered[0] = true;
                dialog.dismiss();
                Uri uri = Uri.parse(url);
                String code = uri.getQueryParameter("code");
                if (code == null) {
                    String error = uri.getQueryParameter("error");
                    listener.onError(error != null ? error : "access_denied");
                } else {
                    requestToken(code, listener);
                }
                return true;
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!answered[0]) {
                    answered[0] = true;
                    listener.onError("cancelled");
                }
            }
        });
        dialog.setContentView(webView);
        webView.loadUrl(FoursquareConstants.OAUTH_BASE_URL + "authenticate?client_id=" + FoursquareConstants.CLIENT_ID
                + "&response_type=code&redirect_uri=" + Uri.encode(FoursquareConstants.CALLBACK_URL));
        dialog.show();
    }

    private void requestToken(final String code, final AccessTokenRequestListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                String error;
                try {
                    URL url = new URL(FoursquareConstants.OAUTH_BASE_URL + "access_token?client_id=" + FoursquareConstants.CLIENT_ID
                            + "&client_secret=" + FoursquareConstants.CLIENT_SECRET
                            + "&grant_type=authorization_code&redirect_uri=" + Uri.encode(FoursquareConstants.CALLBACK_URL)
                            + "&code=" + Uri.encode(code));
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream in = connection.getResponseCode() == HttpURLConnection.HTTP_OK
                            ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read;
                    while (in != null && (read = in.read(buffer)) != -1) {
                        body.write(buffer, 0, read);
                    }
                    JSONObject json = new JSONObject(body.toString("UTF-8"));
                    token = json.optString("access_token", null);
                    error = json.optString("error", "no access_token");
                } catch (Exception e) {
                    error = e.toString();
                }

                if (token != null) {
                    preferences().edit().putString(FoursquareConstants.ACCESS_TOKEN, token).apply();
                }
                final String grantedToken = token;
                final String errorMsg = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (grantedToken != null) {
                            listener.onAccessGrant(grantedToken);
                        } else {
                            listener.onError(errorMsg);
                        }
                    }
                });
            }
        }).start();
    }
}
