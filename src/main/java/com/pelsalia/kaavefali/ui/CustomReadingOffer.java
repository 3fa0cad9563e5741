/*
 * Hosts CustomReadingOfferFragment for one submission and a chosen teller. onCreate first
 * validates the intent extras: the submission id must be positive, the submission must exist, and
 * the teller must have readings enabled for its entertainment type and reading mode. If any check
 * fails, the user is sent back to Submissions. On a single-pane device in landscape, the activity
 * instead forwards to Submissions with its saved state. While resumed, it listens for a local
 * reading-request-added broadcast and answers with toasts, the loyalty card or a return to the
 * list. Back and home both route through switchToSubmissionsList(boolean, boolean), which can hold
 * the user here when customOnly is set.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.tapjoy.Tapjoy;

public class CustomReadingOffer extends KaaveFaliActivity implements CustomReadingOfferFragment.CustomReadingOfferFragmentDelegate {

    private static final String TAG = LogUtils.makeLogTag("CustomReadingOffer");

    private CustomReadingOfferFragment fragment;
    private EntertainmentType entertainmentType;
    private KaaveFaliApplication.ReadingMode readingMode;
    private Long submissionId;
    /**
     * When true, back and home show a cancellation warning instead of leaving; each
     * invalid-submission path sets it to false before exiting.
     */
    private Boolean customOnly;
    private Boolean iapPayment;
    private String customReadingTip;
    private AppTeller customReadingTeller;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication)getApplication();
        Submission currentSubmission;
        // get the current submission
        // if it's 0, it must have been an invalid attempt
        // return the user to submission list otherwise

        //set title to Premium Reading
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.title_activity_premium_reading));

        // The multi_pane resource flag picks the layout class: multi-pane devices are locked to
        // portrait, while single-pane devices in landscape do not show this screen at all.
        if(getResources().getBoolean(R.bool.multi_pane)) {
            // lock it to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // in landscape, hand over to Submissions along with the saved state

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final Intent realIntent = new Intent(getApplicationContext(), Submissions.class);
                // The extras carry this class's simple name and the incoming saved-state bundle;
                // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing Submissions in
                // the task.
                realIntent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
                realIntent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
                realIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(realIntent);
                // finish plus return stops the rest of onCreate, so no fragment or tip dialog is
                // created during the handover.
                finish();
                return;
            }
        }

        // populate real state

        submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
        customOnly =extras.getBoolean("EXTRA_CUSTOM_ONLY", false);
        iapPayment =extras.getBoolean("EXTRA_IAP_PAYMENT", false);
        customReadingTip = extras.getString("EXTRA_CUSTOM_READING_TIP");
        // The teller code from the extras is used for the enabled check, the cancellation dialog
        // and onSaveInstanceState.
        customReadingTeller = AppTeller.determineType(extras.getString("EXTRA_CUSTOM_READING_TELLER"));

        // getLong returns 0 for a missing key, so an absent id takes the else branch and returns
        // to the list.
        if (submissionId > 0) {
            currentSubmission = kaaveFaliApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);

            // An id with no stored submission is treated as invalid; showInvalid=true makes the
            // exit skip the cancellation prompt.
            if(currentSubmission == null) {
                customOnly = false;
                switchToSubmissionsList(false, true);
                return;
            }

            entertainmentType =  currentSubmission.getEntertainmentType();
            readingMode = currentSubmission.getReadingMode();

            // Entertainment type and reading mode come from the stored submission, and the teller
            // must allow readings for that pair.
            if (!customReadingTeller.isReadingsEnabled(entertainmentType, readingMode)) {
                customOnly = false;
                switchToSubmissionsList(false, true);
                return;
            } // End if
        } else {
            customOnly = false;
            switchToSubmissionsList(false, true);
            return;
        }

        // The fragment receives the same extras bundle as its arguments and replaces the whole
        // activity content view.
        fragment = new CustomReadingOfferFragment();
        fragment.setArguments(extras);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(android.R.id.content, fragment);
        ft.commit();

        // The tip dialog only appears when a non-empty tip was passed in.
        if(customReadingTip != null && customReadingTip.length() > 0) {
            SweetAlertDialog pDialog = new SweetAlertDialog(this)
                    .setTitleText(getString(R.string.text_tip))
                    .setContentText(this.customReadingTip)
                    .setConfirmText(getString(R.string.text_ok));
            pDialog.show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the intent extra names. onCreate reads from the intent extras, and the
        // saved bundle is only forwarded as a whole in the landscape handover.
        outState.putLong("EXTRA_SUBMISSION_ID", submissionId);
        outState.putBoolean("EXTRA_CUSTOM_ONLY", customOnly);
        outState.putBoolean("EXTRA_IAP_PAYMENT", iapPayment);
        outState.putString("EXTRA_CUSTOM_READING_TIP", customReadingTip);
        outState.putString("EXTRA_CUSTOM_READING_TELLER", customReadingTeller.getCode());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered in onResume and unregistered in onPause, so results arrive
        // only while this activity is in the foreground; the two calls must stay paired.
        IntentFilter customReadingRequestAdded = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(onReadingRequestAdded, customReadingRequestAdded);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(onReadingRequestAdded);
    }

    private BroadcastReceiver onReadingRequestAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each flag defaults to false, so a broadcast without "success" is handled as a
            // failure.
            boolean success = intent.getBooleanExtra("success", false);
            boolean offHours = intent.getBooleanExtra("offHours", false);
            boolean slotFilled = intent.getBooleanExtra("slotFilled", false);
            if(success) {
                Tapjoy.trackEvent("CustomReadingOffer", "Submission_Premium_Reading_Request_Successful", 1L);

                // show premium reading request response
                if(offHours) {
                    Toast.makeText(CustomReadingOffer.this, getString(R.string.premium_reading_request_queued), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CustomReadingOffer.this, getString(R.string.premium_reading_request_placed), Toast.LENGTH_LONG).show();
                }

                // A filled slot opens CustomReadingCard on top without finishing this activity;
                // otherwise the user returns to the list with the prompt skipped.
                if(slotFilled) {
                    Tapjoy.trackEvent("CustomReadingOffer", "Submissions_Loyalty_Card_After_Request", 1L);
                    Intent card = new Intent(CustomReadingOffer.this, CustomReadingCard.class);
                    card.putExtra("EXTRA_FILL_RECENT", true);
                    card.putExtra("EXTRA_DISPLAY_CLOSE", true);
                    startActivity(card);
                } else {
                    switchToSubmissionsList(true, false);
                }

            } else {
                Tapjoy.trackEvent("CustomReadingOffer", "Submission_Premium_Reading_Request_Failed", 1L);
                Toast.makeText(CustomReadingOffer.this, getString(R.string.purchase_failed), Toast.LENGTH_SHORT).show();
                // On failure the fragment is switched back to its request layout; this activity
                // stays open.
                fragment.displayRequestLayout();
            }

        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home :
                // Home and back both pass false,false, so with customOnly set they show the
                // cancellation warning instead of leaving.
                switchToSubmissionsList(false,false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        switchToSubmissionsList(false,false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result goes to the fragment's mHelper when both exist; the boolean
        // returned by handleActivityResult is not acted on.
        if(fragment != null)
            if (fragment.mHelper != null)
                if (fragment.mHelper.handleActivityResult(requestCode, resultCode, data)) {
                } // End if
    }

    public void switchToSubmissionsList(boolean skipCancelPrompt, boolean showInvalid) {
        // The method leaves right away unless customOnly is true and neither flag is set. For
        // example, a back press with customOnly true arrives as (false,false) and shows the
        // dialog.
        if(!customOnly || skipCancelPrompt || showInvalid) {
            switchToSubmissionsList();
        } else {
            SweetAlertDialog waitingAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(customReadingTeller.getTellerName())
                    .setContentText(this.customReadingTeller.getConfirmReadingCancellationText(entertainmentType, readingMode))
                    .setConfirmText(getString(R.string.text_ok))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // Confirming only closes the warning, and the user stays on this
                            // screen.
                            sDialog.dismiss();
                        }
                    });
            waitingAlert.show();
        } // End if
    }

    @Override
    public void switchToSubmissionsList() {
        // The Submissions intent carries ACTION_KEY_CHECK_APP_RATER=true; navigateUpTo is followed
        // by finish so this activity is also removed.
        Intent nextActivity = new Intent(this, Submissions.class);
        nextActivity.putExtra(Submissions.ACTION_KEY_CHECK_APP_RATER, true);
        NavUtils.navigateUpTo(this, nextActivity);
        finish();
    }

    @Override
    public void switchToCreditsStore() {
        // The store opens on top of this activity, which stays in the back stack.
        startActivity(new Intent(this, Store.class));
    }
}
