/*
 * Wraps the Facebook SDK for login, publish permission, game requests and link sharing, and hands
 * each successful login to the app's API client helper. One singleton owns a single
 * CallbackManager that the login manager and every dialog register on, so the hosting activity
 * must pass its onActivityResult here before any callback can fire. A login runs from login or
 * extendIfNeeded into requestReadPermissions, then either straight into storeLoginCredentials or
 * through the SDK dialog and mFacebookLoginCallback. Logout sets isLoggingOut until
 * onFacebookLoggedOut reports back, and cleanFlags resets both guards.
 */
package com.pelsalia.kaavefali;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.facebook.widget.WebDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FacebookHelper {
    /**
     * Callback for login and share results; onSuccess gets an empty bundle after a login, and
     * after a share a bundle holding a postId key when Facebook returns one.
     */
    public interface OnCompleteListener {
        void onSuccess(Bundle result);

        void onFailure();
    }
    private static final String TAG = LogUtils.makeLogTag("FacebookHelper");
    /**
     * Permission looked for on the current token and asked for by requestPublishPermissions.
     */
    private static final String PUBLISH_PERMISSION = "publish_actions";
    private static FacebookHelper instance;
    /**
     * Stops a second login from starting while one is pending; set in login and cleared by
     * storeLoginCredentials, the cancel and error callbacks, or cleanFlags.
     */
    private boolean isLoggingIn = false;
    /**
     * Set by logout and cleared by onFacebookLoggedOut or cleanFlags; until then further logout
     * calls return false.
     */
    private boolean isLoggingOut = false;
    /**
     * Shared by the login manager and all dialogs; onActivityResult routes every activity result
     * through it.
     */
    private CallbackManager mCallbackManager;
    private LoginManager mLoginMgr;
    /**
     * Listener for the current login, replaced on each login call and set to null by
     * requestPublishPermissions.
     */
    private OnCompleteListener onLoginCompleteListener;
    /**
     * Listener for the latest shareApp call, read by mFacebookSharingCallback when the dialog
     * finishes.
     */
    private OnCompleteListener onSharingCompleteListener;

    /**
     * Reads the listener through getInstance, which is this same object because the constructor is
     * private; cancel and error both end in onFailure.
     */
    private FacebookCallback<Sharer.Result> mFacebookSharingCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            Bundle bundle = new Bundle();
            // With no post id the bundle passed to onSuccess stays empty.
            if (result.getPostId() != null) {
                bundle.putString("postId", result.getPostId());
            }
            if (FacebookHelper.getInstance().onSharingCompleteListener != null) {
                FacebookHelper.getInstance().onSharingCompleteListener.onSuccess(bundle);
            }
        }

        @Override
        public void onCancel() {
            if (FacebookHelper.getInstance().onSharingCompleteListener != null) {
                FacebookHelper.getInstance().onSharingCompleteListener.onFailure();
            }
        }

        @Override
        public void onError(FacebookException e) {
            if (FacebookHelper.getInstance().onSharingCompleteListener != null) {
                FacebookHelper.getInstance().onSharingCompleteListener.onFailure();
            }
        }
    };

    private FacebookCallback<LoginResult> mFacebookLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult result) {
            // Sends the SDK's current token to the backend; storeLoginCredentials also clears
            // isLoggingIn, which this branch does not do itself.
            FacebookHelper.this.storeLoginCredentials();
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, true);
            // Logs a Firebase login event with method facebook and success true; the cancel and
            // error branches log the same event with success false.
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            if (FacebookHelper.getInstance().onLoginCompleteListener != null) {
                FacebookHelper.getInstance().onLoginCompleteListener.onSuccess(new Bundle());
            }
        }

        @Override
        public void onCancel() {
            // Cancel leaves the stored credentials alone and frees the guard so a new login can
            // start.
            FacebookHelper.this.isLoggingIn = false;
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            if (FacebookHelper.getInstance().onLoginCompleteListener != null) {
                FacebookHelper.getInstance().onLoginCompleteListener.onFailure();
            }
        }

        @Override
        public void onError(FacebookException e) {
            FacebookHelper.this.isLoggingIn = false;
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "facebook");
            bundle.putBoolean(FirebaseAnalytics.Param.SUCCESS, false);
            KaaveAnalytics.getInstance(app).logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            if (FacebookHelper.getInstance().onLoginCompleteListener != null) {
                FacebookHelper.getInstance().onLoginCompleteListener.onFailure();
            }
        }
    };

    /**
     * Creates the helper lazily on first call; later calls return the same object, which holds the
     * login state and callbacks.
     */
    public static FacebookHelper getInstance() {
        if(instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    private FacebookHelper() {
        // Created once; every registerCallback call in this class uses this manager.
        mCallbackManager = CallbackManager.Factory.create();
        mLoginMgr = LoginManager.getInstance();
    }

    /**
     * Starts a read-permission login and returns true, or returns false without touching the
     * listener when a login is already pending, for example on a second tap before the first
     * dialog closes.
     */
    public boolean login(Activity source, OnCompleteListener listener) {
        if(isLoggingIn) {
            return false;
        }

        onLoginCompleteListener = listener;
        // Must be set before requestReadPermissions: with a valid token that call finishes
        // synchronously and storeLoginCredentials clears the flag, so setting it afterwards would
        // leave it stuck at true.
        this.isLoggingIn = true;
        requestReadPermissions(source);

        return true;
    }

    /**
     * The older form: a login that reports to no listener; the backend login's broadcast tells
     * the outcome.
     */
    public boolean login(Activity source) {
        return login(source, null);
    }

    /**
     * Asks Facebook for the permission to publish, when logged in with a token that lacks it. The
     * result comes through the login callback, so the hosting activity must forward
     * onActivityResult.
     */
    public void requestPublishPermissions(Activity source) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        // Nothing to do with no token, or when publish_actions is already granted.
        if (token == null || token.getPermissions().contains(PUBLISH_PERMISSION)) {
            return;
        }
        // Clears the listener so the publish grant does not fire the last login's success callback
        // again.
        onLoginCompleteListener = null;
        // The grant comes back through the login callback, so a success here runs
        // storeLoginCredentials and logs a login event.
        mLoginMgr.registerCallback(mCallbackManager, mFacebookLoginCallback);
        mLoginMgr.logInWithPublishPermissions(source, Collections.singletonList(PUBLISH_PERMISSION));
    }

    /**
     * Sends free cups to the given Facebook friends through Facebook's request dialog. The
     * listener gets the older dialog's values ("request", "to[0]", "to[1]", ...) on success, a
     * FacebookOperationCanceledException on cancel, or the error.
     */
    public void sendFreebies(List<Long> facebookIds, Activity source, final WebDialog.OnCompleteListener listener) {
        // Ids arrive as Long and are sent as decimal strings, so 1234 becomes "1234".
        List<String> recipients = new ArrayList<>();
        for (Long facebookId : facebookIds) {
            recipients.add(String.valueOf(facebookId));
        }
        GameRequestContent content = new GameRequestContent.Builder()
                .setMessage(source.getString(R.string.facebook_freebie_transfer))
                .setRecipients(recipients)
                .build();
        GameRequestDialog dialog = new GameRequestDialog(source);
        // A fresh callback for this dialog, registered on the shared manager, turns the result
        // into the WebDialog listener's values.
        dialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                Bundle values = new Bundle();
                values.putString("request", result.getRequestId());
                List<String> to = result.getRequestRecipients();
                // The null check sits in the loop condition, so a null recipient list yields only
                // the request key; two recipients add to[0] and to[1].
                for (int i = 0; to != null && i < to.size(); i++) {
                    values.putString("to[" + i + "]", to.get(i));
                }
                listener.onComplete(values, null);
            }

            @Override
            public void onCancel() {
                // Cancel is reported as an exception value, letting callers tell it apart from a
                // success with a bundle.
                listener.onComplete(null, new FacebookOperationCanceledException());
            }

            @Override
            public void onError(FacebookException e) {
                listener.onComplete(null, e);
            }
        });
        dialog.show(content);
    }

    /**
     * Re-runs login when the SDK holds an expired token; does nothing during a pending login, with
     * no token, or with an unexpired one.
     */
    public void extendIfNeeded(Activity source) {
        if(isLoggingIn) {
            return;
        }

        if(AccessToken.getCurrentAccessToken() != null &&
                AccessToken.getCurrentAccessToken().isExpired()) {
            /*
             * A token exists but has expired. Try to refresh it by
             * requesting read permissions again!
             */
            login(source, null);
        }
    }

    /**
     * Asks the backend to log out the Facebook user and marks a logout pending; returns false if
     * one already is, and the SDK session is ended later in onFacebookLoggedOut.
     */
    public boolean logout(Context context) {
        if(isLoggingOut) {
            return false;
        }

        APIClientServiceHelper helper = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getAPIClientServiceHelper();
        helper.logoutUser(context, "FACEBOOK");

        this.isLoggingOut = true;

        return true;
    }

    /**
     * A current, unexpired token skips the SDK dialog and is passed to storeLoginCredentials.
     */
    private void requestReadPermissions(Activity source) {
        if(AccessToken.getCurrentAccessToken() != null &&
                !AccessToken.getCurrentAccessToken().isExpired()) {
            storeLoginCredentials();
            if (onLoginCompleteListener != null) {
                onLoginCompleteListener.onSuccess(new Bundle());
            }
        }
        else {
            // The email permission is the single one requested; the list is rebuilt on each call.
            List<String> mPermissions = new ArrayList<>();
            mPermissions.add("email");
            mLoginMgr.registerCallback(mCallbackManager, mFacebookLoginCallback);
            mLoginMgr.logInWithReadPermissions(source, mPermissions);
        }
    }

    /**
     * Ends the pending logout; the SDK session is cleared when logout is true, while false keeps
     * the Facebook token for a later login.
     */
    public void onFacebookLoggedOut(boolean logout) {
        this.isLoggingOut = false;
        if(logout) {
            mLoginMgr.logOut();
        }
    }

    /**
     * Resets both guards so a login and a logout can start again.
     */
    public void cleanFlags() {
        this.isLoggingIn = false;
        this.isLoggingOut = false;
    }

    /**
     * Hands the activity result to the shared CallbackManager, which returns true when the result
     * matched a Facebook request.
     */
    public boolean onActivityResult(Activity source, int requestCode, int resultCode, Intent data) {
        return mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the listener for mFacebookSharingCallback, builds a link share from the URL, hashtag
     * and quote string resources, and opens the share dialog.
     */
    public void shareApp(Activity source, OnCompleteListener listener) {
        onSharingCompleteListener = listener;
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(source.getString(R.string.share_link_url)))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(source.getString(R.string.share_hashtag))
                        .build())
                .setQuote(source.getString(R.string.share_quote))
                .build();
        ShareDialog dialog = new ShareDialog(source);
        dialog.registerCallback(mCallbackManager, mFacebookSharingCallback);
        dialog.show(content);
    }

    /**
     * With an unexpired current token, starts the backend Facebook login together with the
     * profile's inviter token; otherwise clears the profile's auth token. Either way it ends the
     * pending login.
     */
    private void storeLoginCredentials() {
        String authToken = null;
        Date expiration = null;
        final KaaveFaliApplication app = ((KaaveFaliApplication)KaaveFaliApplication.getAppContext());

        if(AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
            authToken = AccessToken.getCurrentAccessToken().getToken();
            expiration = AccessToken.getCurrentAccessToken().getExpires();
        }

        // Both the token and its expiry must be present to log in.
        if(authToken != null && expiration != null) {
            APIClientServiceHelper helper = app.getAPIClientServiceHelper();
            helper.loginFacebookUser(authToken, app.getUserProfile().getInviterToken(), app);
        }
        else {
            app.getUserProfile().setAuthToken(null);
        }

        isLoggingIn = false;
    }

}
