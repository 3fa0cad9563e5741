package com.pelsalia.kaavefali.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.tapjoy.Tapjoy;

/**
 * This activity hosts the drawer and the submissions list and acts as delegate for every fragment
 * it shows. Each switchTo method either fills the detail pane, replaces the main container, or
 * starts a separate activity. The choice depends on orientation, on isPortraitOnly and on which
 * layouts exist.
 */
public class Submissions extends KaaveFaliActivity implements AddSubmissionFragment.AddSubmissionFragmentDelegate,
        TOSFragment.TOSFragmentDelegate,
        SelectTellerFragment.SelectTellerFragmentDelegate,
        CustomReadingOfferFragment.CustomReadingOfferFragmentDelegate,
        SubscriptionFragment.SubscriptionFragmentDelegate,
        AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate,
        CreditPackOfferFragment.CreditPackOfferFragmentDelegate,
        SubmissionsFragment.SubmissionsFragmentDelegate,
        SubmissionDetailsFragment.SubmissionDetailsFragmentDelegate,
        StoreFreebiesFragment.StoreFreebiesFragmentDelegate,
        SettingsFragment.SettingsFragmentDelegate,
        CustomReadingCardFragment.CustomReadingCardFragmentDelegate,
        CustomReadingReadingFragment.CustomReadingReadingFragmentDelegate,
        CustomReadingReadyFragment.CustomReadingReadyFragmentDelegate,
        CustomReadingWaitingFragment.CustomReadingWaitingFragmentDelegate,
        ReadingChatFragment.ReadingChatFragmentDelegate,
        HelpFragment.HelpFragmentDelegate,
        InboxFragment.InboxFragmentDelegate {

    /**
     * These are the drawer entries. activeDrawer holds the one to highlight.
     */
    public enum DrawerItemType {
        PROFILE,
        INBOX,
        SUBMISSIONS,
        CREDIT_PACKS,
        FREEBIE_PACKS,
        SUBSCRIPTION,
        LOYALTY_CARD,
        SETTINGS,
        HELP,
        WEBLOGIN,
        ABOUT,
        RATE,
        SHARE,
        TOS
    }


    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public FrameLayout containerLayout;
    public FrameLayout detailsContainer;


    public SubmissionsFragment submissionsFragment;
    public Fragment detailsFragment;
    /**
     * This is null while the shown screen has no drawer entry. Each switcher sets it before
     * calling invalidateViews, so the drawer list redraws with the right highlight.
     */
    public DrawerItemType activeDrawer;


@Override
public void switchToTellerSelection() {
    activeDrawer = null;
    Tapjoy.trackEvent("Submit", "Submission_Teller_List", 1L);
    // Teller selection exists only as a detail pane. In portrait, or without a details container,
    // this call only clears the drawer highlight and tracks the event.
    if (detailsContainer != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new SelectTellerFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        fragmentTransaction.commit();

        SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
        String customReadingTip = submissionWizardStorage.getCustomReadingTip();
        String autoReadingsTip = submissionWizardStorage.getAutoReadingTip();

        if (customReadingTip!=null && customReadingTip.length()>0) {
            // Show tip
            SweetAlertDialog pDialog = new SweetAlertDialog(this)
                    .setTitleText(getString(R.string.tip_title))
                    .setContentText(customReadingTip)
                    .setConfirmText(getString(R.string.ok));
            pDialog.show();
            // Only the custom-reading tip is cleared after it is shown, so it appears once. The
            // auto-reading tip is left in storage and shows again on every later call. When both
            // are set, only the custom tip is shown on this call.
            submissionWizardStorage.setCustomReadingTip(null);
        } else if (autoReadingsTip!=null && autoReadingsTip.length()>0) {
            // Show tip
            SweetAlertDialog pDialog = new SweetAlertDialog(this)
                    .setTitleText(getString(R.string.tip_title))
                    .setContentText(autoReadingsTip)
                    .setConfirmText(getString(R.string.ok));
            pDialog.show();
        }

        if (detailsFragment instanceof AddSubmissionFragment)
            ((AddSubmissionFragment) detailsFragment).hideSubmit();

        // This redraws the drawer list, so the cleared highlight takes effect.
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }
}

@Override
public void switchToAddSubmission(boolean new_submission) {
    KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

    // Fetch the post submission ad ahead of time
    AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.POST_SUBMISSION);

    // A reset happens only for a new submission. With false, the wizard keeps whatever was entered
    // so far.
    if (new_submission)
        SubmissionWizardStorage.getInstance().reset(application);

    activeDrawer = null;

    if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new AddSubmissionFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        // commitAllowingStateLoss does not throw if the activity state was already saved. This
        // replacement can then be lost when the activity is restored.
        fragmentTransaction.commitAllowingStateLoss();
    } else {
        Intent addIntent = new Intent(this, AddSubmission.class);

        startActivity(addIntent);
    }
    if (mDrawerList != null)
        mDrawerList.invalidateViews();
}


    @Override
    public void actNotification() {
        // Skipped while the activity is finishing, so the notification action is never run against
        // a closing activity.
        if (isFinishing())
            return;

        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        application.getNotification(false).act(this);
    }


    @Override
    public void loginWithFacebook() {
        // Skipped while finishing, so the login flow is never started from a closing activity.
        if (isFinishing())
            return;
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        application.getFacebookHelper().login(this, null);

    }

    public void switchToSettings() {
        activeDrawer = DrawerItemType.SETTINGS;

        // In landscape with a detail pane, settings replace the detail fragment and the drawer
        // stays as it is. Otherwise settings go into the main container, and the drawer is closed
        // even when containerLayout is null and nothing was replaced.
        if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            detailsFragment = new SettingsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            if (containerLayout != null) {
                detailsFragment = new SettingsFragment();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();

    }

    public void switchToAbout() {
        activeDrawer = DrawerItemType.ABOUT;
        if (detailsContainer != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            detailsFragment = new AboutFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            // This branch requires containerLayout to be non-null, since its id is read without a
            // check.
            detailsFragment = new AboutFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
            fragmentTransaction.commit();
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();

    }

    /**
     * In the landscape branch, submissionId must be non-null, because putLong unboxes it. The
     * intent branch passes the boxed value on as an extra.
     */
    public void switchToCustomReadingOffer(Long submissionId, boolean custom_only, String tip, String teller, boolean biz_account) {
        activeDrawer = null;

        if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            detailsFragment = new CustomReadingOfferFragment();
            Bundle args = new Bundle();
            // The same key names are used for the fragment arguments and the activity extras. Both
            // screens must read the same keys, so the two branches have to stay in step.
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putBoolean("EXTRA_CUSTOM_ONLY", custom_only);
            // biz_account is stored under EXTRA_IAP_PAYMENT.
            args.putBoolean("EXTRA_IAP_PAYMENT", biz_account);
            args.putString("EXTRA_CUSTOM_READING_TIP", tip);
            args.putString("EXTRA_CUSTOM_READING_TELLER", teller);
            detailsFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            Intent intent = new Intent(this, CustomReadingOffer.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
            intent.putExtra("EXTRA_CUSTOM_ONLY", custom_only);
            intent.putExtra("EXTRA_IAP_PAYMENT", biz_account);
            intent.putExtra("EXTRA_CUSTOM_READING_TIP", tip);
            intent.putExtra("EXTRA_CUSTOM_READING_TELLER", teller);

            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();

    }

@Override
public void switchToSubscriptions(String teller, boolean little_hope) {
    activeDrawer = DrawerItemType.SUBSCRIPTION;
    if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new SubscriptionFragment();
        Bundle args = new Bundle();
        // little_hope is stored under TELLER_BUSY_FLAG.
        args.putBoolean("TELLER_BUSY_FLAG", little_hope);
        args.putString("TELLER_NAME", teller);
        detailsFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        fragmentTransaction.commitAllowingStateLoss();
    } else {
        // In portrait, subscriptions replace the main content rather than starting a separate
        // activity, so the drawer is closed afterwards.
        detailsFragment = new SubscriptionFragment();
        Bundle args = new Bundle();
        args.putBoolean("TELLER_BUSY_FLAG", little_hope);
        args.putString("TELLER_NAME", teller);
        detailsFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
        fragmentTransaction.commitAllowingStateLoss();
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }
    if (mDrawerList != null)
        mDrawerList.invalidateViews();

}

public void switchToLoyaltyCard(boolean fill_recent) {
    activeDrawer = DrawerItemType.LOYALTY_CARD;
    if (detailsContainer != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new CustomReadingCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_FILL_RECENT", fill_recent);
        args.putBoolean("EXTRA_DISPLAY_CLOSE", false);
        detailsFragment.setArguments(args);
        if (fill_recent) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
    } else {
detailsFragment = new CustomReadingCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_FILL_RECENT", fill_recent);
        args.putBoolean("EXTRA_DISPLAY_CLOSE", false);
        detailsFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
        fragmentTransaction.commit();
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }
    if (mDrawerList != null)
        mDrawerList.invalidateViews();

}

@Override
public void switchToTOS(boolean accept_button) {
    activeDrawer = DrawerItemType.TOS;
    if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new TOSFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_GET_CONFIRMATION", accept_button);
        detailsFragment.setArguments(args);
        if (accept_button) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        }
    } else {
        detailsFragment = new TOSFragment();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_GET_CONFIRMATION", accept_button);
        detailsFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
        fragmentTransaction.commit();
        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
    }
    if (mDrawerList != null)
        mDrawerList.invalidateViews();
}

/**
 * When automatic tellers are available, the user picks a teller first. Otherwise the submission is
 * sent directly.
 */
@Override
public void tosApproved() {
    KaaveFaliApplication application = (KaaveFaliApplication) getApplicationContext();
    if (application.getAutoTellers().size() > 0)
        switchToTellerSelection();
    else
        sendSubmission();
}

@Override
public void sendSubmission() {
    // This only acts in landscape; in portrait the call does nothing here. A failure while
    // tracking the event is recorded to Crashlytics and does not stop the upload that follows.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
        try {
            SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
            Tapjoy.trackEvent("Submit", "Send_Submission", submissionWizardStorage.getTeller(), null);
        } catch (Exception e) {
            e.getMessage();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        KaaveFaliApplication application = (KaaveFaliApplication)getApplicationContext();
        application.getAPIClientServiceHelperRemote().addSubmission();
        // Passing false keeps the wizard state instead of resetting it, so the add-submission
        // screen shown after sending still holds the submission that was just sent.
        switchToAddSubmission(false);
        // The type check covers the case where detailsContainer is null. In that case
        // switchToAddSubmission started the AddSubmission activity instead, and detailsFragment
        // still holds an older fragment.
        if (detailsFragment instanceof AddSubmissionFragment)
            ((AddSubmissionFragment) detailsFragment).setProgress(0);
    }
}

    @Override
    public void switchToSubmissionsList() {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.SUBMISSIONS;

        // When not portrait-only, detailsContainer is expected to be non-null; it is used here
        // without a check. In portrait the kept submissionsFragment instance is put back into the
        // main container rather than a new one.
        if (!isPortraitOnly())
        {
            detailsFragment = new EmptyFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerLayout.getId(), submissionsFragment);
            fragmentTransaction.commit();
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        // This runs in both branches, so submissionsFragment must already exist when this method
        // is called.
        submissionsFragment.updateViews();
        updateData();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("submissions_list", null);

    }

    public void switchToInbox() {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.INBOX;

        if (!isPortraitOnly())
        {
            detailsFragment = new InboxFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            // In portrait the inbox is a separate activity. updateMessages below still runs in
            // both cases.
            Intent intent = new Intent(this, Inbox.class);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        updateMessages();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("inbox", null);

    }

    @Override
    public void switchToMessageDetails(String message_id) {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        // Message details belong to the inbox, so the inbox drawer item stays highlighted.
        activeDrawer = DrawerItemType.INBOX;

        if (!isPortraitOnly())
        {
            detailsFragment = new InboxFragment();
            Bundle args = new Bundle();
            args.putString("EXTRA_MESSAGE_ID", message_id);
            detailsFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            Intent intent = new Intent(this, Inbox.class);
            intent.putExtra("EXTRA_MESSAGE_ID", message_id);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("inbox", null);

    }

    public void switchToHelp() {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.HELP;

        if (!isPortraitOnly())
        {
            detailsFragment = new HelpFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            Intent intent = new Intent(this, Help.class);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("help", null);

    }

    @Override
    public void switchToHelpForContact(Long submission_id) {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.HELP;

        if (!isPortraitOnly())
        {
            detailsFragment = new HelpFragment();
            Bundle args = new Bundle();
            // submission_id must be non-null on this path, since putLong unboxes it.
            args.putLong("EXTRA_SUBMISSION_ID", submission_id);
            detailsFragment.setArguments(args);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submission_id);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("help", null);

    }

    @Override
    public void switchToCreditsStore() {
        activeDrawer = DrawerItemType.CREDIT_PACKS;

        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        if (!isPortraitOnly())
        {
            detailsFragment = new StoreCreditsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            detailsFragment = new StoreCreditsFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
            fragmentTransaction.commitAllowingStateLoss();
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("creditpacks_list", null);

    }

    @Override
    public void switchToSubmissionDetails(Long submission_id, boolean update_submission, String display_teller) {
        // The submission is looked up by id in the local database. A null result is allowed and
        // simply skips the COUNSEL handling.
        KaaveFaliApplication application = (KaaveFaliApplication)getApplication();

        Submission submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(submission_id);

        if (submission != null) {

            // COUNSEL submissions never reach the details screen. An invalid one only shows the
            // rejection reply, if there is one, and returns. A valid one opens the chat instead. A
            // missing submission or any other type falls through to the details screen below.
            if (submission.getEntertainmentType() == KaaveFaliApplication.EntertainmentType.COUNSEL) {
            if (!submission.isValid()) {
                // The first request addressed to the submission's teller carries the reply
                ReadingRequest request_representing = null;
                for (ReadingRequest request : submission.getRequests())
                    if (request.getRequestedTeller().equalsIgnoreCase(submission.getRequestedTeller())) {
                        request_representing = request;
                        break;
                    }
                // A null or empty reply shows nothing. The user gets no feedback for that
                // rejection.
                if (request_representing != null && request_representing.getReply() != null && !request_representing.getReply().isEmpty()) {
                    SweetAlertDialog pDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.reading_reject_title))
                            .setContentText(request_representing.getReply())
                            .setConfirmText(getString(R.string.ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            });
                    pDialog.show();
                }
                return; // Return only rejections
            } else {
                switchToChatReading(submission_id, submission.getRequestedTeller());
                return;
            }
            }
        }

        // This is only reached for non-COUNSEL submissions or for an id with no stored submission.
        activeDrawer = null;
        if (!isPortraitOnly())
        {
            detailsFragment = new SubmissionDetailsFragment();
            Bundle args = new Bundle();
            // submission_id must be non-null here, since putLong unboxes it.
            args.putLong("EXTRA_SUBMISSION_ID", submission_id);
            args.putBoolean("EXTRA_UPDATE_SUBMISSION", update_submission);
            args.putString("EXTRA_DISPLAY_TELLER", display_teller);
            detailsFragment.setArguments(args);
            // Unlike the other switchers, this one checks for the container. Without one, no
            // fragment is shown, but the analytics event is still logged.
            if (detailsContainer != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        } else {
            Intent intent = new Intent(this, SubmissionDetails.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submission_id);
            intent.putExtra("EXTRA_UPDATE_SUBMISSION", update_submission);
            intent.putExtra("EXTRA_DISPLAY_TELLER", display_teller);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("reading_view", null);
    }
}
