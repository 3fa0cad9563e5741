/*
 * Shows one stored submission, together with its child submissions, in the activity's single
 * content area. It swaps that area between a details fragment and an auto-reading offer fragment,
 * and passes the fragments' requests on to the API helper, to other screens and to the ad
 * mediator. Each resume asks the API helper to refresh the parent and child submissions, then
 * listens for local broadcasts whose results refresh the current fragment, open a reading screen
 * or go back to the submissions list. The intent-derived fields submissionId, displayTeller and
 * updateSubmission are set in onCreate and read later by those receivers. Leaving by up or back
 * always goes through displayRatingDialogBeforeGoingBack, which may first ask the user to rate an
 * unrated auto reading.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ReadingRater;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tapjoy.Tapjoy;

import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the delegate for all three fragments, so their callbacks arrive here whichever of them
 * currently fills the content area.
 */
public class SubmissionDetails extends KaaveFaliActivity implements SubmissionDetailsFragment.SubmissionDetailsFragmentDelegate, AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate, ReadingChatFragment.ReadingChatFragmentDelegate {

    public static final String TAG = LogUtils.makeLogTag("SubmissionDetails");

    /**
     * Parent submission id taken from EXTRA_SUBMISSION_ID in onCreate. It is used for database
     * lookups, for the refresh list in onResume, and for comparison against deleted ids in
     * onSubmissionDeleted.
     */
    public Long submissionId;
    /**
     * When true, onResume shows the details fragment's progress, and a failed refresh sends the
     * user back to the submissions list with a toast instead of being ignored.
     */
    public boolean updateSubmission;
    /**
     * Teller whose reading should open after the first successful refresh. onSubmissionUpdated
     * clears it, but only when the details fragment field is set, so the jump happens at most
     * once.
     */
    public String displayTeller;

    /**
     * Set only when this activity creates the fragment, in onCreate or switchToSubmissionDetails.
     * After recreation the container may already hold a restored fragment while this field stays
     * null, which is why callers test it with instanceof or a null check first.
     */
    public SubmissionDetailsFragment submissionDetailsFragment;
    /**
     * Created lazily on the first switchToAutoReadingOffer and reused afterwards. Each switch
     * gives it a fresh arguments bundle.
     */
    public AutoReadingOfferFragment autoReadingOfferFragment;
    /**
     * Question for which the last rewarded video was requested. onAdCompleted credits this id as
     * payable and then sets it back to null.
     */
    public Long videoDisplayedForQuestionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(2131821450));

        // When the boolean resource is set, the screen is locked to portrait. Otherwise, in
        // landscape, the work is handed to Submissions along with this class's simple name and the
        // saved state, and this activity finishes.
        if (getResources().getBoolean(2131034123)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Intent submissionsActivityIntent = new Intent(getApplicationContext(), Submissions.class);
                submissionsActivityIntent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", SubmissionDetails.class.getSimpleName());
                submissionsActivityIntent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
                // CLEAR_TOP reuses an existing Submissions instance in the task and drops the
                // activities above it, instead of stacking a second list screen.
                submissionsActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(submissionsActivityIntent);

                finish();
                // Returning here stops the action bar and fragment setup from running on an
                // activity that is already finishing.
                return;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            // getLong returns a primitive, which is 0 when the key is absent, and the result is
            // boxed into submissionId.
            submissionId = intentExtras.getLong("EXTRA_SUBMISSION_ID");

            if (submissionId == null) {
                NavUtils.navigateUpFromSameTask(this);
            } else {
                KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                // The fragment is added only when the container is empty. After recreation the
                // fragment manager restores the previous fragment itself, and adding another would
                // stack two fragments in one container.
                if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
                    submissionDetailsFragment = new SubmissionDetailsFragment();
                    // All of the intent extras become the fragment's arguments, so the fragment
                    // reads the same submission id and flags that this activity does.
                    submissionDetailsFragment.setArguments(intentExtras);

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.add(android.R.id.content, submissionDetailsFragment);
                    fragmentTransaction.commit();
                }

                updateSubmission = intentExtras.getBoolean("EXTRA_UPDATE_SUBMISSION", false);
                displayTeller = intentExtras.getString("EXTRA_DISPLAY_TELLER");
            }
        } else {
            // With no extras there is no submission to show, so the user goes straight to the
            // parent screen.
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Stores the id and the pending teller under the same keys the launching intent uses.
        if (state != null) {
            state.putLong("EXTRA_SUBMISSION_ID", submissionId);
            state.putString("EXTRA_DISPLAY_TELLER", displayTeller);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        // Parent first, then children in getChildren order. For example, parent 10 with children
        // 11 and 12 gives [10, 11, 12]. A parent missing from the database sends only [10], and a
        // null id sends an empty array.
        List<Long> submissionIds = new LinkedList<>();
        // add parent submission
        if (submissionId != null) {
            submissionIds.add(submissionId);
            // add children submissions
            Submission parentSubmission = (Submission) application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
            // instanceof also works as a null check, because queryForId gives no row for an
            // unknown id.
            if (parentSubmission instanceof Submission) {
                for (Submission submission : parentSubmission.getChildren()) {
                    submissionIds.add(submission.getId());
                }
            }
        }
        // The refresh result arrives later as the SUBMISSIONS_UPDATE_COMPLETED broadcast, which is
        // handled by onSubmissionUpdated.
        application.getAPIClientServiceHelper().updateSubmissions(submissionIds.toArray(new Long[]{}), application);
        // Progress is shown only when the launching intent asked for an update. A restored
        // fragment that this activity did not create is skipped, because the field is null.
        if (updateSubmission && submissionDetailsFragment instanceof SubmissionDetailsFragment) {
            submissionDetailsFragment.displayProgress();
        }

        // Every receiver registered here, except the two ad receivers below, is removed again in
        // onPause, so each resume and pause pair stays balanced.
        IntentFilter intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionUpdated, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_DELETE_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionDeleted, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_MARK_READ_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReadingMarkedRead, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_REQUEST_NEW_READING_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onNewReadingRequested, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_EMAIL_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionEmailUpdated, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.CHECK_QUESTION_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onQuestionChecked, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PICK_QUESTION_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onQuestionPick, intentFilter);

        // The two AdMediator receivers are left out of onPause, so they still receive events while
        // a full-screen ad covers this activity. They are unregistered in onDestroy, and onAdClosed
        // also when leaving through up or back.
        intentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        // Because these two receivers survive onPause, they are removed before being added again,
        // so repeated resumes leave a single registration rather than duplicate deliveries.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdClosed, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdCompleted);
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdCompleted, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_TELLER_STATUSES_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onTellerStatusesRetrieved, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Results broadcast while the activity is paused are not delivered here; the next onResume
        // starts a fresh refresh instead.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingMarkedRead);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNewReadingRequested);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionEmailUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onQuestionChecked);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onQuestionPick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTellerStatusesRetrieved);
    }

    @Override
    public void onDestroy() {
        // Removes the two ad receivers that onPause leaves in place, before the base class tears
        // down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdCompleted);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(2131558401, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is consumed here by returning true. Reload and help act only when the details
        // fragment is the one currently shown, then fall through to the base class, whose result
        // is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                displayRatingDialogBeforeGoingBack();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
                return true;
            case R.id.reloadSubmission:
                Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment instanceof SubmissionDetailsFragment) {
                    SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                    submissionDetailsFragment.reloadSubmission();
                }
                break;
            case R.id.help:
                fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment instanceof SubmissionDetailsFragment) {
                    SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                    submissionDetailsFragment.displayHelpOptions();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        // While the offer fragment is shown, back returns to the details fragment instead of
        // leaving. super.onBackPressed is never called, so leaving always goes through the rating
        // flow.
        if (fragment instanceof AutoReadingOfferFragment) {
            switchToSubmissionDetails();
        } else {
            displayRatingDialogBeforeGoingBack();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        }
    }

    @Override
    public void switchToAutoReadingOffer(Long submissionId, String[] availableTellers) {
        // The same offer fragment instance is reused, and its arguments are replaced on every call
        // with the new submission id and teller list.
        if (autoReadingOfferFragment == null) {
            autoReadingOfferFragment = new AutoReadingOfferFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putLong("EXTRA_SUBMISSION_ID", submissionId);
        arguments.putStringArray("EXTRA_AVAILABLE_TELLERS", availableTellers);
        autoReadingOfferFragment.setArguments(arguments);

        // An empty container gets a plain add. Otherwise replace is committed with
        // commitAllowingStateLoss, so the swap still goes through after state has been saved, at
        // the cost of it not being restored.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, autoReadingOfferFragment);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.content, autoReadingOfferFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reuses the existing details fragment. One created here gets no arguments, unlike the one
     * made in onCreate.
     */
    public void switchToSubmissionDetails() {
        if (submissionDetailsFragment == null) {
            submissionDetailsFragment = new SubmissionDetailsFragment();
        }

        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, submissionDetailsFragment);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(android.R.id.content, submissionDetailsFragment);
            // A plain commit throws IllegalStateException if it runs after the activity state is
            // saved, so this must be called while the activity is active.
            fragmentTransaction.commit();
        }
    }

    @Override
    public void sendSubmission() {

    }

    @Override
    public void switchToSubmissionDetails(Long submissionId, boolean showNotFoundError, String teller) {
        switchToSubmissionDetails();
    }

    @Override
    public void switchToTellerSelection() {
    }

    /**
     * Picks the first unrated auto reading: the parent's own, if it has one and it is unrated,
     * otherwise the first unrated one among the children in getChildren order. For example, if the
     * parent's reading is rated, child A has none and child B's is unrated, then B's reading is
     * picked.
     */
    public void displayRatingDialogBeforeGoingBack() {
        KaaveFaliApplication application = (KaaveFaliApplication) getApplication();
        Reading autoReading = null;

        Submission parentSubmission = (Submission) application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        if (parentSubmission instanceof Submission) {
            Reading parentAutoReading = parentSubmission.getAutoReading();
            if (parentAutoReading instanceof Reading && !parentAutoReading.isRated()) {
                autoReading = parentAutoReading;
            } else {
                for (Submission submission : parentSubmission.getChildren()) {
                    Reading childAutoReading = submission.getAutoReading();
                    if (childAutoReading instanceof Reading && !childAutoReading.isRated()) {
                        autoReading = childAutoReading;
                        break;
                    }
                }
            }
        }

        // When a reading was found, navigation waits for the rating dialog's callback. Otherwise
        // the user goes up immediately with the app-rater flag set.
        if (autoReading instanceof Reading && !autoReading.isRated()) {
            ReadingRater.showRateDialogIfNotRated(this, autoReading.getSubmission().getId() ,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // An arg1 of 0 takes the same path as having nothing to rate, which
                            // means going up with the app-rater flag. Any other value goes up
                            // without that flag.
                            if (message.arg1 == 0) {
                                Intent submissionsActivityIntent = new Intent(SubmissionDetails.this, Submissions.class);
                                submissionsActivityIntent.putExtra(Submissions.ACTION_KEY_CHECK_APP_RATER, true);
                                NavUtils.navigateUpTo(SubmissionDetails.this, submissionsActivityIntent);
                            } else {
                                NavUtils.navigateUpFromSameTask(SubmissionDetails.this);
                            }
                            return true;
                        }
                    });
        } else {
            Intent submissionsActivityIntent = new Intent(this, Submissions.class);
            submissionsActivityIntent.putExtra(Submissions.ACTION_KEY_CHECK_APP_RATER, true);
            NavUtils.navigateUpTo(this, submissionsActivityIntent);
        }
    }

    /**
     * Logs the event, shows progress, and starts the API delete. The outcome arrives through
     * onSubmissionDeleted.
     */
    public final void deleteSubmission(final KaaveFaliApplication application, final Submission submission) {
        Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);

        if (submissionDetailsFragment instanceof SubmissionDetailsFragment) {
            submissionDetailsFragment.displayProgress();
        }
        application.getAPIClientServiceHelper().deleteSubmission(submission, application);
    }

    @Override
    public void requestNewReading(Long submissionId, String requestedTeller, String readingMode, String additionalInfo) {
        // A null teller means nothing is requested and nothing is logged. Otherwise the result
        // arrives through onNewReadingRequested.
        if (requestedTeller != null) {
            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Request", requestedTeller, "");
            KaaveFaliApplication application = (KaaveFaliApplication) getApplication();
            application.getAPIClientServiceHelper().requestNewReading(submissionId, requestedTeller, readingMode, additionalInfo, application);
        }
    }

    @Override
    public void switchToCreditsStore() {
        Intent storeIntent = new Intent(this, Store.class);
        startActivity(storeIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(autoReadingOfferFragment != null && autoReadingOfferFragment.mHelper != null && autoReadingOfferFragment.mHelper.handleActivityResult(requestCode, resultCode, data))
            return;
        if(this.submissionDetailsFragment != null && this.submissionDetailsFragment.mHelper != null && this.submissionDetailsFragment.mHelper.handleActivityResult(requestCode, resultCode, data))
            return;
        KaaveFaliApplication application = (KaaveFaliApplication) getApplication();
        application.getFacebookHelper().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void switchToSubscriptions(String teller, boolean busy) {
        // Passes the teller and its busy flag on to the Subscription screen.
        Intent subscriptionActivityIntent = new Intent(this, Subscription.class);
        subscriptionActivityIntent.putExtra("TELLER_BUSY_FLAG", busy);
        subscriptionActivityIntent.putExtra("TELLER_NAME", teller);
        startActivity(subscriptionActivityIntent);
    }

    @Override
    public void switchToChatReading(Long submissionId, String teller) {
        // Opens CustomReading with the submission id and teller, the same two extras that
        // switchToCustomReading sends.
        Intent customReadingIntent = new Intent(this, CustomReading.class);
        customReadingIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
        customReadingIntent.putExtra("EXTRA_TELLER", teller);
        startActivity(customReadingIntent);
    }

    @Override
    public void switchToHelpForContact(Long submissionId) {
        Intent helpIntent = new Intent(this, Help.class);
        helpIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
        startActivity(helpIntent);
    }

    @Override
    public void switchToCustomReading(Long submissionId, boolean showErrorOnNotFound, String teller) {
        // showErrorOnNotFound is not passed on, so the result is the same screen and extras as
        // switchToChatReading.
        Intent customReadingIntent = new Intent(this, CustomReading.class);
        customReadingIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
        customReadingIntent.putExtra("EXTRA_TELLER", teller);
        startActivity(customReadingIntent);
    }

    @Override
    public void deleteSubmission(Long submissionId) {
        // An id with no stored submission does nothing. A valid submission is deleted only after
        // the user confirms, while an invalid one is deleted at once without a prompt.
        final KaaveFaliApplication application = (KaaveFaliApplication) getApplication();
        final Submission submission = (Submission) application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        if (submission == null) return;

        if(submission.isValid()) {
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(2131820851))
                    .setContentText(getString(2131820800))
                    .setConfirmText(getString(R.string.dialog_button_yes))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                            // The dialog is dismissed before the delete starts, so the progress
                            // shown by deleteSubmission is not hidden behind it.
                            deleteSubmission(application, submission);
                        }
                    })
                    .setCancelText(getString(R.string.dialog_button_no))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        } else {
            deleteSubmission(application, submission);
        }
    }

    @Override
    public void displayVideoAd(Long questionId) {
        // The id is recorded before the ad is shown, so the AD_COMPLETED receiver knows which
        // question to credit.
        videoDisplayedForQuestionId = questionId;

        // Display loading anim while waiting for ad to show (even when ready).
        if (submissionDetailsFragment instanceof SubmissionDetailsFragment) {
            submissionDetailsFragment.displayProgress();
        }

        // True when no ad is available, or when showAd reports failure. Short-circuiting means
        // showAd is called only if an ad exists.
        boolean adNotDisplayed = AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.QUESTION_REWARDED) == null || !AdMediator.getInstance().showAd(this, AdMediator.AdPlacement.QUESTION_REWARDED);
        if (adNotDisplayed) {
            new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                    .setContentText(getString(2131820957))
                    .setConfirmText(getString(R.string.dialog_button_okay))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * Handles the refresh started in onResume. On success it redraws the details fragment and may
     * jump to displayTeller's reading. On failure it acts only when updateSubmission is set.
     */
    public BroadcastReceiver onSubmissionUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                if (submissionDetailsFragment instanceof SubmissionDetailsFragment) {
                    submissionDetailsFragment.updateViews();
                    if(displayTeller != null) {
                        // Two particular teller names always open the custom reading screen for
                        // the parent submission, whatever its mode.
                        if ("isabel".equals(displayTeller)) {
                            switchToCustomReading(submissionId, false, displayTeller);
                        } else if ("zaliha".equals(displayTeller)) {
                            switchToCustomReading(submissionId, false, displayTeller);
                        } else {
                            final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                            // For any other teller, a chat submission is looked for. The parent
                            // counts if it requested this teller and is in CHAT mode. If the
                            // parent requested another teller, the first child with this teller in
                            // CHAT mode counts. Example: parent requested teller y, children (x,
                            // non-chat) and (x, CHAT, id 42), and displayTeller x, so chat 42
                            // opens.
                            Long chatSubmissionId = null;
                            if(submissionId != null) {
                                Submission parent = (Submission) application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                                if (parent != null) {
                                    // Calling equals on displayTeller, which is known to be
                                    // non-null here, also copes with a parent whose requested
                                    // teller is null.
                                    if (!displayTeller.equals(parent.getRequestedTeller())) {
                                        for (Submission child : parent.getChildren()) {
                                            if (displayTeller.equals(child.getRequestedTeller()) && child.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT) {
                                                chatSubmissionId = child.getId();
                                                break;
                                            }
                                        }
                                    } else if (parent.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT) {
                                        chatSubmissionId = parent.getId();
                                    }
                                }
                            }
                            // When no matching chat submission exists, nothing opens, and the
                            // teller is still cleared below.
                            if (chatSubmissionId != null) {
                                switchToChatReading(chatSubmissionId, displayTeller);
                            }
                        }
                    }
                    displayTeller = null;
                }
            } else {
                if (updateSubmission) {
                    Intent submissionsActivityIntent = new Intent(SubmissionDetails.this, Submissions.class);
                    NavUtils.navigateUpTo(SubmissionDetails.this, submissionsActivityIntent);
                    Toast.makeText(SubmissionDetails.this, getString(2131821539), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public BroadcastReceiver onSubmissionDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                // A missing extra reads as 0. The comparison unboxes submissionId, so only
                // deleting this screen's parent closes it; deleting a child leaves the screen
                // open.
                long deletedSubmissionId = intent.getLongExtra("submissionId", 0);
                if (deletedSubmissionId == submissionId) {
                    Intent submissionsActivityIntent = new Intent(SubmissionDetails.this, Submissions.class);
                    // The deleted id is handed to the submissions list so it can react to the
                    // deletion.
                    submissionsActivityIntent.putExtra(Submissions.ACTION_KEY_SUBMISSION_DELETION, deletedSubmissionId);
                    NavUtils.navigateUpTo(SubmissionDetails.this, submissionsActivityIntent);
                }
            }
        }
    };

    public BroadcastReceiver onReadingMarkedRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.getBooleanExtra("readingStateChanged", false);
        }
    };

    public BroadcastReceiver onTellerStatusesRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            // Teller statuses affect only the offer fragment. Its views are rebuilt only while it
            // is the one shown.
            if (fragment instanceof AutoReadingOfferFragment) {
                AutoReadingOfferFragment autoReadingOfferFragment = (AutoReadingOfferFragment) fragment;
                autoReadingOfferFragment.setupViews();
            }
        }
    };

    public BroadcastReceiver onQuestionChecked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            // Missing ids read as 0 and are boxed into Long.
            Long questionId = intent.getLongExtra("questionId", 0);
            Long survivingSubmissionId = intent.getLongExtra("submissionId", 0);

            if(success) {
                KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                // On success the question is added to the application's payable set before the
                // fragment redraws.
                application.addPayableQuestionId(questionId);

                Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment instanceof SubmissionDetailsFragment) {
                    SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                    submissionDetailsFragment.updateViews();
                }
            } else if(submissionDetailsFragment != null) {
                KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                Question question = (Question) application.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                if (question != null) {
                    // The question tier is mapped to a coin tier by enum name, so valueOf throws
                    // if the two enums' names ever diverge. A null product means no purchase is
                    // offered.
                    APICoinDetails coinProductInfo = application.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question.getQuestionTier().name()));
                    if(coinProductInfo != null) {
                        // A check has no chosen answer, so the answer index is passed as null.
                        submissionDetailsFragment.requestQuestionPurchase(survivingSubmissionId, questionId, null, coinProductInfo.getProductId());
                    }
                }
            }
        }
    };

    public BroadcastReceiver onQuestionPick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            boolean notEnoughFunds = intent.getBooleanExtra("notEnoughFunds", false);
            Long survivingSubmissionId = intent.getLongExtra("submissionId", 0);
            Long questionId = intent.getLongExtra("questionId", 0);
            // -1 is the default for a missing extra and is turned into null. For example, an
            // intent without answerIndex gives null, while an answerIndex of 2 stays 2.
            Integer answerSelectedIndex = intent.getIntExtra("answerIndex", -1);
            if (answerSelectedIndex == -1) {
                answerSelectedIndex = null;
            }
            if(success) {
                Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                if (fragment instanceof SubmissionDetailsFragment) {
                    SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                    submissionDetailsFragment.updateViews();
                }
            } else if(notEnoughFunds) {
                if(submissionDetailsFragment != null) {
                    KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    Question question = (Question) application.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                    if (question != null) {
                        APICoinDetails coinProductInfo = application.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question.getQuestionTier().name()));
                        if(coinProductInfo != null) {
                            submissionDetailsFragment.requestQuestionPurchase(survivingSubmissionId, questionId, answerSelectedIndex, coinProductInfo.getProductId());
                        }
                    }
                }
            } else {
                Toast.makeText(SubmissionDetails.this, getString(2131821539), Toast.LENGTH_LONG).show();
            }
        }
    };

    public BroadcastReceiver onNewReadingRequested = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
                        // This local submissionId is the id from the broadcast and shadows the
                        // field. It may be a child submission rather than the parent.
                        Long submissionId = intent.getLongExtra("submissionId", 0);
            String readingTeller = intent.getStringExtra("requestedTeller");
            String readingMode = intent.getStringExtra("readingMode");
            if (success) {
                if (submissionDetailsFragment != null) {
                    submissionDetailsFragment.updateViews();
                }
                // A CHAT reading opens the chat screen for the submission named in the broadcast.
                if(readingMode != null && "CHAT".equals(readingMode)) {
                    switchToChatReading(submissionId, readingTeller);
                }
            } else {
                Toast.makeText(SubmissionDetails.this, getString(2131820773), Toast.LENGTH_LONG).show();
            }

            // Runs whatever the outcome, so the offer fragment is always replaced by the details
            // view once a request finishes.
            switchToSubmissionDetails();
            submissionDetailsFragment.displaySubmission();
        }
    };

    public BroadcastReceiver onSubmissionEmailUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            boolean invalidEmail = intent.getBooleanExtra("invalidEmail", false);
                        String newEmail = intent.getStringExtra("emailAddress");

            // Success and generic failure each choose between two messages, depending on whether
            // the broadcast carried an address. An invalid email is checked before the generic
            // failure, so it takes precedence.
            if(success) {
                if (newEmail == null) {
                    Toast.makeText(SubmissionDetails.this, getString(2131820845), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SubmissionDetails.this, getString(2131820844), Toast.LENGTH_LONG).show();
                }
            } else  if (invalidEmail) {
                Toast.makeText(SubmissionDetails.this, getString(R.string.dialog_submission_email_failure_invalid), Toast.LENGTH_LONG).show();
            } else{
                if (newEmail == null) {
                    Toast.makeText(SubmissionDetails.this, getString(2131820843), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(SubmissionDetails.this, getString(2131820842), Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public BroadcastReceiver onAdClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing or non-matching placement makes the cast or the switch throw. The
                // catch records that exception, or any other, to Crashlytics instead of crashing.
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (placement) {
                    // Only the rewarded question placement is handled here; other placements are
                    // ignored. Closing the ad only redraws the screen and credits nothing.
                    case QUESTION_REWARDED:
                        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                        if (fragment instanceof SubmissionDetailsFragment) {
                            SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                            submissionDetailsFragment.displaySubmission();
                            submissionDetailsFragment.updateViews();
                        }
                        break;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
        /**
         * Completing the rewarded video credits the question recorded by displayVideoAd as
         * payable, then redraws the details fragment if it is shown.
         */
        public BroadcastReceiver onAdCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (placement) {
                    case QUESTION_REWARDED:
                        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                        application.addPayableQuestionId(videoDisplayedForQuestionId);
                        // Cleared after crediting, so a later completion does not credit the same
                        // question again.
                        videoDisplayedForQuestionId = null;

                        Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
                        if(fragment instanceof SubmissionDetailsFragment) {
                            SubmissionDetailsFragment submissionDetailsFragment = (SubmissionDetailsFragment) fragment;
                            submissionDetailsFragment.displaySubmission();
                            submissionDetailsFragment.updateViews();
                        }
                        break;
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
}
