package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.api.APIReadingCoinDetails;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import io.branch.referral.Branch;
import java.util.List;

/**
 * Main screen holding the submissions list and a details container. It acts as the delegate for
 * every hosted fragment. Its receivers route API results to the list and to whichever details
 * fragment is current.
 */
public class Submissions extends KaaveFaliActivity implements
        AddSubmissionFragment.AddSubmissionFragmentDelegate, TOSFragment.TOSFragmentDelegate,
        SelectTellerFragment.SelectTellerFragmentDelegate, CustomReadingOfferFragment.CustomReadingOfferFragmentDelegate,
        SubscriptionFragment.SubscriptionFragmentDelegate, AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate,
        CreditPackOfferFragment.CreditPackOfferFragmentDelegate, SubmissionsFragment.SubmissionsFragmentDelegate,
        SubmissionDetailsFragment.SubmissionDetailsFragmentDelegate, StoreFreebiesFragment.StoreFreebiesFragmentDelegate,
        SettingsFragment.SettingsFragmentDelegate, CustomReadingCardFragment.CustomReadingCardFragmentDelegate,
        CustomReadingReadingFragment.CustomReadingReadingFragmentDelegate, CustomReadingReadyFragment.CustomReadingReadyFragmentDelegate,
        CustomReadingWaitingFragment.CustomReadingWaitingFragmentDelegate, ReadingChatFragment.ReadingChatFragmentDelegate,
        HelpFragment.HelpFragmentDelegate, InboxFragment.InboxFragmentDelegate {

    public static final String TAG = LogUtils.makeLogTag("Submissions");

    /**
     * Entries of the side navigation drawer.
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

    public static String ACTION_KEY_SUBMISSION_DELETION = "actionSubmissionDeleted";
    public static String ACTION_KEY_CHECK_APP_RATER = "checkAppRater";

    /**
     * These flags and timestamps are static, so they are shared by every instance and outlive the
     * restart done after a Facebook login.
     */
    public static boolean updatingData = false;
    public static long lastSubmissionsUpdate = 0;
    public static boolean updatingMessages = false;
    public static long lastMessagesUpdate = 0;
    public static Long videoDisplayedForQuestionId = null;

    //UI
    public FrameLayout containerLayout;
    public FrameLayout listContainer, detailsContainer;

    //Toolbar
    public Toolbar mToolbar;

    //Side menu
    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;

    public DrawerItemType activeDrawer;

    //Interface
    public FloatingActionButton addSubmissionButton;
    public View curtainView;

    //Fragments
    public SubmissionsFragment submissionsFragment;
    /**
     * Typed as a plain Fragment. Each receiver checks the concrete type first, so results meant
     * for another screen are ignored.
     */
    public Fragment detailsFragment;

    //Branch
    public Branch branch;

    public BroadcastReceiver onSubmissionsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cleared on failure too, so a failed refresh does not block the next one.
            updatingData = false;
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                //Update submissions list
                submissionsFragment.updateViews();
                //Update the reading
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    ((SubmissionDetailsFragment)detailsFragment).updateViews();
                }
            }
        }
    };

    public BroadcastReceiver onContactReplyAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                // The type check runs when the delayed task fires, not when the broadcast arrives.
                // If the user has left the inbox by then, nothing is reloaded.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (detailsFragment instanceof InboxFragment) {
                            ((InboxFragment) detailsFragment).loadMessage(((InboxFragment) detailsFragment).getMessageId());
                        }
                    }
                }, 1000);
            } else {
                Toast.makeText(Submissions.this, getString(2131821477), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BroadcastReceiver onFacebookLoggedIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            KaaveFaliApplication appContext = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
            if (success) {
                //Refresh screen
                finish();
                startActivity(getIntent());
                //Update submissions
                submissionsFragment.updateFooter();
                // Zeroing the shared timestamp marks the submissions as never refreshed before the
                // update is requested.
                lastSubmissionsUpdate = 0;
                submissionsFragment.updateViews();
                //Update navigation drawer
                setUpNavigationDrawer();
            } else {
                if (detailsFragment instanceof SettingsFragment) {
                    //Refresh settings
                    ((SettingsFragment)detailsFragment).displaySettings();
                }
            }
        }
    };

    public BroadcastReceiver onPacksRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                KaaveFaliApplication appContext = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
                submissionsFragment.updateViews();
                if (detailsFragment instanceof StoreCreditsFragment) {
                    if (success) {
                        ((StoreCreditsFragment)detailsFragment).setupList(appContext.getCreditPacks());
                    } else {
                        Toast.makeText(Submissions.this, getString(2131821525), Toast.LENGTH_LONG).show();
                        switchToEmptyFragment();
                    }
                }
                //Check discounted packs
                if (detailsFragment instanceof CreditPackOfferFragment) {
                    if (success) {
                        List<APICreditPackDetails> discountedPacks = appContext.getDiscountedCreditPacks();
                        // A null or empty discounted list sends the user back to the submissions
                        // list rather than leaving an empty offer.
                        if (discountedPacks !=null && !discountedPacks.isEmpty()) {
                            ((CreditPackOfferFragment)detailsFragment).updateDiscountedPacks(discountedPacks);
                            ((CreditPackOfferFragment)detailsFragment).checkProducts();
                        } else {
                            switchToSubmissionsList();
                        }
                    } else {
                        Toast.makeText(Submissions.this, getString(2131821525), Toast.LENGTH_LONG).show();
                        switchToSubmissionsList();
                    }
                }
                //Check current subscription
                if (detailsFragment instanceof SubscriptionFragment) {
                    if (success) {
                        ((SubscriptionFragment)detailsFragment).setupList();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(2131821525), Toast.LENGTH_LONG).show();
                        switchToEmptyFragment();
                    }
                }
            }
        }
    };

    public BroadcastReceiver onRaffleFinalized = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.updateViews();
        }
    };

    public BroadcastReceiver onReadingRatingCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    long remoteReadingId = intent.getLongExtra("readingId", 0);
                    int ratingValue = intent.getIntExtra("rating", 0);
                    // Both extras default to 0, so a broadcast missing either one changes nothing.
                    if (remoteReadingId > 0 && ratingValue > 0) {
                        //Apply the rating to the local reading
                        Reading localReading = (Reading)((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getDatabaseHelper().getReadingDataDao().queryForId(remoteReadingId);
                        // instanceof is also false for null, which covers an id with no local
                        // reading.
                        if (localReading instanceof Reading) {
                            // The rating integer is used as an ordinal into Reading.Rating, so
                            // rating 3 picks values()[3]. A value past the last constant throws,
                            // and the catch below records it.
                            localReading.setRating(Reading.Rating.values()[ratingValue]);
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    public BroadcastReceiver onPromoCodeConsumed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success = intent.getBooleanExtra("success", false);
                String userMessage = intent.getStringExtra("userMessage");
                if (success) {
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert.setContentText(userMessage)
                            .setConfirmText(getString(2131820761))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // The server message is optional on failure. A default text fills in for it.
                    if (userMessage == null) {
                        userMessage = getString(2131820826);
                    }
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert
                            .setTitleText(getString(2131820859))
                            .setContentText(userMessage)
                            .setConfirmText(getString(2131820761))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    public BroadcastReceiver onFreebieSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert.setContentText(getString(2131820798))
                            .setConfirmText(getString(2131820755))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert
                            .setTitleText(getString(2131820859))
                            .setContentText(getString(2131820796))
                            .setConfirmText(getString(2131820764))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    public BroadcastReceiver onAdRetrievalCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //Update views depending on placement
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement)intent.getSerializableExtra("placement");
                // A missing placement extra is null, and switching on null throws a
                // NullPointerException that the catch records.
                switch (placement) {
                    case SUBMISSIONS:
                    case NOTIFICATION:
                        submissionsFragment.updateViews();
                        break;
                    case CREDITS_STORE:
                        if (detailsFragment != null && detailsFragment instanceof StoreCreditsFragment) {
                            KaaveFaliApplication appContext = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
                            ((StoreCreditsFragment)detailsFragment).setupList(appContext.getCreditPacks());
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    public BroadcastReceiver onEmailAddressStored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.invalidateNotification();
        }
    };

    public BroadcastReceiver onSubmissionSentNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            //Process images
            Context aContext = KaaveFaliApplication.getAppContextWrapper();
            if (success) {
                ((KaaveFaliApplication)getApplicationContext()).getAPIClientServiceHelperRemote().addSubmissionImages();
                if (detailsFragment instanceof AddSubmissionFragment) {
                    ((AddSubmissionFragment)detailsFragment).setProgress(1);
                }
            } else {
                //Reset progress bar
                if (detailsFragment instanceof AddSubmissionFragment) {
                    ((AddSubmissionFragment)detailsFragment).setProgress(-1);
                }
                Toast.makeText(aContext, 2131821537, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BroadcastReceiver onSubmissionImageSentNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            int imageCount = intent.getIntExtra("imageCount", 0);
            boolean initiateProcess = intent.getBooleanExtra("processInitiated", false);
            //Process images
            Context aContext = KaaveFaliApplication.getAppContextWrapper();
            if (success) {
                if (detailsFragment instanceof AddSubmissionFragment) {
                    ((AddSubmissionFragment)detailsFragment).setProgress(imageCount + 1);
                }
                // Fewer than three images, with no process flag, only move the progress bar
                // forward; reaching three images or getting processInitiated finishes the wizard
                // once and routes to the next screen.
                if (imageCount>=3||initiateProcess) {
                    //Logging to Firebase
                    KaaveFaliApplication appContext = (KaaveFaliApplication)getApplicationContext();
                    SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
                    // Outside the add-submission screen the source is logged as ALBUM.
                    boolean camera = detailsFragment instanceof AddSubmissionFragment ? ((AddSubmissionFragment)detailsFragment).useCamera : false;
                    Bundle bundle = new Bundle();
                    bundle.putString("Teller", storage.getTeller());
                    bundle.putString("Source", camera ? "CAMERA" : "ALBUM");
                    FirebaseAnalytics.getInstance(appContext).logEvent("Finished_Submission", bundle);
                    //Log Firebase submission event by teller
                    Bundle params = new Bundle();
                    // A null teller is logged as falcibaci, and paid is read back from the logged
                    // value, so a null teller counts as unpaid.
                    params.putString("teller", storage.getTeller() == null ? "falcibaci" : storage.getTeller());
                    params.putBoolean("paid", !"falcibaci".equals(params.getString("teller")));
                    FirebaseAnalytics.getInstance(appContext).logEvent("submission", params);
                    // Unlike the analytics above, this compares the raw teller, so a null teller
                    // does not count as falcibaci mode here.
                    boolean isFalciBacciMode = "falcibaci".equals(storage.getTeller());
                    boolean isIsabelTeller = "isabel".equals(storage.getTeller());
                    boolean isChatMode = "CHAT".equals(storage.getReadingMode());
                    boolean isPersonalityTest = KaaveFaliApplication.EntertainmentType.COUNSEL.equals(storage.getEntertainmentType());
                    boolean isLorenzoMode = appContext.isLorenzoTeller(storage.getTeller());
                    // The order of the routing below matters. Isabel chat or a COUNSEL test asks
                    // for the reading at once. Tellers that are not Isabel, vocal or Lorenzo pick
                    // among details and offers. Everything else goes to the custom reading offer.
                    boolean useNewVocalTellers = appContext.isVocalTeller(storage.getTeller());
                    //Process the reading
                    if ((isIsabelTeller && isChatMode) || isPersonalityTest) {
                        //Request the reading directly
                        Submission submission = appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(storage.getSubmissionId());
                        if (submission != null) {
                            //Create reading
                            String selectedCoin = null;
                            APIReadingCoinDetails coin = storage.getReadingCoin();
                            if (coin != null) selectedCoin = coin.getId();
                            // selectedCoin stays null when no reading coin was chosen in the
                            // wizard.
                            appContext.getAPIClientServiceHelper().addReadingRequest(submission, null, null, storage.getTeller(), storage.getReadingMode(), null, selectedCoin, false, appContext);
                        } else {
                            // The submission is not in the local database, so open its details
                            // with the refresh flag set instead of requesting a reading.
                            switchToSubmissionDetails(storage.getSubmissionId(), true, null);
                        }
                    } else if (!isIsabelTeller && !useNewVocalTellers && !isLorenzoMode) {
                        // Chat mode wins over every offer below. Otherwise the subscription offer
                        // shows only when all of these hold: the teller is falcibaci, the
                        // submission id is a multiple of 5 (5, 10, 15…), the profile is SILVER,
                        // and the wizard recorded a delay.
                        if (isChatMode) {
                            switchToSubmissionDetails(storage.getSubmissionId(), true, storage.getTeller());
                        } else if (isFalciBacciMode && storage.getSubmissionId() % 5 == 0 && appContext.getUserProfile().getSubscriptionType().equals(KaaveFaliAPIClient.SubscriptionType.SILVER) && storage.getHasDelay()) {
                            //Switch to offer screen for subscriptions
                            Tapjoy.trackEvent("Submit", "Submission_Subscription_Offer", 1);
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            switchToSubscriptions("falcibaci", true);
                        } else if ((appContext.isCustomReadingsEnabled()==false) && (appContext.isNewVocalReadingsEnabled()==false)) {
                            // With custom and new vocal readings both off there is no offer to
                            // show, so the user goes straight to the submission details.
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            switchToSubmissionDetails(storage.getSubmissionId(), false, null);
                        } else {
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1);
                            switchToCustomReadingOffer(storage.getSubmissionId(), false, storage.getCustomReadingTip(), storage.getCustomReadingTeller(), false);
                        }
                    } else {
                        //Switch to offer screen for custom readings
                        Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1);
                        // Only this path passes the in-app payment flag through; the other offer
                        // call always passes false.
                        switchToCustomReadingOffer(storage.getSubmissionId(), true, null, storage.getTeller(), storage.isIapPayment());
                    }
                    //Reset submission wizard
                    SubmissionWizardStorage.getInstance().reset(appContext);
                    //Notify engagement
                    TapJoyHelper.getInstance().notifyEngagement();
                    // The list refresh waits 3 s. In a portrait-only layout the list fragment is
                    // replaced with a fresh instance, otherwise the current one is updated in
                    // place. The Handler is bound to the looper of the thread running onReceive,
                    // which is the main thread for these receivers.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isPortraitOnly()) {
                                //Reset UI
                                submissionsFragment = new SubmissionsFragment();
                                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.replace(listContainer.getId(), submissionsFragment);
                                fragmentTransaction.commit();
                            } else {
                                //Update submissions list
                                submissionsFragment.updateViews();
                            }
                        }
                    }, 3000);
                }
            } else {
                //Reset progress bar
                if (detailsFragment instanceof AddSubmissionFragment) {
                    ((AddSubmissionFragment)detailsFragment).setProgress(-1);
                }
                Toast.makeText(aContext, 2131821537, Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BroadcastReceiver onTosRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            // The terms are stored only on success, but the TOS screen is asked to display either
            // way, using whatever text is already held.
            if (success) {
                String tos = intent.getStringExtra("tos");
                ((KaaveFaliApplication)getApplicationContext()).setTOS(tos);
            }
            //Display what we can
            if (detailsFragment instanceof TOSFragment) {
                ((TOSFragment)detailsFragment).displayTos(false);
            }
        }
    };

    public BroadcastReceiver onPhoneRegistered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("success", false)) {
                //Display the PIN code entry
                if (detailsFragment instanceof StoreCreditsFragment) {
                    ((StoreCreditsFragment)detailsFragment).displayPINEntry();
                }
            } else {
                String userMessage = null;
                // A message that is missing, null or empty falls back to the default text below.
                if ((intent.hasExtra("userMessage"))&&(intent.getStringExtra("userMessage")!=null)&&(intent.getStringExtra("userMessage").length()>0)) {
                    userMessage = intent.getStringExtra("userMessage");
                }
                if (userMessage==null) {
                    userMessage = getString(2131821533);
                }
                Toast.makeText(Submissions.this, userMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    public BroadcastReceiver onPhoneConfirmed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
            //Prepare and display the alert
            String userMessage = null;
            if ((intent.hasExtra("userMessage"))&&(intent.getStringExtra("userMessage")!=null)&&(intent.getStringExtra("userMessage").length()>0)) {
                userMessage = intent.getStringExtra("userMessage");
                //Fill in the credits placeholder
                userMessage = userMessage.replace("[CREDITS]", application.getUserProfile().getCredits().toString());
            }
            // The bonus reset and the pack list refresh run only when the server sent no message,
            // even on success.
            if (userMessage==null) {
                if (success==true) {
                    // The resource pattern must contain a credits key, because Phrase rejects
                    // put() for a key the pattern lacks.
                    Phrase alert = Phrase.from(Submissions.this, 2131821532);
                    alert.put("credits", application.getUserProfile().getCredits().toString());
                    userMessage = alert.format().toString();
                    //Reset phone bonus credits
                    application.setBonusCreditsForPhone(0);
                    //Reset pack list if top fragment
                    if (detailsFragment instanceof StoreCreditsFragment) {
                        ((StoreCreditsFragment)detailsFragment).setupList(application.getCreditPacks());
                    }
                } else {
                    Phrase alert = Phrase.from(Submissions.this, 2131821531);
                    userMessage = alert.format().toString();
                }
            }
            Toast.makeText(Submissions.this, userMessage, Toast.LENGTH_LONG).show();
            //Refresh submissions list
            submissionsFragment.updateViews();
        }
    };
}
