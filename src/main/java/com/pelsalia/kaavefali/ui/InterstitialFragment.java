/*
 * Picks one thing to show after a submission and drives its on-screen states. On the first resume
 * it shows a survey prompt if the application holds a survey id; otherwise it schedules a
 * non-rewarded ad when the quick-reading video is disabled, otherwise a rewarded ad, each after a
 * delay and with a matching panel in the ad container. While an ad runs, a progress bar replaces
 * the container. The host activity calls adDismissed when a rewarded ad closes, which plays a
 * takeoff or failure outcome and navigates up after a delay. The close button appears five seconds
 * after each resume.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import org.json.JSONObject;

public class InterstitialFragment extends Fragment {

    private final static String TAG = LogUtils.makeLogTag("InterstitialFragment");
    /**
     * The three panels are inflated once in onCreateView and swapped into adContainer by onResume
     * or displaySurvey; the spaceship methods edit dpvQuickView in place.
     */
    private View dpvQuickView;
    private View dpvNonRewardedView;
    private View surveyView;
    private RelativeLayout adContainer;
    /**
     * Stops onResume from scheduling another ad or survey when the user returns from the ad or
     * survey activity.
     */
    private boolean adDisplayed = false;
    /**
     * True only on the rewarded path; adDismissed uses it to choose between the spaceship outcome
     * and a plain delayed exit.
     */
    private boolean adBoostsSubmission = false;
    private ProgressBar progressBar;
    private ImageButton closeButton;
    private String surveyFree;
    /**
     * Holds the delayed ad launches; onDestroy clears it, so a destroyed fragment never opens an
     * ad.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(
                2131492969, container, false);

        final Context context = KaaveFaliApplication.getAppContextWrapper();

        TextView titleView;
        titleView = (TextView) rootView.findViewById(R.id.intro_text);
        adContainer = (RelativeLayout) rootView.findViewById(R.id.ad_container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        closeButton = (ImageButton) rootView.findViewById(R.id.closeButton);
        String teller = context.getString(2131821557);
        // Phrase fills the teller placeholder in the intro template and throws if the template has
        // no such key.
        Phrase introPhrase = Phrase.from(context, 2131821635);
        introPhrase.put("teller", teller);
        titleView.setText(introPhrase.format());
        // Hidden until the five-second timer in onResume, so the user cannot leave immediately.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(view -> {
            closeButton.setVisibility(View.GONE);
            NavUtils.navigateUpFromSameTask(getActivity());
        });
        // The container is passed only for layout parameters; nothing is attached until onResume
        // or displaySurvey adds one panel.
        dpvQuickView = inflater.inflate(2131493095, container, false);
        dpvNonRewardedView = inflater.inflate(2131493098, container, false);
        surveyView = inflater.inflate(2131493096, container, false);

        // Mirrors the spaceship image in right-to-left layouts; getLayoutDirection needs API 17,
        // hence the version check.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL) {
                ImageView image = (ImageView) dpvQuickView.findViewById(R.id.quick_spaceship);
                image.setScaleX(-1);
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked in order: survey (API 21 and up only), then non-rewarded, then rewarded. Each
        // branch sets adDisplayed, which blocks the later ones. Example: survey id empty, video
        // disabled, POST_SUBMISSION ad available gives the non-rewarded panel, and the rewarded
        // check is skipped. With the video enabled, the non-rewarded branch is skipped even when
        // such an ad exists.
        if(!adDisplayed) {
            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
            surveyFree = app.getSurveyFree();
            if (surveyFree != null && !surveyFree.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                displaySurvey();
                adDisplayed = true;
            } else {
                if (
                        !app.isVideoForQuickReadingEnabled() &&
                                AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.POST_SUBMISSION) != null
                ) {
                    // The panel shows immediately; after 2 s the ad launches and the progress bar
                    // replaces the panel until hideProgress restores it.
                    adHandler.postDelayed(() -> {
                        AdMediator.getInstance().showAd(getActivity(),
                                AdMediator.AdPlacement.POST_SUBMISSION);
                        showProgress();
                    }, 2 * 1000);
                    adContainer.removeAllViews();
                    adContainer.addView(dpvNonRewardedView);
                    adDisplayed = true;
                }
                if (!adDisplayed &&
                        AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.POST_SUBMISSION_REWARDED) != null) {
                    // The rewarded ad waits 3.5 s, giving the quick panel time to be read first.
                    adHandler.postDelayed(() -> {
                        AdMediator.getInstance().showAd(
                                getActivity(),
                                AdMediator.AdPlacement.POST_SUBMISSION_REWARDED
                        );
                        showProgress();
                    }, 3500);
                    adBoostsSubmission = true;
                    adContainer.removeAllViews();
                    adContainer.addView(dpvQuickView);
                    adDisplayed = true;
                }
            }
        }
        // Posted on every resume, including returns from an ad or survey, on a handler separate
        // from adHandler.
        new Handler().postDelayed(() -> {
            closeButton.setVisibility(View.VISIBLE);
        }, 5000);
    }

    @Override
    public void onDestroy() {
        adHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Leaves 3.5 s to read the outcome; the null check skips navigation if the fragment has been
     * detached in the meantime.
     */
    private void dismissWithLatency() {
        new Handler().postDelayed(() -> {
            if(getActivity() != null)
                NavUtils.navigateUpFromSameTask(getActivity());
        }, 3500);
    }

    public void showProgress() {
        adContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        adContainer.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * successful is the activity's flag that the completion broadcast set. The rewarded path's
     * animations navigate on their own; otherwise this method schedules the exit. Both ways,
     * hideProgress brings the panel back so the outcome is visible.
     */
    public void adDismissed(boolean successful) {
        if(adBoostsSubmission) {
            if(successful) {
                launchSpaceship();
            } else {
                failSpaceship();
            }
        }
        closeButton.setVisibility(View.VISIBLE);
        if(!adBoostsSubmission) {
            dismissWithLatency();
        }
        hideProgress();
    }

    /**
     * Swaps the quick panel's text and image for the failure state, then exits after the usual
     * delay.
     */
    private void failSpaceship() {
        closeButton.setVisibility(View.VISIBLE);
        ((TextView) dpvQuickView.findViewById(R.id.quick_popup)).setText(2131820613);
        ((ImageView) dpvQuickView.findViewById(R.id.quick_spaceship)).setImageResource(2131230933);
        dismissWithLatency();
    }

    private void launchSpaceship() {
        closeButton.setVisibility(View.VISIBLE);
        ((TextView) dpvQuickView.findViewById(R.id.quick_popup)).setText(2131820614);
        final ImageView spaceshipView = (ImageView) dpvQuickView.findViewById(R.id.quick_spaceship);
        // Moves 2500 px right and up, or left and up in RTL. It starts after a 1 s offset and
        // lasts 1 s, and fillAfter holds the end position until onAnimationEnd hides the image.
        // The exit then comes 3.5 s later, about 5.5 s after launch.
        TranslateAnimation takeOff = new TranslateAnimation(0, 2500, 0, -2500);
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (getResources().getConfiguration().getLayoutDirection()
                    == View.LAYOUT_DIRECTION_RTL) {
                takeOff = new TranslateAnimation(0, -2500, 0, -2500);
            }
    }
        takeOff.setDuration(1000);
        takeOff.setStartOffset(1000);
        takeOff.setFillAfter(true);
        takeOff.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                spaceshipView.setVisibility(View.GONE);
                dismissWithLatency();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        spaceshipView.startAnimation(takeOff);
    }

    /**
     * Tapping the button starts the survey activity with request code 3527, which
     * Interstitial.onActivityResult matches, and passes the installation id as a custom variable.
     * If the layout has no such button, the panel shows without a click action.
     */
    private void displaySurvey() {
        Activity activity = getActivity();
        ImageView surveyViewButton = (ImageView) surveyView.findViewById(R.id.alert_survey_button);
        if(surveyViewButton != null) {
            surveyViewButton.setOnClickListener(view1 -> {
                KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
                SurveyMonkey sm = new SurveyMonkey();
                JSONObject customVariables = new JSONObject();
                try {
                    customVariables.put("installationId", app.getInstallationId());
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
                sm.startSMFeedbackActivityForResult(activity, 3527,
                        surveyFree, customVariables);
            });
        }
        adContainer.removeAllViews();
        adContainer.addView(surveyView);
    }
}
