/*
 * Shows a login screen with Apple, Google and Facebook sign-in buttons plus a cancel button. While
 * a sign-in request is pending, it swaps the button layout for a progress bar. Each sign-in method
 * gets its helper from the application object and passes it a listener. Progress is shown only
 * when the helper's login call returns true, and the failure callback restores the buttons and
 * shows an error dialog. Cancelling shows progress and then hands control to the host activity
 * through LoginFragmentDelegate, which onAttach requires the host to implement.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.AppleHelper;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.GoogleHelper;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.LogUtils;

/**
 * <h1>Stand alone login fragment</h1>
 * Should be called with an interface object
 */
public class LoginFragment extends Fragment {

    private final static String TAG = LogUtils.makeLogTag("LoginFragment");

    /**
     * Set in onAttach from the host activity and used by goBackToSubmissions, so the fragment must
     * be attached before cancel can reach it.
     */
    private LoginFragmentDelegate delegate;

    /**
     * These view references are filled in onCreateView and stay null until the view is inflated,
     * so hideProgress and displayProgress must not run before then.
     */
    public Button cancelLogin;
    public Button loginApple;
    public Button loginGoogle;
    public Button loginFacebook;
    public Button loginHuawei;
    public LinearLayout loginLayout;
    public ProgressBar progressBar;
    public TextView descLabel;

    /**
     * Creates the view and the action listeners for its buttons
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.login_frag, container, false);

        loginLayout = (LinearLayout) view.findViewById(R.id.login_layout);
        loginApple = (Button) view.findViewById(R.id.login_apple);
        loginGoogle = (Button) view.findViewById(R.id.login_google);
        loginHuawei = (Button) view.findViewById(R.id.login_huawei);
        loginFacebook = (Button) view.findViewById(R.id.login_fb);
        cancelLogin = (Button) view.findViewById(R.id.cancelLogin);
        progressBar = (ProgressBar) view.findViewById(R.id.login_progress);
        descLabel = (TextView) view.findViewById(R.id.textView);

        // Cancel has no isAdded guard here; goBackToSubmissions checks getActivity instead.
        cancelLogin.setOnClickListener(v -> goBack());
        loginFacebook.setOnClickListener(v -> {
            // The login methods call getActivity and getString, which need an attached fragment,
            // so a tap that arrives after detaching is ignored.
            if (isAdded()) facebookLogin();
        });
        loginGoogle.setOnClickListener(v -> {
            if (isAdded()) googleLogin();
        });

        // Google is shown and Huawei hidden unconditionally, and no click listener is set on the
        // Huawei button.
        loginGoogle.setVisibility(View.VISIBLE);
        loginHuawei.setVisibility(View.GONE);

        // The description is set to the Google login prompt whichever buttons are visible.
        descLabel.setText(R.string.submissionList_loginUserGoogle);

        loginApple.setOnClickListener(v -> {
            if (isAdded()) appleLogin();
        });

        return view;
    }

    /**
     * LoginFragment delegate, you should implement this interface to go back
     */
    public interface LoginFragmentDelegate {
        public void switchToSubmissionsList();
    }

    /**
     * instantiate LoginFragment delegate
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here means the fragment cannot live in an activity that cannot receive the
        // cancel callback, so delegate is non-null once attached.
        if (context instanceof LoginFragmentDelegate) {
            delegate = (LoginFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement LoginFragmentDelegate");
        }
    }

    /**
     * Facebook login handler
     */
    public void facebookLogin() {
        // The cast requires getAppContext to return a KaaveFaliApplication, otherwise a
        // ClassCastException is thrown on tap.
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        FacebookHelper.OnCompleteListener facebookHelperOnCompleteListener = new FacebookHelper.OnCompleteListener() {

            // On success the progress bar stays visible; this fragment takes no further action
            // itself.
            @Override
            public void onSuccess(Bundle data) {
                // Nothing to do here
            }

            @Override
            public void onFailure() {
                // The buttons are restored before the dialog so the user can retry or cancel after
                // dismissing it.
                hideProgress();
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.alertDialog_error_title))
                        .setContentText(getString(R.string.general_connect_fb_failed))
                        .setConfirmText(getString(R.string.alertDialog_ok))
                        .setConfirmClickListener(sDialog -> sDialog.dismiss())
                        .show();
            }
        };

        FacebookHelper facebookHelper = appContext.getFacebookHelper();
        // login reports whether a request was actually started; on false nothing changes and the
        // buttons stay usable.
        if (facebookHelper.login(getActivity(), facebookHelperOnCompleteListener)) {
            // Request has been sent, wait for response before letting user go back
            displayProgress();
        }
    }

    /**
     * Same flow as facebookLogin, with the Google helper and the Google failure text.
     */
    public void googleLogin() {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        GoogleHelper.OnCompleteListener onGoogleCompleteListener = new GoogleHelper.OnCompleteListener() {

            @Override
            public void onSuccess(Bundle data) {
            }

            @Override
            public void onFailure() {
                hideProgress();
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.alertDialog_error_title))
                        .setContentText(getString(R.string.general_connect_google_failed))
                        .setConfirmText(getString(R.string.alertDialog_ok))
                        .setConfirmClickListener(sDialog -> sDialog.dismiss())
                        .show();
            }
        };
        GoogleHelper gHelper = appContext.getGoogleHelper();
        if (gHelper.login(getActivity(), onGoogleCompleteListener)) {
            // Request has been sent, wait for response before letting user go back
            displayProgress();
        }
    }

    /**
     * Same flow as facebookLogin, with the Apple helper and the Apple failure text.
     */
    public void appleLogin() {
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        AppleHelper.OnCompleteListener onAppleCompleteListener = new AppleHelper.OnCompleteListener() {

            @Override
            public void onSuccess(Bundle data) {
            }

            @Override
            public void onFailure() {
                hideProgress();
                new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                        .setTitleText(getString(R.string.alertDialog_error_title))
                        .setContentText(getString(R.string.general_connect_apple_failed))
                        .setConfirmText(getString(R.string.alertDialog_ok))
                        .setConfirmClickListener(sDialog -> sDialog.dismiss())
                        .show();
            }
        };
        AppleHelper gHelper = appContext.getAppleHelper();

        if (gHelper.login(getActivity(), onAppleCompleteListener)) {
            // Request has been sent, wait for response before letting user go back
            displayProgress();
        }
    }

    /**
     * Paired with displayProgress, so exactly one of the button layout and the progress bar is
     * visible at a time.
     */
    public void hideProgress() {
        loginLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    public void displayProgress() {
        loginLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the login and goes back to the submissions list
     */
    private void goBack() {
        // Progress is shown first so the buttons cannot be tapped again while the host switches
        // screens.
        displayProgress();
        goBackToSubmissions();
    }

    /**
     * delegator for fallback
     */
    private void goBackToSubmissions() {
        // A null activity means the fragment is detached, in which case the delegate call is
        // skipped.
        if (getActivity() != null) {
            delegate.switchToSubmissionsList();
        }
    }
}
