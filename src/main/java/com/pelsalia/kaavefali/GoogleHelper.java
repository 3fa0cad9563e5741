/*
 * Wraps Google Sign-In: a foreground login through the sign-in intent and a silent sign-in that
 * renews the session, both sending the ID token to the app's API client helper. login launches the
 * intent with request code 8001, and the hosting activity must pass the result to
 * onActivityResult, which runs handleSignInResult, then storeLoginCredentials, analytics and the
 * listener. isLoggingIn and isLoggingOut block repeated login and logout; storeLoginCredentials, a
 * failed result or cleanFlags clears the first, and onGoogleLoggedOut or cleanFlags the second.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GoogleHelper {
    public interface OnCompleteListener {
        void onSuccess(Bundle result);

        void onFailure();
    }
    private static final String TAG = LogUtils.makeLogTag("GoogleHelper");
    private static GoogleHelper instance;
    private boolean isLoggingIn = false;
    private boolean isLoggingOut = false;
    /**
     * Client built by the latest login or extendIfNeeded; onGoogleLoggedOut skips signing out
     * while it is still null.
     */
    private GoogleSignInClient mGoogleSignInClient;
    private OnCompleteListener onLoginCompleteListener;

    public static GoogleHelper getInstance() {
        if(instance == null) {
            instance = new GoogleHelper();
        }
        return instance;
    }

    private GoogleHelper() {

    }

    /**
     * Returns false while a login is pending; otherwise stores the listener, launches the sign-in
     * activity and returns true.
     */
    public boolean login(Activity source, OnCompleteListener listener) {
        if(isLoggingIn) {
            return false;
        }

        onLoginCompleteListener = listener;
        requestLogin(source);
        // Set after launching, which works because the result arrives later through
        // onActivityResult rather than within requestLogin.
        this.isLoggingIn = true;

        return true;
    }

    /**
     * Tries a silent sign-in with the same options as requestLogin and sends the resulting token
     * to the backend; skipped during a pending login.
     */
    public void extendIfNeeded(Activity source) {
        if(isLoggingIn) {
            return;
        }

        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com");
        mGoogleSignInClient = GoogleSignIn.getClient(source, builder.build());
        Task<GoogleSignInAccount> silentAccount = mGoogleSignInClient.silentSignIn();
        // When the task is not yet successful, the listener waits for it; a failure broadcasts
        // USER_VERIFICATION_COMPLETED with success false so receivers of that broadcast learn the
        // renewal failed.
        if(!silentAccount.isSuccessful()) {
            silentAccount
                    .addOnCompleteListener(task -> {
                        try {
                            GoogleSignInAccount account = task.getResult(ApiException.class);
                            storeLoginCredentials(account.getIdToken());

                        } catch (ApiException e) {
                            Intent message = new Intent("com.kaavefali.localcast.APIClientService.USER_VERIFICATION_COMPLETED");
                            message.putExtra("success", false);
                            LocalBroadcastManager.getInstance(source).sendBroadcast(message);
                        }
                    });
        } else {
            // Already successful, so the token is sent at once without waiting.
            storeLoginCredentials(silentAccount.getResult().getIdToken());
        }
    }

    /**
     * Asks the backend to log out the Google user and returns false if a logout is pending;
     * signing out of Google happens in onGoogleLoggedOut.
     */
    public boolean logout(Context context) {
        if(isLoggingOut) {
            return false;
        }

        final APIClientServiceHelper helper = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getAPIClientServiceHelper();
        helper.logoutUser(context, "GOOGLE");

        this.isLoggingOut = true;

        return true;
    }

    /**
     * Requests the email and an ID token for the web client, the token that storeLoginCredentials
     * sends to the backend; code 8001 ties the result to onActivityResult.
     */
    private void requestLogin(Activity source) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestEmail();
        builder.requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com");
        mGoogleSignInClient = GoogleSignIn.getClient(source, builder.build());
        Intent intent = mGoogleSignInClient.getSignInIntent();
        source.startActivityForResult(intent, 8001);
    }

    /**
     * Ends the pending logout and signs out of Google when logout is true and a client exists.
     */
    public void onGoogleLoggedOut(boolean logout) {
        this.isLoggingOut = false;
        if(logout && mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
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
        if (requestCode == 8001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException on failure, which selects the branch that frees the guard,
     * logs a failed login event and calls onFailure; on success storeLoginCredentials runs before
     * analytics and the listener.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            storeLoginCredentials(account.getIdToken());

            KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "google");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            if(GoogleHelper.getInstance().onLoginCompleteListener != null) {
                Bundle result = new Bundle();

                GoogleHelper.getInstance().onLoginCompleteListener.onSuccess(result);
            }

        } catch (ApiException e) {
            isLoggingIn = false;

            KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "google");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);

            if(GoogleHelper.getInstance().onLoginCompleteListener != null) {
                GoogleHelper.getInstance().onLoginCompleteListener.onFailure();
            }
        }
    }

    /**
     * A null ID token clears the profile's auth token instead of logging in; either way the
     * pending login ends.
     */
    private void storeLoginCredentials(String idToken) {
        final KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());
        if(idToken != null) {
            APIClientServiceHelper helper = app.getAPIClientServiceHelper();
            helper.loginGoogleUser(idToken, app);
        }
        else {
            app.getUserProfile().setAuthToken(null);
        }

        isLoggingIn = false;
    }

}
