package com.pelsalia.kaavefali.ui;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.Gravity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.KaaveFaliApplication;

/**
 * Activity that hosts the submissions list and acts as the delegate for every fragment it can
 * show. Its broadcast receivers are registered in onResume and unregistered in onPause, so they
 * only fire while the activity is in the foreground.
 */
public class Submissions extends KaaveFaliActivity implements AddSubmissionFragment.AddSubmissionFragmentDelegate,
        TOSFragment.TOSFragmentDelegate, SelectTellerFragment.SelectTellerFragmentDelegate, 
        CustomReadingOfferFragment.CustomReadingOfferFragmentDelegate, SubscriptionFragment.SubscriptionFragmentDelegate,
        AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate, CreditPackOfferFragment.CreditPackOfferFragmentDelegate,
        SubmissionsFragment.SubmissionsFragmentDelegate, SubmissionDetailsFragment.SubmissionDetailsFragmentDelegate,
        StoreFreebiesFragment.StoreFreebiesFragmentDelegate, SettingsFragment.SettingsFragmentDelegate,
        CustomReadingCardFragment.CustomReadingCardFragmentDelegate, CustomReadingReadingFragment.CustomReadingReadingFragmentDelegate,
        CustomReadingReadyFragment.CustomReadingReadyFragmentDelegate, CustomReadingWaitingFragment.CustomReadingWaitingFragmentDelegate,
        ReadingChatFragment.ReadingChatFragmentDelegate, HelpFragment.HelpFragmentDelegate, InboxFragment.InboxFragmentDelegate {

    public DrawerLayout mDrawerLayout;

    public SubmissionsFragment submissionsFragment;

    /**
     * Refreshes the list's views once a raffle is finalized. This relies on submissionsFragment
     * having been assigned in onResume before this receiver was registered.
     */
    public BroadcastReceiver onRaffleFinalized = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.updateViews();
        }
    };

    public BroadcastReceiver onEmailAddressStored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.invalidateNotification();
        }
    };

    /**
     * The two logEvent calls run only when the broadcast marks an actual state change. An intent
     * without the "readingStateChanged" extra defaults to false and logs nothing. This receiver is
     * registered only in landscape, so in portrait a mark-read event is never logged here.
     */
    public BroadcastReceiver onReadingMarkedRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean stateChanged = intent.getBooleanExtra("readingStateChanged", false);

            if(stateChanged) {
                AppTeller.logEvent(Submissions.this);
                AppSocial.logEvent(Submissions.this);
            }
        }
    };

    /**
     * Only an AutoReadingOfferFragment cares about teller statuses, so any other details fragment
     * is ignored. The same action is also delivered to onTellerStatusReceived, and both receivers
     * run for each broadcast.
     */
    public BroadcastReceiver onTellerStatusesRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(detailsFragment instanceof AutoReadingOfferFragment) {
                AutoReadingOfferFragment fragment = (AutoReadingOfferFragment)detailsFragment;

                fragment.setupViews();
            }
        }
    };

    /**
     * Recreates the list fragment, registers all receivers and refreshes data on every resume. The
     * order matters because the receivers dereference submissionsFragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Assigned before any receiver is registered. A broadcast delivered earlier would
        // otherwise hit a null field in receivers such as onRaffleFinalized.
        this.submissionsFragment = new SubmissionsFragment();

        setUpNavigationDrawer();

        // Used below for the login check and the one-time drawer flag.
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        IntentFilter filter1 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionsUpdated,filter1);

        IntentFilter filter2 = new IntentFilter("com.kaavefali.localcast.APIClientService.FACEBOOK_LOGIN_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFacebookLoggedIn,filter2);

        IntentFilter filter3 = new IntentFilter("com.kaavefali.localcast.APIClientService.PACKS_RETRIEVAL_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPacksRetrieved,filter3);

        IntentFilter filter4 = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_RATING_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReadingRatingCompleted,filter4);

        IntentFilter filter5 = new IntentFilter("com.kaavefali.localcast.APIClientService.PROMO_CODE_CONSUMED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPromoCodeConsumed,filter5);

        IntentFilter filter6 = new IntentFilter("com.kaavefali.localcast.APIClientService.FREEBIE_SENT");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFreebieSent,filter6);

        IntentFilter filter7 = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_READY");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdRetrievalCompleted,filter7);

        IntentFilter filter8 = new IntentFilter("com.kaavefali.localcast.APIClientService.EMAIL_ADDRESS_STORED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onEmailAddressStored, filter8);

        IntentFilter filter9 = new IntentFilter("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_REGISTERED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPhoneRegistered,filter9);

        IntentFilter filter10 = new IntentFilter("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_CONFIRMED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPhoneConfirmed,filter10);

        IntentFilter filter11 = new IntentFilter("com.kaavefali.localcast.APIClientService.FREEBIE_PACK_PURCHASED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFreebiePackPurchased,filter11);

        IntentFilter filter12 = new IntentFilter("com.kaavefali.localcast.APIClientService.FACEBOOK_LOGOUT_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFacebookLoggedOut,filter12);

        IntentFilter filter13 = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdClosed,filter13);

        IntentFilter filter14 = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdCompleted,filter14);

        IntentFilter filter15 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBSCRIPTION_PURCHASED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubscriptionPurchased,filter15);

        IntentFilter filter16 = new IntentFilter("com.kaavefali.localcast.APIClientService.CONTACT_REPLY_ADDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onContactReplyAdded,filter16);

        // The receivers in the following block are registered only in landscape. In portrait these
        // events never reach this activity, so adding a handler here has no effect there.
        int oriantation = getResources().getConfiguration().orientation;

        if(oriantation == Configuration.ORIENTATION_LANDSCAPE) {
            IntentFilter filter17 = new IntentFilter("com.kaavefali.localcast.APIClientService.CONTACT_MESSAGE_ADDED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onContactMessageAdded,filter17);

            IntentFilter filter18 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionSentNotice,filter18);

            IntentFilter filter19 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_IMAGE_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionImageSentNotice,filter19);

            IntentFilter filter20 = new IntentFilter("com.kaavefali.localcast.APIClientService.TOS_RETRIEVAL_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onTosRetrieved,filter20);

            IntentFilter filter21 = new IntentFilter("com.kaavefali.localcast.APIClientService.SPONSORSHIP_RETRIEVED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onSponsorshipRetrieved,filter21);

            // GET_TELLER_STATUSES_COMPLETED is registered a second time below for a different
            // receiver. Both receive each broadcast, so removing one registration silences only
            // that handler.
            IntentFilter filter22 = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_TELLER_STATUSES_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onTellerStatusesRetrieved,filter22);

            IntentFilter filter23 = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_MARK_READ_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onReadingMarkedRead,filter23);

            IntentFilter filter24 = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onReadingRequestAdded, filter24);

            IntentFilter filter25 = new IntentFilter("com.kaavefali.localcast.APIClientService.REQUEST_ADD_COMMENT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onRequestCommentAdded, filter25);

            IntentFilter filter26 = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_TELLER_STATUSES_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onTellerStatusReceived,filter26);

            IntentFilter filter27 = new IntentFilter("com.kaavefali.localcast.APIClientService.PING_CHAT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatPinged,filter27);

            IntentFilter filter28 = new IntentFilter("com.kaavefali.localcast.APIClientService.SEND_CHAT_MESSAGE_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatMessageSent,filter28);

            IntentFilter filter29 = new IntentFilter("com.kaavefali.localcast.APIClientService.SELECT_CHAT_CATEGORY_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatCategorySelected,filter29);

            IntentFilter filter30 = new IntentFilter("com.kaavefali.localcast.APIClientService.SELECT_CHAT_ANSWER_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatAnswerSelected,filter30);

            IntentFilter filter31 = new IntentFilter("com.kaavefali.localcast.APIClientService.SEND_CHAT_FINGERPRINT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatFingerprintSent,filter31);

            IntentFilter filter32 = new IntentFilter("com.kaavefali.localcast.APIClientService.RATE_CHAT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatRated,filter32);

            IntentFilter filter33 = new IntentFilter("com.kaavefali.localcast.APIClientService.CANCEL_CHAT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onChatCancelled,filter33);

            IntentFilter filter35 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_DELETE_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionDeleted,filter35);

            IntentFilter filter36 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_REQUEST_NEW_READING_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onNewReadingRequested,filter36);

            IntentFilter filter37 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_EMAIL_UPDATED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionEmailUpdated,filter37);

            IntentFilter filter38 = new IntentFilter("com.kaavefali.localcast.APIClientService.CHECK_QUESTION_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onQuestionChecked, filter38);

            IntentFilter filter39 = new IntentFilter("com.kaavefali.localcast.APIClientService.PICK_QUESTION_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onQuestionPick, filter39);
        }

        // Registered in both orientations, after the landscape-only block.
        IntentFilter filter34 = new IntentFilter("com.kaavefali.localcast.APIClientService.RAFFLE_FINALIZED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onRaffleFinalized, filter34);

        // Runs after every receiver is in place, so any broadcast these calls cause finds its
        // receiver registered.
        this.updateData();
        this.updateMessages();

        // The Facebook session is extended only for a logged-in profile.
        if(application.getUserProfile().isLoggedIn()) {
            application.getFacebookHelper().extendIfNeeded(this);
        }

        // Opens the drawer automatically once per application state. The flag is set only after
        // the drawer is actually opened, so a layout without a drawer leaves it unset and a later
        // resume with a drawer will still open it.
        if (mDrawerLayout != null && !application.hasDrawerDisplayed()) {
            mDrawerLayout.openDrawer(Gravity.START);

            application.setDrawerDisplayed();
        }
    }

    /**
     * Unregisters the same receiver instances that onResume registered. They are fields, so the
     * identity matches across calls.
     */
    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionsUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFacebookLoggedIn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPacksRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingRatingCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPromoCodeConsumed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFreebieSent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEmailAddressStored);
        // Some of these receivers are registered only in landscape. For LocalBroadcastManager,
        // unregistering a receiver that was never registered has no effect, so this list does not
        // need to check the orientation.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onQuestionChecked);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onQuestionPick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdRetrievalCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionSentNotice);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionImageSentNotice);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTosRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSponsorshipRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPhoneRegistered);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPhoneConfirmed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFreebiePackPurchased);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingMarkedRead);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingRequestAdded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRequestCommentAdded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTellerStatusReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatPinged);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatMessageSent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatCategorySelected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatAnswerSelected);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatFingerprintSent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatRated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatCancelled);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFacebookLoggedOut);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionDeleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNewReadingRequested);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionEmailUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubscriptionPurchased);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRaffleFinalized);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTellerStatusesRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onContactMessageAdded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onContactReplyAdded);
    }

}
