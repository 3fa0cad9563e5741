/*
 * Hosts a full-screen fragment that shows a post-submission ad or survey, and reacts to ad
 * lifecycle broadcasts. onCreate reads the submission id from the launching intent, attaches the
 * fragment once, and registers two local-broadcast receivers that onDestroy unregisters. When a
 * non-rewarded ad closes, the screen navigates up at once. When a rewarded ad closes, the fragment
 * is told whether the completion broadcast already boosted the submission. A survey result
 * carrying the matching request code records the completion and navigates up.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.utils.LogUtils;

public class Interstitial extends KaaveFaliActivity {

    /**
     * Stays null only if reading the extras throws, for example when the intent has no extras;
     * extras without this key make getLong return 0 instead.
     */
    private Long submissionId = null;
    private final static String TAG = LogUtils.makeLogTag("Interstitial");
    /**
     * Created in the constructor, but replaced by the fragment manager's restored instance on
     * recreation so the receivers talk to the attached fragment.
     */
    private InterstitialFragment interstitialFragment;
    /**
     * Becomes true only after a completed rewarded ad triggered a boost; the close receiver passes
     * it to the fragment as the success flag.
     */
    private boolean readingBoostAdCompleted = false;

    public Interstitial() {
        interstitialFragment = new InterstitialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(2131821695));

        // Orientation is forced either way, chosen by the boolean resource that isPortraitOnly
        // reads.
        if (isPortraitOnly())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        try {
            Bundle b = getIntent().getExtras();
            submissionId = b.getLong("EXTRA_SUBMISSION_ID");
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }
        // After recreation the fragment manager has already restored the fragment, so adding again
        // would stack a second copy; the restored one is adopted instead.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, interstitialFragment);
            ft.commit();
        } else {
            interstitialFragment = (InterstitialFragment) getSupportFragmentManager()
                    .findFragmentById(android.R.id.content);
        }

        // Registered on every onCreate and removed in onDestroy, so each registration is paired
        // with this instance.
        IntentFilter adClosedIntentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(onAdClosed, adClosedIntentFilter);
        IntentFilter adCompletedIntentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(onAdCompleted, adCompletedIntentFilter);
    }

    @Override
    public void onBackPressed() {
        /*
        DO NOT CALL SUPER TO DISALLOW BACK!
         */
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            // Up navigates explicitly to Submissions rather than to whatever parent the manifest
            // declares.
            case android.R.id.home:
                Intent intent = new Intent(Interstitial.this, Submissions.class);
                NavUtils.navigateUpTo(this, intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(onAdCompleted);
        super.onDestroy();
    }

    private BroadcastReceiver onAdClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent
                        .getSerializableExtra("placement");
                // A missing placement makes the switch throw NullPointerException, which the catch
                // below logs; placements other than the two cases are ignored.
                switch (placement) {
                    case POST_SUBMISSION:
                        dismissInterstitial();
                        break;
                    case POST_SUBMISSION_REWARDED:
                        interstitialFragment.adDismissed(readingBoostAdCompleted);
                        break;
                }
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
    };

    private BroadcastReceiver onAdCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent
                        .getSerializableExtra("placement");
                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication
                        .getAppContext();
                switch (placement) {
                    case POST_SUBMISSION_REWARDED:
                        // The boost runs only when the application enables the quick-reading video
                        // and a submission id was read; otherwise the flag stays false and the
                        // later close reports failure.
                        if (app.isVideoForQuickReadingEnabled()) {
                            if (submissionId != null) {
                                readingBoostAdCompleted = true;
                                app
                                        .getAPIClientServiceHelper()
                                        .boostSubmission(submissionId, app);
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }

    };

    private void dismissInterstitial() {
        readingBoostAdCompleted = false;
        NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3527 is the request code displaySurvey passes to the survey activity. The stored survey
        // id is read before being cleared, so it is reported once and a later resume finds no
        // survey to show.
        if (requestCode == 3527) {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            String surveyId = app.getSurveyFree();
            app.setSurveyFree(null);
            app.getAPIClientServiceHelper().addSurveyCompletion(surveyId, app);
            NavUtils.navigateUpFromSameTask(this);
        }
    }
}
