/*
 * Wraps Huawei ID sign-in on HMS devices: a silent sign-in renews the session, and a sign-in
 * result with request code 8002 is parsed in onActivityResult. Both paths send the authorization
 * code to the API client helper through storeLoginCredentials, which also clears isLoggingIn.
 * Logout asks the backend first and ends the Huawei session in onHuaweiLoggedOut, with
 * isLoggingOut blocking repeats in between; cleanFlags resets both guards.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiHelper {
    public interface OnCompleteListener {
        void onSuccess(Bundle result);

        void onFailure();
    }
    private static final String TAG = LogUtils.makeLogTag("HuaweiHelper");
    private static HuaweiHelper instance;
    private boolean isLoggingIn = false;
    private boolean isLoggingOut = false;
    /**
     * Set by extendIfNeeded; onHuaweiLoggedOut skips signing out while it is null.
     */
    private HuaweiIdAuthService mHuaweiSignInClient;
    private OnCompleteListener onLoginCompleteListener;

    public static HuaweiHelper getInstance() {
        if(instance == null) {
            instance = new HuaweiHelper();
        }
        return instance;
    }

    private HuaweiHelper() {

    }

    /**
     * Skipped during a pending login; otherwise starts a silent sign-in with the default auth
     * parameters.
     */
    public void extendIfNeeded(Activity source) {
        if(isLoggingIn) {
            return;
        }

        HuaweiIdAuthParams authParams = new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                .createParams();
        mHuaweiSignInClient = HuaweiIdAuthManager.getService(source, authParams);

        Task<AuthHuaweiId> task = mHuaweiSignInClient.silentSignIn();
        // When the task is not yet successful, the listener waits for it: success sends the
        // authorization code to the backend, failure broadcasts USER_VERIFICATION_COMPLETED with
        // success false.
        if(!task.isSuccessful()) {
            task.addOnCompleteListener(result -> {
                if(result.isSuccessful()) {
                    AuthHuaweiId account = result.getResult();
                    storeLoginCredentials(account.getAuthorizationCode());
                }
                else {
                    Intent message = new Intent("com.kaavefali.localcast.APIClientService.USER_VERIFICATION_COMPLETED");
                    message.putExtra("success", false);
                    LocalBroadcastManager.getInstance(source).sendBroadcast(message);
                }
            });
        }
    }

    /**
     * Asks the backend to log out the Huawei user and returns false if a logout is pending; the
     * Huawei session ends in onHuaweiLoggedOut.
     */
    public boolean logout(Context context) {
        if(isLoggingOut) {
            return false;
        }

        APIClientServiceHelper helper = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getAPIClientServiceHelper();
        helper.logoutUser(context, "HUAWEI");

        this.isLoggingOut = true;

        return true;
    }

    /**
     * Ends the pending logout and signs out of Huawei when logout is true and a client exists.
     */
    public void onHuaweiLoggedOut(boolean logout) {
        this.isLoggingOut = false;
        if(logout && mHuaweiSignInClient != null) {
            mHuaweiSignInClient.signOut();
        }
    }

    public void cleanFlags() {
        this.isLoggingIn = false;
        this.isLoggingOut = false;
    }

    /**
     * Other request codes are ignored, so every activity result can be forwarded here.
     */
    public void onActivityResult(Activity source, int requestCode, int resultCode, Intent data) {
        if (requestCode == 8002) {
            Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
            handleSignInResult(authHuaweiIdTask);
        }
    }

    /**
     * On success, storeLoginCredentials runs before analytics and the listener; on failure the
     * task's exception is cast to ApiException to read its status code, then the guard is freed, a
     * failed login event logged and onFailure called.
     */
    private void handleSignInResult(Task<AuthHuaweiId> completedTask) {
        if (completedTask.isSuccessful()) {
            AuthHuaweiId huaweiAccount = completedTask.getResult();
            // Obtain the result of huawei id authorization
            String authCode = "Authorization code:" + huaweiAccount.getAuthorizationCode();

            storeLoginCredentials(huaweiAccount.getAuthorizationCode());

            KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "huawei");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            if(HuaweiHelper.getInstance().onLoginCompleteListener != null) {
                Bundle result = new Bundle();

                HuaweiHelper.getInstance().onLoginCompleteListener.onSuccess(result);
            }

        } else {
            String errorMsg = "Huawei sign in failed : " + ((ApiException)completedTask.getException()).getStatusCode();

            isLoggingIn = false;

            KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "huawei");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            if(HuaweiHelper.getInstance().onLoginCompleteListener != null) {
                HuaweiHelper.getInstance().onLoginCompleteListener.onFailure();
            }
        }
    }

    /**
     * The authorization code, not an ID token, goes to the backend; null clears the profile's auth
     * token instead, and either way the pending login ends.
     */
    private void storeLoginCredentials(String authToken) {
        final KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
        if(authToken != null) {
            APIClientServiceHelper helper = app.getAPIClientServiceHelper();
            helper.loginHuaweiUser(authToken, app);
        }
        else {
            app.getUserProfile().setAuthToken(null);
        }

        isLoggingIn = false;
    }

}
