/*
 * Runs Sign in with Apple inside a WebView dialog and hands the result to the app's API client. A
 * single shared instance holds the caller's listener, the Activity and two flags that stop a
 * second login or logout from starting while one is in progress. login opens the Apple authorize
 * page, and AppleWebViewClient watches for the redirect back to the app's address. It reads that
 * redirect's success and code parameters, sends the code to the server and reports success or
 * failure to the listener. extendIfNeeded re-verifies a stored token at most once per 24 hours.
 */
package com.pelsalia.kaavefali;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.pelsalia.kaavefali.utils.StringUtils;

import java.util.UUID;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGD;

public class AppleHelper {

    private static final String TAG = LogUtils.makeLogTag("AppleHelper");

    /**
     * Created lazily by getInstance; the redirect handler and cancel listener read the listener
     * through it, so the app has one login state.
     */
    private static AppleHelper instance;

    public interface OnCompleteListener {
        void onSuccess(Bundle response);
        void onFailure();
    }

    /**
     * Replaced on each accepted login and left set afterwards; the redirect handler and the
     * dialog's cancel listener call it.
     */
    private OnCompleteListener onLoginCompleteListener;

    private Activity activity;

    /**
     * isLoggingIn is set by login and cleared by a handled true or false redirect, by cancelling
     * the dialog or by cleanFlags. isLoggingOut is set by logout and cleared by onAppleLoggedOut
     * or cleanFlags.
     */
    private boolean isLoggingIn = false;
    private boolean isLoggingOut = false;

    private Dialog appleDialog;

    private AppleHelper() { }

    public static AppleHelper getInstance() {
        if(instance == null) {
            instance = new AppleHelper();
        }

        return instance;
    }

    public boolean login(Activity activity, OnCompleteListener onLoginCompleteListene) {

        // While a login is in progress this returns false and leaves the current listener in
        // place.
        if(isLoggingIn) {
            return false;
        }

        this.onLoginCompleteListener = onLoginCompleteListene;

        requestLogin(activity);
        // Set after the dialog is shown, so the flag guards only later calls.
        this.isLoggingIn = true;

        return true;
    }

    public void extendIfNeeded() {
        if (isLoggingIn) {
            return;
        }

        KaaveFaliApplication appContext = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
        // Only a stored token is checked; without one, nothing happens.
        if(!StringUtils.isBlank(appContext.getUserProfile().getProfileAuthToken())) {
            // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. For example, a timestamp
            // 25 hours old triggers a verify, and one 23 hours old does not.
            Long authTimestamp = appContext.getAuthTimestamp();

            // Check 24 hours
            if (System.currentTimeMillis() - authTimestamp > (24 * 60 * 60 * 1000)) {
                // The timestamp moves forward before the server call, so further calls in the next
                // 24 hours do not verify again, whatever that call's outcome.
                appContext.setAuthTimestamp(System.currentTimeMillis());
                appContext.getAPIClientServiceHelper().verifyAppleUser(appContext.getUserProfile().getProfileAuthToken(),appContext);
            }
        }

    }

    public boolean logout (Context context) {

        // Returns false while a logout is pending, that is, until onAppleLoggedOut or cleanFlags
        // clears the flag.
        if(isLoggingOut) {
            return false;
        }

        KaaveFaliApplication appContext =
                ((KaaveFaliApplication) (KaaveFaliApplication.getAppContext()));

        appContext.getAPIClientServiceHelper().logoutUser(context, "APPLE");
        this.isLoggingOut = true;

        return true;
    }

    private void requestLogin(Activity activity) {

        // Kept so that the dialog and onPageFinished can use the calling Activity's window.
        this.activity = activity;

        // A fresh random state value is made for each request, and response_mode=form_post asks
        // for the result to be posted to the redirect address.
        String url = "https://appleid.apple.com/auth/authorize?" +
                "response_type=code&" +
                "v=1.1.6&" +
                "response_mode=form_post&" +
                "client_id=YOUR_APPLE_SERVICES_ID&" +
                "scope=name%20email&" +
                "state=" + UUID.randomUUID().toString()+ "&" +
                "redirect_uri=https://www.fortuneapp.example/apple";

        setupAppleWebViewDialog(url);

    }

    // This class represent the WebViewClient of the  dialog
    class AppleWebViewClient extends WebViewClient {

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

            if (request != null && request.getUrl() != null) {

                // Only the redirect back to the app's own address is handled; handleUrl acts on
                // its success parameter.
                if(request.getUrl().toString().startsWith("https://www.fortuneapp.example/apple")) {

                    handleUrl(request.getUrl().toString());

                    // The dialog closes only once the redirect carries a success parameter;
                    // dismiss does not fire the cancel listener, so no second failure is reported.
                    if(request.getUrl().toString().contains("success=")) {
                        appleDialog.dismiss();
                    }
                }
           }

            return true;
        }

        /**
         * Same handling for older platform versions, which pass the address as a string; returning
         * false for other addresses lets the WebView load them itself.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(url != null && url.startsWith("https://www.fortuneapp.example/apple")) {

                handleUrl(url);

                if(url.contains("success=")) {
                    appleDialog.dismiss();
                }

                return  true;
            }

            return false;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Rect visibleDisplayFrame = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleDisplayFrame);

            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if(layoutParams != null) {
                    // Sizes the page to 90% of the visible window height; for example, a 2000 px
                    // frame gives 1800 px.
                    layoutParams.height = (int) (visibleDisplayFrame.height() * 0.9f);
                    view.setLayoutParams(layoutParams);
                }
            }
        }

        private void handleUrl(String urlString) {

            Uri apple_uri = Uri.parse(urlString);
            // Any success value other than true or false, including none, changes nothing: the
            // flag stays set and the dialog stays open.
            String success = apple_uri.getQueryParameter("success");


            // Check success=true or success=false
            if("true".equals(success)) {

                KaaveFaliApplication app = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());

                // Successful login
                try {
                    String code = "";
                    if(apple_uri.getQueryParameter("code")!=null) {
                        code = apple_uri.getQueryParameter("code");
                    }

                     LOGD(TAG, "AppleHelper.handleUrl. Checking code in redirect_uri.");

                    // Move on, once the user is authenticated
                    if (!TextUtils.isEmpty(code)) {

                        // A non-empty code goes to the server, which finishes the login; the
                        // listener gets an empty Bundle, so that call's result is not passed
                        // through it.
                        app.getAPIClientServiceHelper().loginAppleUser(code, app);

                        // Flag
                        isLoggingIn = false;

                        // Log sucessful login
                        Bundle params = new Bundle();
                        params.putString("method", "apple");
                        params.putBoolean("success", true);

                        // Analytics Logging
                        KaaveAnalytics.getInstance(app).logEvent("login", params);

                        if (getInstance().onLoginCompleteListener != null) {
                            Bundle loginResponse = new Bundle();
                            getInstance().onLoginCompleteListener.onSuccess(loginResponse);
                        }
                    } else {
                        // A success redirect without a code counts as a failed login and also
                        // clears the stored auth token.
                        LOGD(TAG, "AppleHelper.handleUrl. Remove authentication token due to friendly CSRF.");

                        // Flag
                        isLoggingIn = false;

                        // Invalidate auth token
                        app.getUserProfile().setAuthToken(null);

                        // Log unsucessful login
                        Bundle params = new Bundle();
                        params.putString("method", "apple");
                        params.putBoolean("success", false);

                        // Analytics Logging
                        KaaveAnalytics.getInstance(app).logEvent("login", params);

                        if (getInstance().onLoginCompleteListener != null) {
                            getInstance().onLoginCompleteListener.onFailure();
                        }
                    }
                } catch (Exception ex) {
                    // Any exception from the steps above is treated as a failed login, without
                    // clearing the token.
                    LOGD(TAG, "AppleHelper.handleUrl. Apple token not found in the redirect_uri." + ex.toString());

                    // Flag
                    isLoggingIn = false;

                    // Log unsucessful login
                    Bundle params = new Bundle();
                    params.putString("method", "apple");
                    params.putBoolean("success", false);

                    // Analytics Logging
                    KaaveAnalytics.getInstance(app).logEvent("login", params);

                    if (getInstance().onLoginCompleteListener != null) {
                        getInstance().onLoginCompleteListener.onFailure();
                    }
                }
            }
            else if("false".equals(success)) {
                //User didn't authorized the Kaavefali
                LOGD(TAG, "AppleHelper - apple authentication:" + urlString);
                isLoggingIn = false;

                // Log unsucessful login
                KaaveFaliApplication app = ((KaaveFaliApplication) KaaveFaliApplication.getAppContext());
                Bundle params = new Bundle();
                params.putString("method", "apple");
                params.putBoolean("success", false);

                // Analytics Logging
                KaaveAnalytics.getInstance(app).logEvent("login", params);

                if (getInstance().onLoginCompleteListener != null) {
                    getInstance().onLoginCompleteListener.onFailure();
                }
            }

        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupAppleWebViewDialog(String url) {

        appleDialog = new Dialog(activity);

        WebView mWebView = new WebView(activity);

        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new AppleWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(url);

        appleDialog.setContentView(mWebView);

        // Cancelling the dialog, for example with the back button, ends the login as a failure.
        appleDialog.setOnCancelListener(dialog -> {
            isLoggingIn = false;

            if (getInstance().onLoginCompleteListener != null) {
                getInstance().onLoginCompleteListener.onFailure();
            }
        });
        appleDialog.show();
    }

    public void onAppleLoggedOut(boolean success) {
        // The success argument is ignored, so either outcome frees logout for the next call.
        isLoggingOut = false;
    }

    /**
     * Resets both flags at once, letting login and logout start again.
     */
    public void cleanFlags() {
        this.isLoggingIn = false;
        this.isLoggingOut = false;
    }
}
