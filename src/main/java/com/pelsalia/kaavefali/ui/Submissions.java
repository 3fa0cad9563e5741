/*
 * Runs the main screen of the app: the user's submissions list with a navigation drawer, shown
 * either as one container or as a list pane plus a detail pane. The switchTo methods replace the
 * content of the detail pane or the single container. Each hosted fragment calls back through its
 * delegate interface. Background API and ad work reports back through local broadcasts, which
 * receivers registered in onResume and removed in onPause turn into UI updates after checking
 * which fragment detailsFragment holds. Launch extras, deep links and referral parameters are
 * routed to the same switch methods, and onSaveInstanceState records the detail screen that
 * onCreate rebuilds. Each switch method picks its target container either from isPortraitOnly() or
 * from the current orientation plus a non-null detailsContainer, so the two tests are not
 * interchangeable.
 */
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
import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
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
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import androidx.core.content.ContextCompat;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import android.app.PendingIntent;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import com.jaltanex.mediation.AdMediatorConfig;
import com.jaltanex.mediation.listener.AdMediatorLaunchListener;
import com.mireto.api.CFMobile;
import com.pelsalia.kaavefali.AppPoll;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.FCMJobService;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.FirebaseHelper;
import com.pelsalia.kaavefali.GoogleHelper;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import im.delight.android.languages.CustomLanguage;
import java.io.File;
import java.io.FileOutputStream;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.view.Gravity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import com.pelsalia.kaavefali.ZennenixHelper;
import io.branch.referral.BranchError;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;
import android.graphics.Color;
import android.os.Message;
import android.view.MenuItem;
import androidx.fragment.app.FragmentManager;
import com.zennenix.sdk.ZennenixSDK;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.ui.view.BadgedDrawerArrowDrawable;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import com.pelsalia.kaavefali.models.ReadingRequest;
import android.content.ActivityNotFoundException;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.pelsalia.kaavefali.utils.DateUtils;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Implements the delegate interface of every hosted fragment, so their callbacks land in the
 * switch methods below. A switch method replaces the fragment, sets activeDrawer and invalidates
 * the drawer rows in one step, so a new screen should go through one of them rather than a bare
 * fragment transaction.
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
        HelpFragment.HelpFragmentDelegate, InboxFragment.InboxFragmentDelegate,
        StoreCreditsFragment.StoreCreditsFragmentDelegate, LoginFragment.LoginFragmentDelegate {

    /**
     * Log tag used when the metrics SDK rejects its key during onCreate.
     */
    public static final String TAG = LogUtils.makeLogTag("Submissions");

    /**
     * Kinds of drawer rows. Each DrawerItem carries one; the adapter picks the row layout from it
     * and stores it as the row's tag. DrawerItemClickListener switches on that tag, and
     * activeDrawer holds the type to highlight.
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

    /**
     * Extra keys that processIntent looks for in the current intent. Each key is removed from the
     * intent once handled, so the action runs only once per intent.
     */
    public static String ACTION_KEY_SUBMISSION_DELETION = "actionSubmissionDeleted";
    public static String ACTION_KEY_CHECK_APP_RATER = "checkAppRater";
    public static String ACTION_KEY_DISPLAY_LOGIN = "displayLogin";

    /**
     * Static, so the refresh throttle spans activity instances. updateData and updateMessages skip
     * a call only while the matching flag is true and the last start is under 60 seconds old.
     * onSubmissionsUpdated clears updatingData when the sync reports back.
     */
    public static boolean updatingData = false;
    public static long lastSubmissionsUpdate = 0;
    public static boolean updatingMessages = false;
    public static long lastMessagesUpdate = 0;
    /**
     * Question whose rewarded video displayVideoAd started. onAdCompleted turns it into a payable
     * question and then clears it.
     */
    public static Long videoDisplayedForQuestionId = null;

    //UI
    public FrameLayout containerLayout;
    /**
     * setUpFragment assigns only the containers that match the layout mode: containerLayout in
     * portrait-only mode, this pair in two-pane mode. The other set stays null, which is why many
     * switch methods test detailsContainer before using it.
     */
    public FrameLayout listContainer, detailsContainer;

    //Toolbar
    public Toolbar mToolbar;

    //Side menu
    public DrawerLayout mDrawerLayout;
    /**
     * Drawer list, rebuilt with a fresh adapter each time setUpNavigationDrawer runs; switch
     * methods call invalidateViews on it to redraw the highlight and the counters.
     */
    public ListView mDrawerList;
    public ActionBarDrawerToggle mDrawerToggle;

    /**
     * Drawer row to highlight. The adapter compares each row's type with it; null means no row is
     * highlighted. Switch methods set it before their transaction, then invalidate the list views
     * so the change shows.
     */
    public DrawerItemType activeDrawer;

    //Interface
    public FloatingActionButton addSubmissionButton;
    /**
     * Overlay that darkens the content while the drawer slides; the toggle in
     * setUpNavigationDrawer shows it, sets its alpha and hides it again when the drawer closes.
     */
    public View curtainView;

    //Fragments
    public SubmissionsFragment submissionsFragment;
    /**
     * Fragment most recently placed in the detail pane, or in the single container in
     * portrait-only mode. Receivers and onActivityResult test its type to decide whether a result
     * concerns the screen on show. It is assigned before the transaction commits, so it can point
     * at a fragment that is not attached yet.
     */
    public Fragment detailsFragment;

    //Branch
    public Branch branch;

    /**
     * Ends a submissions sync. It clears updatingData first, so updateData may start another sync
     * even when this one failed. On success it redraws the list and, if open, the submission
     * details.
     */
    public BroadcastReceiver onSubmissionsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * A confirmed contact reply reloads the open inbox message after one second. The type is
     * checked again when the delay ends, so a screen change in that second skips the reload. A
     * failure only shows a toast.
     */
    public BroadcastReceiver onContactReplyAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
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

    /**
     * Handles the result of a login. On success, finish() plus startActivity(getIntent())
     * relaunches the screen with the same intent, and this instance is still refreshed and its
     * drawer rebuilt before it goes away. On failure only an open settings screen is redrawn.
     */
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
                // Zero makes the time half of the updateData throttle false, so the next sync is
                // not held back by a recent one.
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

    /**
     * Acts only on success. It redraws the list, then whichever pack screen is open: the credits
     * store is refilled, the discounted offer gets the current discounted packs, and the
     * subscription screen rebuilds its list.
     */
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
                        // With a null or empty discounted list the offer has nothing to show, so
                        // the user goes back to the submissions list.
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

    /**
     * A finalized raffle only needs the list redrawn; no extras are read.
     */
    public BroadcastReceiver onRaffleFinalized = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.updateViews();
        }
    };

    /**
     * Copies a confirmed rating onto the locally stored reading. The rating extra is used as an
     * index into Reading.Rating.values(), so 0 (also the default) is skipped; for example, rating
     * 2 selects the third constant. An index past the last constant throws, and the catch records
     * it.
     */
    public BroadcastReceiver onReadingRatingCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    long remoteReadingId = intent.getLongExtra("readingId", 0);
                    int ratingValue = intent.getIntExtra("rating", 0);
                    if (remoteReadingId > 0 && ratingValue > 0) {
                        //Apply the rating to the local reading
                        Reading localReading = (Reading)((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getDatabaseHelper().getReadingDataDao().queryForId(remoteReadingId);
                        if (localReading instanceof Reading) {
                            localReading.setRating(Reading.Rating.values()[ratingValue]);
                        }
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };

    /**
     * Shows the server's message for a consumed promo code. On success the list is redrawn first,
     * since balances may have changed. On failure without a message, a string resource is shown
     * instead.
     */
    public BroadcastReceiver onPromoCodeConsumed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean success = intent.getBooleanExtra("success", false);
                String userMessage = intent.getStringExtra("userMessage");
                if (success) {
                    submissionsFragment.updateViews();
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert.setContentText(userMessage)
                            .setConfirmText(getString(R.string.dialog_button_okay))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    if (userMessage == null) {
                        userMessage = getString(2131820826);
                    }
                    final SweetAlertDialog alert = new SweetAlertDialog(Submissions.this);
                    alert
                            .setTitleText(getString(R.string.dialog_title_oops))
                            .setContentText(userMessage)
                            .setConfirmText(getString(R.string.dialog_button_okay))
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

    /**
     * Reports whether a freebie sent from a cups referral link went through. Both outcomes only
     * show a dismissable dialog; no screen changes.
     */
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
                            .setTitleText(getString(R.string.dialog_title_oops))
                            .setContentText(getString(R.string.dialog_message_cup_failed))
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

    /**
     * Redraws whatever shows the placement whose ad became ready: the list for submissions and
     * notification ads, the pack list for the credits store. A missing placement extra makes the
     * switch throw on null, and the catch records it.
     */
    public BroadcastReceiver onAdRetrievalCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //Update views depending on placement
                AdMediator.AdPlacement placement = (AdMediator.AdPlacement)intent.getSerializableExtra("placement");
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

    /**
     * A stored email address changes what the list's notification slot should show, so that slot
     * is rebuilt.
     */
    public BroadcastReceiver onEmailAddressStored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            submissionsFragment.invalidateNotification();
        }
    };

    /**
     * First step of the upload. Once the submission record is stored remotely, its images are sent
     * and the wizard's progress moves to 1. On failure the progress is reset with -1 and a toast
     * is shown. Image results come back through onSubmissionImageSentNotice.
     */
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

    /**
     * Handles each uploaded image. Progress is imageCount + 1, so after the record (1) the first
     * image shows 2 and the third shows 4. Failure resets the progress to -1 and shows a toast.
     */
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
                // Either condition finishes the wizard. For example, imageCount 2 with
                // processInitiated false only moves the progress to 3.
                if (imageCount>=3||initiateProcess) {
                    //Logging to Firebase
                    KaaveFaliApplication appContext = (KaaveFaliApplication)getApplicationContext();
                    SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
                    // The source is logged as CAMERA only if the wizard fragment is still shown
                    // and used the camera; otherwise it is ALBUM.
                    boolean camera = detailsFragment instanceof AddSubmissionFragment ? ((AddSubmissionFragment)detailsFragment).useCamera : false;
                    Bundle bundle = new Bundle();
                    bundle.putString("Teller", storage.getTeller() == null ? null : storage.getTeller().getCode());
                    bundle.putString("Source", camera ? "CAMERA" : "ALBUM");
                    FirebaseAnalytics.getInstance(appContext).logEvent("Finished_Submission", bundle);
                    //Log Firebase submission event by teller
                    Bundle params = new Bundle();
                    // A null teller is logged as falcibaci, and paid is true for any other code.
                    // So a null teller gives teller=falcibaci and paid=false, while any stored
                    // teller code gives paid=true.
                    params.putString("teller", storage.getTeller() == null ? "falcibaci" : storage.getTeller().getCode());
                    params.putBoolean("paid", !"falcibaci".equals(params.getString("teller")));
                    FirebaseAnalytics.getInstance(appContext).logEvent("submission", params);
                    // These flags pick the route below. The teller flags compare the stored teller
                    // with AppTeller constants using ==, so they depend on the same instances
                    // being used.
                    boolean isFalciBacciMode = com.pelsalia.kaavefali.tellers.AppTeller.FALCIBACI == storage.getTeller();
                    boolean isIsabelTeller = com.pelsalia.kaavefali.tellers.AppTeller.ISABEL == storage.getTeller();
                    boolean isChatMode = KaaveFaliApplication.ReadingMode.CHAT == storage.getReadingMode();
                    boolean isPersonalityTest = EntertainmentType.COUNSEL.equals(storage.getEntertainmentType());
                    boolean isLorenzoMode = appContext.isLorenzoTeller(storage.getTeller());
                    boolean useNewVocalTellers = appContext.isVocalTeller(storage.getTeller());
                    //Process the reading
                    if ((isIsabelTeller && isChatMode) || isPersonalityTest) {
                        //Request the reading directly
                        Submission submission = appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(storage.getSubmissionId());
                        // Reached for Isabel in chat mode or for any personality test, where no
                        // offer is shown. The reading is requested right away with the coin from
                        // the teller config, if any. If the submission row is missing, its details
                        // open with an update request.
                        if (submission != null) {
                            //Create reading
                            String selectedCoin = null;
                            if (storage.getTellerConfig() != null) selectedCoin = storage.getTellerConfig().getCoinId();
                            appContext.getAPIClientServiceHelper().addReadingRequest(submission, null, null, storage.getTeller(), storage.getReadingMode(), null, selectedCoin, false, appContext);
                        } else {
                            switchToSubmissionDetails(storage.getSubmissionId(), true, null);
                        }
                    } else if (!isIsabelTeller && !useNewVocalTellers && !isLorenzoMode) {
                        if (isChatMode) {
                            switchToSubmissionDetails(storage.getSubmissionId(), true, storage.getTeller().getCode());
                        } else if (isFalciBacciMode && storage.getSubmissionId() % 5 == 0 && appContext.getUserProfile().getSubscriptionType().equals(KaaveFaliAPIClient.SubscriptionType.SILVER) && storage.getHasDelay()) {
                            //Switch to offer screen for subscriptions
                            Tapjoy.trackEvent("Submit", "Submission_Subscription_Offer", 1);
                            // Reached only for falcibaci on submission ids divisible by 5 (for
                            // example 40 but not 41), for SILVER subscribers, when the wizard
                            // recorded a delay. The teller-busy flag is passed as true.
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            switchToSubscriptions("falcibaci", true);
                        } else if ((appContext.isCustomReadingsEnabled()==false) && (appContext.isNewVocalReadingsEnabled()==false)) {
                            // With both custom readings and new vocal readings disabled there is
                            // no offer to make, so the details open directly.
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            switchToSubmissionDetails(storage.getSubmissionId(), false, null);
                        } else {
                            // The default for these tellers: the custom reading offer, not limited
                            // to custom readings, with the tip and teller the wizard stored.
                            Toast.makeText(aContext, 2131821538, Toast.LENGTH_SHORT).show();
                            Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1);
                            switchToCustomReadingOffer(storage.getSubmissionId(), false, storage.getCustomReadingTip(), storage.getCustomReadingTeller(), false);
                        }
                    } else {
                        //Switch to offer screen for custom readings
                        Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1);
                        // Isabel outside chat, and the vocal and Lorenzo tellers, get the
                        // custom-only offer, keeping the wizard's payment choice.
                        switchToCustomReadingOffer(storage.getSubmissionId(), true, null, storage.getTeller().getCode(), storage.isIapPayment());
                    }
                    //Reset submission wizard
                    SubmissionWizardStorage.getInstance().reset(appContext);
                    //Notify engagement
                    TapJoyHelper.getInstance().notifyEngagement();
                    // The wizard storage is reset just before this, so every value routed above
                    // must be read before that reset. Three seconds later the list refreshes:
                    // portrait-only mode puts a new SubmissionsFragment in the list pane,
                    // otherwise the existing one redraws.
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

    /**
     * setTOS runs only on success, so a failed fetch keeps whatever terms text the application
     * already held. An open TOS screen redraws either way.
     */
    public BroadcastReceiver onTosRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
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

    /**
     * Phone registration: success moves an open credits store to the PIN entry step; failure shows
     * a toast.
     */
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
                // A server message is used only if present, non-null and non-empty; an empty
                // string falls back to the resource string.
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
                // Server text may hold a [CREDITS] placeholder, replaced by the current balance.
                // For example, "You have [CREDITS]" with 12 credits reads "You have 12".
                userMessage = intent.getStringExtra("userMessage");
                //Fill in the credits placeholder
                userMessage = userMessage.replace("[CREDITS]", application.getUserProfile().getCredits().toString());
            }
            // Only when the server sends no message is the text built from a Phrase resource. Only
            // that success path clears the phone bonus and rebuilds an open store list, so a
            // server-supplied message leaves both unchanged.
            if (userMessage==null) {
                if (success==true) {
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
    
    /**
     * The purchase event is tracked for every result, failures included. The toast shows the new
     * freebie balance on success.
     */
    public BroadcastReceiver onFreebiePackPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tapjoy.trackEvent("Store", "Freebie_Pack_Purchased", 1L);
            String message = null;

            boolean isSuccess = intent.getBooleanExtra("success", false);
            if (isSuccess) {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                Phrase phrase = Phrase.from(Submissions.this, 2131821530);
                phrase.put("freebies", myApplication.getUserProfile().getFreebies().toString());
                message = phrase.format().toString();
            }
            else {
                Phrase phrase = Phrase.from(Submissions.this, 2131821529);
                message = phrase.format().toString();
            }

            if (message != null) {
                Toast.makeText(Submissions.this, message, Toast.LENGTH_LONG).show();
            }

            submissionsFragment.updateViews();
        }
    };

    /**
     * Social and teller logging runs only when marking the reading changed its state, so
     * re-marking a read reading logs nothing.
     */
    public BroadcastReceiver onReadingMarkedRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean readingStateChanged = intent.getBooleanExtra("readingStateChanged", false);
            if (readingStateChanged) {
                AppTeller.logEvent(Submissions.this);
                AppSocial.logEvent(Submissions.this);
            }
        }
    };

    /**
     * Opens the reading a request was made for: counsel requests open the chat, others the custom
     * reading screen. On failure a toast gives the reason, and the custom reading screen still
     * opens for the submission. The id is 0 when the extra is missing.
     */
    public BroadcastReceiver onReadingRequestAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean isNotFound = intent.getBooleanExtra("notFound", false);
            boolean offHours = intent.getBooleanExtra("offHours", false);
            Long submissionId = intent.getLongExtra("submissionId", 0);
            String requestedTeller = intent.getStringExtra("requestedTeller");
            String readingMode = intent.getStringExtra("readingMode");
            String entertainmentType = intent.getStringExtra("entertainmentType");

            if (isSuccess) {
                if (EntertainmentType.COUNSEL.name().equals(entertainmentType)) {
                    switchToChatReading(submissionId, requestedTeller);
                }
                else {
                    switchToCustomReading(submissionId, offHours, requestedTeller);
                }
            }
            else {
                if (isNotFound) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_reading_request_submission_not_found), Toast.LENGTH_LONG).show();
                }
                else if (EntertainmentType.COUNSEL.name().equals(entertainmentType)) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821485), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_reading_request_could_not_be_added), Toast.LENGTH_LONG).show();
                }
                switchToCustomReading(submissionId, offHours, requestedTeller);
            }
        }
    };

    public BroadcastReceiver onTellerStatusReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The result parcel is read only inside branches that need it and, apart from the
            // waiting screen, only on success.
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // The wizard beside the list stores the tellers and shows its details, as AddSubmission does.
            if (isSuccess && detailsFragment instanceof AddSubmissionFragment) {
                SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
                // Tellers from the API are combined with the formatted in-app prices into a
                // TellerManager; a null manager leaves the wizard's stored tellers and the screen
                // unchanged.
                TellerManager manager = TellerManager.createManagerFromAPI(storage.getEntertainmentType(), ((APIGetTellerDetailsResult) intent.getParcelableExtra("result")).getTellers(), ((KaaveFaliApplication) getApplicationContext()).getIAPFormattedPrices());
                if (manager != null) {
                    storage.setTellers(manager.getTellers());
                    ((AddSubmissionFragment) detailsFragment).displaySubmissionDetails();
                }
            }
            // The auto reading offer gets the tellers it asked for and is set up again.
            if (isSuccess && detailsFragment instanceof AutoReadingOfferFragment) {
                ((AutoReadingOfferFragment) detailsFragment).setTellers(((APIGetTellerDetailsResult) intent.getParcelableExtra("result")).getTellers());
                ((AutoReadingOfferFragment) detailsFragment).setupViews();
            }
            // The waiting screen gets the tellers it asked for, then is set up again and shows its
            // request layout whatever the result was.
            if (detailsFragment instanceof CustomReadingWaitingFragment) {
                // Tellers are replaced only on success. On failure the waiting screen redraws with
                // those it already had.
                if (isSuccess)
                    ((CustomReadingWaitingFragment) detailsFragment).setTellers(((APIGetTellerDetailsResult) intent.getParcelableExtra("result")).getTellers());
                ((CustomReadingWaitingFragment) detailsFragment).setupViews(true);

                ((CustomReadingWaitingFragment) detailsFragment).displayRequestLayout();
            }
        }
    };

    /**
     * The comment event is tracked before the result is known. Success shows the reply layout,
     * failure puts the comment form back with a toast.
     */
    public BroadcastReceiver onRequestCommentAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Comment", 1L);

            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (isSuccess) {

                if (detailsFragment instanceof CustomReadingReadyFragment) {
                    ((CustomReadingReadyFragment) detailsFragment).displayReplyLayout(true);
                }
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_reading_request_comment_could_not_be_added), Toast.LENGTH_SHORT).show();

                if (detailsFragment instanceof CustomReadingReadyFragment) {
                    ((CustomReadingReadyFragment) detailsFragment).displayCommentLayout();
                }
            }
        }
    };

    /**
     * A successful ping may change how often the chat polls; pingRate falls back to
     * ReadingChatFragment.DEFAULT_REFRESH_RATE when absent. The chat redraws either way.
     */
    public BroadcastReceiver onChatPinged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            int pingRate = intent.getIntExtra("pingRate", ReadingChatFragment.DEFAULT_REFRESH_RATE);

            if (detailsFragment instanceof ReadingChatFragment) {
                if (isSuccess) {
                    ((ReadingChatFragment) detailsFragment).updateRefreshRate(pingRate);
                }

                ((ReadingChatFragment) detailsFragment).displayChat();
            }
        }
    };

    /**
     * The message shown locally is matched by localId. Success links it to its server id; failure
     * passes null for that id.
     */
    public BroadcastReceiver onChatMessageSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                if (isSuccess) {
                    ((ReadingChatFragment) detailsFragment).updateLocalMessage(intent.getStringExtra("localId"), intent.getStringExtra("remoteId"));
                }
                else {
                    ((ReadingChatFragment) detailsFragment).updateLocalMessage(intent.getStringExtra("localId"), null);
                }
            }
        }
    };

    /**
     * Success updates the message with its server id. Failure resets the latest control message
     * and shows the chat failure toast. Nothing happens unless the chat is open.
     */
    public BroadcastReceiver onChatCategorySelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_chat_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Same handling as a category choice: server id on success, control message reset and a toast
     * on failure.
     */
    public BroadcastReceiver onChatAnswerSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_chat_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Same handling as the category and answer choices, for the fingerprint step of the chat.
     */
    public BroadcastReceiver onChatFingerprintSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(R.string.toast_chat_failed), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * The rating control message is updated whatever the outcome. A successful rating that equals
     * NEGATIVE by ordinal opens a dialog asking what went wrong; other successful ratings show
     * nothing, and a failure shows an error dialog.
     */
    public BroadcastReceiver onChatRated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            int rating = intent.getIntExtra("rating", 0);

            if (detailsFragment instanceof ReadingChatFragment) {
                final ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                fragment.updateControlMessage("RATING");

                if (isSuccess) {
                    if (rating == Reading.Rating.NEGATIVE.ordinal()) {
                        final EditText problemEditText = new EditText(Submissions.this);
                        problemEditText.setTextColor(ContextCompat.getColor(Submissions.this, R.color.black));
                        problemEditText.setSingleLine();
                        // The edit text sits in a FrameLayout so the dialog_edittext_margin side
                        // margins apply inside the dialog.
                        FrameLayout container = new FrameLayout(Submissions.this);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_edittext_margin);
                        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_edittext_margin);
                        problemEditText.setLayoutParams(params);
                        container.addView(problemEditText);

                        KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplication();
                        Long submissionId = ((ReadingChatFragment) detailsFragment).getSubmissionId();
                        Submission submission = myApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                        String message = null;
                        // The prompt depends on the submission's entertainment type. For other
                        // types, or a missing submission, message stays null and the dialog shows
                        // only the field.
                        if (submission != null) switch (submission.getEntertainmentType()) {
                            case COFFEE:
                                Phrase phraseCoffee = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820816);
                                phraseCoffee.put("teller", myApplication.getTranslatedTellerName(fragment.getTeller()));
                                message = phraseCoffee.format().toString();
                                break;
                            case COUNSEL:
                                Phrase phraseCounsel = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820795);
                                phraseCounsel.put("teller", myApplication.getTranslatedTellerName(fragment.getTeller()));
                                message = phraseCounsel.format().toString();
                                break;
                        }
                        new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                                .setMessage(message)
                                .setView(container)
                                .setPositiveButton(Submissions.this.getString(R.string.dialog_button_send), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The keyboard is hidden before sending. Blank or
                                        // whitespace-only input sends nothing; otherwise the
                                        // untrimmed text goes to the chat.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(problemEditText.getWindowToken(), 0);

                                        Editable editable = problemEditText.getText();
                                        if (editable != null && editable.toString().trim().length() > 0) {
                                            fragment.sendChatMessage(editable.toString());
                                        }
                                    }
                                })
                                .setNegativeButton(Submissions.this.getString(R.string.dialog_button_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                }
                else {
                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setTitle(Submissions.this.getString(R.string.dialog_title_oops))
                            .setMessage(Submissions.this.getString(R.string.chat_teller_rating_failure))
                            .setPositiveButton(Submissions.this.getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * Needs the chat screen open; its submission is loaded to pick the dialog text. If the
     * submission is gone, the pane is emptied and nothing else happens.
     */
    public BroadcastReceiver onChatCancelled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplication();
                Long submissionId = ((ReadingChatFragment) detailsFragment).getSubmissionId();
                Submission submission = myApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                if (submission == null) {
                    switchToEmptyFragment();
                    return;
                }

                String message = null;
                if (isSuccess) {
                    switch (submission.getEntertainmentType()) {
                        case COFFEE:
                            Phrase phraseCoffee = Phrase.from(Submissions.this, 2131820782);
                            phraseCoffee.put("credits", myApplication.getUserProfile().getCredits().toString());
                            message = phraseCoffee.format().toString();
                            break;
                        case COUNSEL:
                            Phrase phraseCounsel = Phrase.from(Submissions.this, 2131820787);
                            phraseCounsel.put("credits", myApplication.getUserProfile().getCredits().toString());
                            message = phraseCounsel.format().toString();
                            // A cancelled counsel chat also removes the submission and its data
                            // locally. A failure there is recorded, and the dialog still shows.
                            try {
                                submission.deleteAll(myApplication);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                    }

                    // Confirming the dialog returns to the submissions list. The list is also
                    // redrawn right away, before the user answers.
                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setMessage(message)
                            .setPositiveButton(Submissions.this.getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchToSubmissionsList();
                                }
                            })
                            .show();

                    submissionsFragment.updateViews();
                }
                else {
                    // Failure text by entertainment type. Other types leave message null.
                    // Confirming still returns to the list.
                    switch (submission.getEntertainmentType()) {
                        case COFFEE:
                            message = Submissions.this.getString(2131820780);
                            break;
                        case COUNSEL:
                            message = Submissions.this.getString(2131820786);
                            break;
                    }

                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setMessage(message)
                            .setPositiveButton(Submissions.this.getString(R.string.dialog_button_okay), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchToSubmissionsList();
                                }
                            })
                            .show();
                }
            }
        }
    };

    /**
     * FacebookHelper learns the logout result first. Success returns to a redrawn list; failure
     * redraws an open settings screen and shows a toast.
     */
    public BroadcastReceiver onFacebookLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            ((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getFacebookHelper().onFacebookLoggedOut(isSuccess);

            if (isSuccess) {
                submissionsFragment.updateViews();
                switchToSubmissionsList();
            }
            else {
                // notify settings screen
                if (detailsFragment instanceof SettingsFragment) {
                    ((SettingsFragment)detailsFragment).displaySettings();
                }
                Toast.makeText(Submissions.this, Submissions.this.getString(2131821492), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Only on success, and the details pane is closed only if it shows the deleted submission. The
     * list is refreshed for every successful deletion, whichever screen is open.
     */
    public BroadcastReceiver onSubmissionDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // handle results of task
            if (isSuccess) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    long deletedSubmissionId = intent.getLongExtra("submissionId", 0);
                    Long currentFragmentSubmissionId = ((SubmissionDetailsFragment)detailsFragment).getSubmissionId();

                    if (deletedSubmissionId == currentFragmentSubmissionId.longValue()) {
                        // remove detailsFragment content by switching to a new Empty one
                        switchToEmptyFragment();
                    }
                }
                submissionsFragment.updateViews();
            }
        }
    };

    /**
     * A successful check makes the question payable and redraws the details. Otherwise the coin
     * product for the question's tier is offered for purchase, with no answer index yet.
     */
    public BroadcastReceiver onQuestionChecked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = intent.getBooleanExtra("success", false);
            Long submissionId = intent.getLongExtra("submissionId", 0);
            Long questionId = intent.getLongExtra("questionId", 0);

            if (isAvailable) {
                // add id to payable question IDs
                KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                myApplication.addPayableQuestionId(questionId);

                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    ((SubmissionDetailsFragment)detailsFragment).updateViews();
                }
            }
            else {
                // ask for purchase confirmation
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    Question question = myApplication.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                    // CoinTier.valueOf takes the QuestionTier constant's name, so both enums must
                    // share constant names; a tier with no match throws IllegalArgumentException,
                    // which nothing here catches. A null product skips the prompt.
                    if (question != null) {
                        // get product matching the question's tier
                        APICoinDetails product = myApplication.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question.getQuestionTier().name()));
                        if (product != null) {
                            // ask for confirmation
                            ((SubmissionDetailsFragment)detailsFragment).requestQuestionPurchase(submissionId, questionId, null, product.getProductId());
                        }
                    }
                }
            }
        }
    };

    public BroadcastReceiver onQuestionPick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean notEnoughFunds = intent.getBooleanExtra("notEnoughFunds", false);
            Long submissionId = intent.getLongExtra("submissionId", 0);
            Long questionId = intent.getLongExtra("questionId", 0);
            // -1 is the default for a missing answerIndex and becomes null, so the purchase
            // request carries no chosen answer.
            Integer index = intent.getIntExtra("answerIndex", -1);
            if (index == -1) {
                index = null;
            }

            // handle results of orders
            if (isSuccess) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    ((SubmissionDetailsFragment)detailsFragment).updateViews();
                }
            }
            else if (notEnoughFunds) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    Question question = myApplication.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                    if (question != null) {
                        // get product matching the question's tier
                        APICoinDetails product = myApplication.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question .getQuestionTier().name()));
                        if (product != null) {
                            // ask for confirmation
                            ((SubmissionDetailsFragment)detailsFragment).requestQuestionPurchase(submissionId, questionId, index, product.getProductId());
                        }
                    }
                }
            }
            else { // just error
                Toast.makeText(Submissions.this, Submissions.this.getString(2131821539), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * On success the list redraws; a CHAT reading opens the chat for the new submission, and other
     * modes open the main submission's details only when its id is above 0. On failure an open
     * auto reading offer shows its options again.
     */
    public BroadcastReceiver onNewReadingRequested = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // handle results of orders
            if (isSuccess) {
                submissionsFragment.updateViews();

                Long mainSubmissionId = intent.getLongExtra("mainSubmissionId", 0);
                Long submissionId = intent.getLongExtra("submissionId", 0);
                String requestedTeller = intent.getStringExtra("requestedTeller");
                String readingMode = intent.getStringExtra("readingMode");

                if ("CHAT".equals(readingMode)) {
                    switchToChatReading(submissionId, requestedTeller);
                }
                else {
                    // view details
                    if (mainSubmissionId > 0) {
                        switchToSubmissionDetails(mainSubmissionId, false, null);
                    }
                }
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820773), Toast.LENGTH_LONG).show();

                if (detailsFragment instanceof AutoReadingOfferFragment) {
                    ((AutoReadingOfferFragment)detailsFragment).displayOptions();
                }
            }
        }
    };

    /**
     * Picks one of four toasts. Success with a null email means the address was cleared, otherwise
     * it was set. An invalid address has its own message, and other failures split the same way on
     * null email.
     */
    public BroadcastReceiver onSubmissionEmailUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean invalidEmail = intent.getBooleanExtra("invalidEmail", false);
            String email = intent.getStringExtra("emailAddress");

            if (isSuccess) {
                if (email == null) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131820845), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131820844), Toast.LENGTH_LONG).show();
                }
            }
            else if (invalidEmail) {
                Toast.makeText(Submissions.this, Submissions.this.getString(R.string.dialog_submission_email_failure_invalid), Toast.LENGTH_LONG).show();
            }
            else if (email == null) {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820843), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820842), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Each placement refreshes only the screen it belongs to. A null placement throws in the
     * switch and the catch records it.
     */
    public BroadcastReceiver onAdClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
				switch (placement) {
					case NOTIFICATION:
						if (submissionsFragment instanceof SubmissionsFragment) {
							submissionsFragment.invalidateNotification();
						}
						break;
					case CREDITS_STORE:
						KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
						if (detailsFragment instanceof StoreCreditsFragment) {
							((StoreCreditsFragment) detailsFragment).setupList(app.getCreditPacks());
						}
						break;
					case QUESTION_REWARDED:
						if (detailsFragment instanceof SubmissionDetailsFragment) {
							((SubmissionDetailsFragment) detailsFragment).displaySubmission();
							((SubmissionDetailsFragment) detailsFragment).updateViews();
						}
						break;
				}
			} catch (Exception x) {
				FirebaseCrashlytics.getInstance().recordException(x);
			}
        }
    };

    public BroadcastReceiver onAdCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
				// Only a finished rewarded question video grants anything. The question saved by
				// displayVideoAd becomes payable and the static field is cleared, so that id is
				// granted once.
				if (placement == AdMediator.AdPlacement.QUESTION_REWARDED) {
					KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
					app.addPayableQuestionId(videoDisplayedForQuestionId);
					videoDisplayedForQuestionId = null;
					if (detailsFragment instanceof SubmissionDetailsFragment) {
						((SubmissionDetailsFragment) detailsFragment).updateViews();
					}
				}
			} catch (Exception x) {
				FirebaseCrashlytics.getInstance().recordException(x);
			}
        }
    };

    public BroadcastReceiver onSponsorshipRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);
            if(success) {
            	APISponsorshipDetails details = intent.getParcelableExtra("details");
				// The sponsorship is stored in the wizard only while the wizard fragment is shown;
				// otherwise the result is dropped.
				if(details != null) {
					if (detailsFragment instanceof AddSubmissionFragment) {
						SubmissionWizardStorage.getInstance().setSponsorshipDetails(details);
						((AddSubmissionFragment) detailsFragment).displaySponsorship();
					}
				}
			}
		}
	};

	public BroadcastReceiver onTellerStatusesRetrieved = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The auto reading offer reads statuses when it sets up its views, so redrawing it is
			// enough.
			if(detailsFragment instanceof AutoReadingOfferFragment){
				((AutoReadingOfferFragment)detailsFragment).setupViews();
			}
		}
	};

    public BroadcastReceiver onContactMessageAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // On success the new message opens through switchToMessageDetails. On failure an open
            // help screen returns to its messaging view for the same submission, and a toast is
            // shown.
            boolean success = intent.getBooleanExtra("success", false);

			KaaveFaliApplication app = (KaaveFaliApplication) Submissions.this.getApplicationContext();

            if(success) {
				String messageId = intent.getStringExtra("messageId");
				switchToMessageDetails(messageId);
            }
            else{
				if(detailsFragment instanceof HelpFragment){
					((HelpFragment)detailsFragment).displayMessaging(((HelpFragment)detailsFragment).getSubmissionId());
				}
				Toast.makeText(Submissions.this, getString(R.string.failed_message_add), Toast.LENGTH_SHORT).show();
            }
        }
    };

	public BroadcastReceiver onSubscriptionPurchased= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// On success the product id is looked up among the application's subscriptions to show
			// a tier toast; only PLATINUM and GOLD have one. Both outcomes end on the submissions
			// list.
			boolean purchaseSuccess = intent.getBooleanExtra("success", false);

			if(purchaseSuccess) {
				com.tapjoy.Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Confirm", 1L);
				KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
				String productId = intent.getStringExtra("productId");
				for(APISubscriptionDetails details : app.getSubscriptions()){
					if(productId.equals(details.getProductId())){
						switch(details.getType()){
							case PLATINUM:
								Toast.makeText(Submissions.this, getString(R.string.platinum_subscription_info), Toast.LENGTH_SHORT).show();
								break;
							case GOLD:
								Toast.makeText(Submissions.this, getString(R.string.gold_subscription_info), Toast.LENGTH_SHORT).show();
								break;
						}
					}
				}

				switchToSubmissionsList();
			}
			else{
				com.tapjoy.Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Cancel", 1L);
				Toast.makeText(Submissions.this, getString(R.string.failed_purchase), Toast.LENGTH_SHORT).show();
				switchToSubmissionsList();
			}
		}
	};

	/**
	 * Setup order matters. Orientation is set before super.onCreate, and the layout before the
	 * toolbar, fragments and button that look up its views. Then come intent handling, restoring
	 * the saved detail screen, the consent and location prompts, a pack prefetch, and ads after
	 * two seconds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Requesting the orientation before super.onCreate lets the activity start in that
		// orientation rather than rotate after its first layout.
		if(isPortraitOnly())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		KaaveFaliApplication context = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.app_name));

		// A copy of the launch intent, wrapped as a PendingIntent, is handed to the application
		// through setMainActivityIntent.
		Intent intent = new Intent(getIntent());
		PendingIntent pi = PendingIntent.getActivity(KaaveFaliApplication.getAppContext(), 0, intent, 0);
		context.setMainActivityIntent(pi);

		setContentView(R.layout.layout_tablet_submissions);

        // The theme plays only when the user's profile has sounds enabled.
        if(context.getUserProfile().getSoundsEnabled()) {
            context.playTheme();
        }

		FCMJobService.cleanUpOnStartup(this);
		FirebaseHelper.getInstance().sendRegistrationIdToBackend(this);

		context.runAfterCare();
			
		//Set-up the Action Bar with the desired items
		setUpActionBar();
		
		//Set-up the main fragment
		setUpFragment();

		//Set-up the Floating Action Button
		setUpFAB();

		// AppPoll runs only on API 21 or later and only when processIntent showed nothing.
		// processIntent returns true only for a toast, dialog or rater prompt, so a screen switch
		// still lets the poll run.
		boolean launchedByIntent = processIntent();

		if(!launchedByIntent && (Build.VERSION.SDK_INT) >= 21){
			AppPoll.checkThreshold(this);
		}

		// Restores the detail screen recorded in onSaveInstanceState. The fragment's simple class
		// name selects the switch method, which is called with the saved extras. A name with no
		// branch here leaves the pane as setUpFragment built it.
		if (savedInstanceState != null) {
			CustomLanguage.init(new ContextWrapper(this), "activeLanguage");
			String fragmentName = savedInstanceState.getString("STATE_ACTIVE_DETAILS_FRAGMENT");
			if (AddSubmissionFragment.class.getSimpleName().equals(fragmentName)) {
				switchToAddSubmission(false);
			} else if (TOSFragment.class.getSimpleName().equals(fragmentName)) {
				switchToTOS(savedInstanceState.getBoolean("EXTRA_GET_CONFIRMATION", false));
			} else if (SelectTellerFragment.class.getSimpleName().equals(fragmentName)) {
				switchToTellerSelection();
			} else if (AutoReadingOfferFragment.class.getSimpleName().equals(fragmentName)) {
				switchToAutoReadingOffer();
			} else if (CreditPackOfferFragment.class.getSimpleName().equals(fragmentName)) {
				switchToCreditPackOffer();
			} else if (StoreCreditsFragment.class.getSimpleName().equals(fragmentName)) {
				switchToCreditsStore();
			} else if (StoreFreebiesFragment.class.getSimpleName().equals(fragmentName)) {
				switchToFreebiesStore();
			} else if (SettingsFragment.class.getSimpleName().equals(fragmentName)) {
				switchToSettings();
			} else if (AboutFragment.class.getSimpleName().equals(fragmentName)) {
				switchToAbout();
            } else if (CustomReadingCardFragment.class.getSimpleName().equals(fragmentName)) {
                // The loyalty card comes back without filling recent entries.
                switchToLoyaltyCard(false);
            } else if (CustomReadingOfferFragment.class.getSimpleName().equals(fragmentName)) {
				// Missing extras default to 0 for the id, false for the flags and null for the
				// teller. The tip is not saved, so it comes back null.
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				Boolean customOnly = savedInstanceState.getBoolean("EXTRA_CUSTOM_ONLY", false);
				Boolean iapPayment = savedInstanceState.getBoolean("EXTRA_IAP_PAYMENT", false);
				String teller = savedInstanceState.getString("EXTRA_CUSTOM_READING_TELLER");
				switchToCustomReadingOffer(submissionId, customOnly, null, teller, iapPayment);
            } else if (CustomReadingReadingFragment.class.getSimpleName().equals(fragmentName) ||
                        CustomReadingWaitingFragment.class.getSimpleName().equals(fragmentName) ||
						CustomReadingInvalidFragment.class.getSimpleName().equals(fragmentName) ||
						CustomReadingReadyFragment.class.getSimpleName().equals(fragmentName)) {
				// The four custom reading screens share this path. switchToCustomReading picks the
				// fragment again from the stored submission and teller, always with isNew false.
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				String teller = savedInstanceState.getString("EXTRA_TELLER");
				switchToCustomReading(submissionId, false, teller);
            } else if (SubmissionDetailsFragment.class.getSimpleName().equals(fragmentName)) {
				// getLong yields 0 when no id was saved, so details are requested for id 0 in that
				// case.
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				if(submissionId != null){
					switchToSubmissionDetails(submissionId, false, null);
				}
			}else if (SubscriptionFragment.class.getSimpleName().equals(fragmentName)) {

				// The busy flag and teller name come back from the keys the subscription screen
				// saved.
				Boolean isTellerBusyFlag = savedInstanceState.getBoolean("TELLER_BUSY_FLAG", false);
				switchToSubscriptions(savedInstanceState.getString("TELLER_NAME"), isTellerBusyFlag);
			}
		}

		// Both prompts decide for themselves whether to show: consent needs a stored submission,
		// and location needs the service enabled.
		requestDataUsagePermission();

		startZennenixService();

		try {
			CFMobile.initialize(this.getApplicationContext(), "YOUR_CLOUDFLARE_MOBILE_KEY");
		} catch (IllegalArgumentException e) {
			// The metrics SDK refuses a client key it does not accept; the screen goes on without it.
			LogUtils.LOGE(TAG, e.getMessage());
			KaaveCrash.getInstance().log(e);
		}

		//prefetch credit pack list
		context.getAPIClientServiceHelper().getPacks(this);

		// Two seconds after creation, on the main thread: with getArmsEnabled() the mediation SDK
		// is launched and ads for the credits store, submissions list and notification are
		// prefetched; otherwise Tapjoy connects. The targeted-ads helper is set in both cases.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(() -> {
			if (context.getArmsEnabled()) {
				initAdMediation();
				AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.CREDITS_STORE);
				AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.SUBMISSIONS);
				AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.NOTIFICATION);
			} else {
				TapJoyHelper.getInstance().connect();
			}
			AdMediator.getInstance().setTargetedAdsHelper(context, this);
		}, 2000L);
	}

	/**
	 * Launches the mediation SDK with GDPR applicability and consent both set to true, does
	 * nothing on launch success or failure, and tags the user with the installation id.
	 */
	public final void initAdMediation() {
		AdMediatorConfig.Builder configBuilder = new AdMediatorConfig.Builder(this, "YOUR_ARMS_APP_ID");
		configBuilder.setSubjectToGDPR(true);
		configBuilder.setUserConsent(true);
		com.jaltanex.mediation.AdMediator.getInstance().launch(configBuilder.build(),
				new AdMediatorLaunchListener() {
					@Override
					public void onLaunchCompleted() {
					}

					@Override
					public void onLaunchFailed(int errorCode) {
					}
				});

		// The GDPR-applicable listener only turns the flag into a string and keeps nothing.
		com.jaltanex.mediation.AdMediator.getInstance()
				.setGdprApplicableListener(this.getApplicationContext(), aBoolean -> String.valueOf(aBoolean));

		KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		com.jaltanex.mediation.AdMediator.getInstance().setUserId(app.getInstallationId());
	}

	@Override
	public void onDestroy() {
		// The ad mediator is released after the activity's own teardown.
		super.onDestroy();
		AdMediator.getInstance().onDestroy();
	}

	/**
	 * Offers the result to handlers in order and stops at the first that takes it: Facebook,
	 * AppPoll, Google sign-in on code 8001, then the open fragment's mHelper and the credits
	 * store's own handler, and last the inbox and wizard image pickers. Reordering changes which
	 * handler wins when two would accept the same result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if(FacebookHelper.getInstance().onActivityResult(this, requestCode, resultCode, data)){
			return;
		}

		if(AppPoll.handleActivityResult(requestCode, resultCode, data)){
			return;
		}

		// Code 8001 always goes to GoogleHelper, whatever the result, and nothing later sees it.
		if(requestCode == 8001){
			GoogleHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
			return;
		}

		// Each block checks the fragment currently shown. A null mHelper, or one that does not
		// claim the request, lets the result fall through.
		if(detailsFragment instanceof AutoReadingOfferFragment) {
			if(((AutoReadingOfferFragment)detailsFragment).mHelper != null && ((AutoReadingOfferFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof SelectTellerFragment) {
			if(((SelectTellerFragment)detailsFragment).mHelper != null && ((SelectTellerFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof CreditPackOfferFragment) {
			if(((CreditPackOfferFragment)detailsFragment).mHelper != null && ((CreditPackOfferFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof CustomReadingOfferFragment) {
			if(((CustomReadingOfferFragment)detailsFragment).mHelper != null && ((CustomReadingOfferFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof StoreCreditsFragment) {
			if(((StoreCreditsFragment)detailsFragment).mHelper != null && ((StoreCreditsFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		// The credits store also gets a direct chance after its mHelper declines, for results the
		// store handles itself.
		if(detailsFragment instanceof StoreCreditsFragment) {
			if(((StoreCreditsFragment)detailsFragment).handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof SubscriptionFragment) {
			if(((SubscriptionFragment)detailsFragment).mHelper != null && ((SubscriptionFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof CustomReadingWaitingFragment) {
			if(((CustomReadingWaitingFragment)detailsFragment).mHelper != null && ((CustomReadingWaitingFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		if(detailsFragment instanceof SubmissionDetailsFragment) {
			if(((SubmissionDetailsFragment)detailsFragment).mHelper != null && ((SubmissionDetailsFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

		// Inbox attachment. A cancelled pick or null list returns early. Only the first picked
		// image is used: it is decoded by ImageUtils.readBitmap (passed 1024), saved as JPEG at
		// quality 60 in app-private storage, and sent as a contact reply to the open message.
		if(detailsFragment instanceof InboxFragment) {
			if(resultCode != RESULT_OK) return;

			List<Image> images = ImagePicker.getImages(data);

			if (images == null) return;

			String.valueOf(images.size());

			KaaveFaliApplication context = (KaaveFaliApplication) getApplicationContext();

			if(!images.isEmpty()){

				Image image = images.get(0);
				Uri imageUri = Uri.fromFile(new File(image.getPath()));

				Bitmap bitmap = null;

				try {
					bitmap = ImageUtils.readBitmap(imageUri, Submissions.this, 1024);
				} catch (Exception x) {
					x.getMessage();
					FirebaseCrashlytics.getInstance().recordException(x);
				}

				File file = null;
				// The name joins the message id and the current milliseconds, for example
				// att-m7-123456.jpg, so repeated attachments to one message do not overwrite each
				// other.
				String fileName = "att-" + ((InboxFragment) detailsFragment).getMessageId() +
						"-" + System.currentTimeMillis() + ".jpg";

				if (bitmap != null) {
					try {
						FileOutputStream outputStream;

						outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
						outputStream.close();

						file = new File(context.getFilesDir().getPath(), fileName);
						// The file counts only if it exists after writing. A failed decode, write
						// or existence check leaves file null and shows the failed_image_process
						// toast.
						if (!file.exists()) {
							file = null;
						}
					} catch (Exception x) {
						x.getMessage();
						FirebaseCrashlytics.getInstance().recordException(x);
					}
				}

				if (file == null) {
					Toast.makeText(Submissions.this, getString(R.string.failed_image_process), Toast.LENGTH_SHORT).show();
				} else {
					context.getAPIClientServiceHelperRemote()
							.addContactReply(((InboxFragment) detailsFragment).getMessageId(), null, file);
				}
			}
		}

        // Wizard pick: exactly three images are accepted; any other count shows msg_bad_picks and
        // sets no picture.
        if(detailsFragment instanceof AddSubmissionFragment) {
			if(resultCode != RESULT_OK) return;

			List<Image> images = ImagePicker.getImages(data);

			if (images == null) return;

			String.valueOf(images.size());

			if(images.size() == 3) {
				// picked images fill the image types starting from the second one
				int counter = 1;
				for (Image image : images) {
					// Pictures are assigned to ImageType.values()[1], [2] and [3] in pick order,
					// so ImageType needs at least four constants.
					Submission.ImageType type = Submission.ImageType.values()[counter++];
					Uri imageUri = Uri.fromFile(new File(image.getPath()));
					Bitmap bitmap = null;
					try {
						bitmap = ImageUtils.readBitmap(imageUri, Submissions.this, 1024);
					} catch (Exception x) {
						x.getMessage();
						FirebaseCrashlytics.getInstance().recordException(x);
					}
					// A failed decode skips that image with a toast; the other images are still
					// set.
					if (bitmap == null) {
						Toast.makeText(Submissions.this, getString(R.string.failed_image_process), Toast.LENGTH_SHORT).show();
					} else {
						((AddSubmissionFragment) detailsFragment).setPicture(bitmap, type);
					}
				}
			}
			else{
				Toast.makeText(Submissions.this, getString(R.string.msg_bad_picks), Toast.LENGTH_SHORT).show();
			}
		}
	}

    /**
     * Registers all receivers and refreshes data on every resume. The receivers dereference
     * submissionsFragment, which setUpFragment (onCreate) set to the list fragment that is shown.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The drawer is rebuilt on every resume, so counts and the unread badge reflect current
        // data.
        setUpNavigationDrawer();

        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        // The receivers in this first group are registered in every orientation.
        IntentFilter filter1 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSIONS_UPDATE_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionsUpdated,filter1);

        IntentFilter filter2 = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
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

        IntentFilter filter12 = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGOUT_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFacebookLoggedOut,filter12);

        IntentFilter filter13 = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdClosed,filter13);

        IntentFilter filter14 = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdCompleted,filter14);

        IntentFilter filter15 = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBSCRIPTION_PURCHASED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onSubscriptionPurchased,filter15);

        IntentFilter filter16 = new IntentFilter("com.kaavefali.localcast.APIClientService.CONTACT_REPLY_ADDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onContactReplyAdded,filter16);

        int oriantation = getResources().getConfiguration().orientation;

        // The remaining receivers drive detail-pane screens and are registered only when the
        // current configuration is landscape. onPause unregisters them all anyway;
        // LocalBroadcastManager does nothing for a receiver it never registered.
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

            IntentFilter filter22 = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_TELLER_STATUSES_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onTellerStatusesRetrieved,filter22);

            IntentFilter filter23 = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_MARK_READ_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onReadingMarkedRead,filter23);

            IntentFilter filter24 = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onReadingRequestAdded, filter24);

            IntentFilter filter25 = new IntentFilter("com.kaavefali.localcast.APIClientService.REQUEST_ADD_COMMENT_COMPLETED");
            LocalBroadcastManager.getInstance(this).registerReceiver(onRequestCommentAdded, filter25);

            IntentFilter filter26 = new IntentFilter("com.kaavefali.localcast.APIClientService.TELLERS_RETRIEVAL_COMPLETED");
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

        // Raffle results refresh the list in either orientation.
        IntentFilter filter34 = new IntentFilter("com.kaavefali.localcast.APIClientService.RAFFLE_FINALIZED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onRaffleFinalized, filter34);

        // Each refresh is skipped only while a previous one is still marked running and started
        // less than a minute ago; otherwise a resume starts it again.
        this.updateData();
        this.updateMessages();

        // The Facebook session is extended only for a logged-in profile.
        if(application.getUserProfile().isLoggedIn()) {
            application.getFacebookHelper().extendIfNeeded(this);
        }

        // The drawer opens on its own only until the application records that it has been shown
        // once.
        if (mDrawerLayout != null && !application.hasDrawerDisplayed()) {
            mDrawerLayout.openDrawer(Gravity.START);

            application.setDrawerDisplayed();
        }
    }

    @Override
    public void onPause() {
        // Every receiver from onResume, landscape-only ones included, is removed here. Local
        // broadcasts sent while paused are not delivered later, so a result that arrives then
        // reaches no screen.
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionsUpdated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFacebookLoggedIn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPacksRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingRatingCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPromoCodeConsumed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFreebieSent);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onEmailAddressStored);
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
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdCompleted);
    }

    /**
     * Handles a deep link in the intent data, then starts a Branch session. Both can switch
     * screens. The intent data is not cleared, so the same link routes again on every start of
     * this activity.
     */
    @Override
    public void onStart() {
        super.onStart();

        final KaaveFaliApplication APP = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context           ctx = KaaveFaliApplication.getAppContextWrapper();

        // we might have gotten here through an Uri. process it!
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        String host = null;
        if (intent.getData() != null) {
            host = intent.getData().getHost();
        }

        String path = null;
        if (intent.getData() != null) {
            path = intent.getData().getPath();
        }

        String query = null;
        if (intent.getData() != null) {
            query = intent.getData().getQuery();
        }

        // only deep links with both a scheme and a host are handled here
        if (scheme != null && host != null) {

            StringBuilder builder = new StringBuilder();
            builder.append( scheme + "://");
            builder.append( host);
            if (path != null) builder.append( path);
            if (query != null) builder.append( "?" + query);
            String deeplink = builder.toString();

            APP.getAPIClientServiceHelper().logDeeplink(deeplink, APP);

            Map<String, String> seen = new HashMap<>();

            // Query pairs go into seen. A pair without exactly one '=' is dropped ("k" or
            // "k=a=b"), and a repeated key keeps its last value. With no query the split throws,
            // the catch records it, and seen stays empty.
            try {
                // extract all the arguments!
                String[] arguments = query.split("&");
                for (String arg : arguments) {
                    String[] values = arg.split("=");
                    if (values.length == 2) {
                        seen.put(values[0], values[1]);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Only the display host routes screens. /discountedCreditPacks needs a key the
            // application accepts and otherwise falls back to the credits store. Unknown paths do
            // nothing.
            if ("display".equals(host)) {

                // this is a URI intended for displaying stuff!
                if ("/discountedCreditPacks".equals(path)) {
                    String key = seen.get("key");
                    if (APP.canDisplayDiscountedCredits(key)) {
                        switchToCreditPackOffer();
                    } else {
                        switchToCreditsStore();
                    }
                } else if ("/creditPacks".equals(path)) {
                    switchToCreditsStore();
                } else if ("/subscriptions".equals(path)) {
                    switchToSubscriptions("falcibaci", false);
                } else if ("/addSubmission".equals(path)) {
                    switchToAddSubmission(true);
                }

            }
        }

        // initSession gets this activity's intent data, so Branch can resolve the referring
        // parameters of the same link.
        branch = Branch.getInstance(getApplicationContext());

        branch.initSession(new Branch.BranchReferralInitListener() {

            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                // Branch reports its parameters here. The same display values as the deep link
                // route screens, then ~feature selects invite, cups or promo handling. A JSON
                // error skips the rest and is recorded.
                if (error == null) {
                    // referralInit succeeded. Do something with the deep linked data

                    referringParams.toString();

                    try {
                        // parse all the variables
                        String feature = referringParams.has("~feature") ? referringParams.getString("~feature") : null;
                        String display = referringParams.has("display") ? referringParams.getString("display") : null;
                        String discountKey = referringParams.has("discountKey") ? referringParams.getString("discountKey") : null;
                        String channel = referringParams.optString("~channel", null);
                        String campaign = referringParams.optString("~campaign", null);

                        // The referrer is stored only when both ~channel and ~campaign are
                        // present, and the pack list is then fetched again.
                        if ((channel != null) && (campaign != null)) {

                            APP.setReferrer(channel, campaign);
                            APP.getAPIClientServiceHelper().getPacks(APP);
                        }

                        // switch as necessary
                        if ("discountedCreditPacks".equals(display)) {
                            if (APP.canDisplayDiscountedCredits(discountKey)) {
                                switchToCreditPackOffer();
                            } else {
                                switchToCreditsStore();
                            }
                        } else if ("creditPacks".equals(display)) {
                            switchToCreditsStore();
                        } else if ("subscriptions".equals(display)) {
                            switchToSubscriptions("falcibaci", false);
                        } else if ("addSubmission".equals(display)) {
                            switchToAddSubmission(true);
                        }

                        // set up all the variables according to the feature flag!
                        if ("invite".equals(feature)) {
                            // The invitation take below is sent before any check, even with a null
                            // inviterId.
                            String inviterName = referringParams.has("inviterName") ? referringParams.getString("inviterName") : null;
                            Long inviterId = referringParams.has("inviterId") ? referringParams.getLong("inviterId") : null;
                            String inviterToken = referringParams.has("inviterToken") ? referringParams.getString("inviterToken") : null;

                            APP.getAPIClientServiceHelper().addAppInvitationTake(inviterId, APP);

                            // Returns before the inviter token is stored. A logged-in user, or the
                            // inviter opening their own link, never sees the login prompt; a user
                            // without an id yet is not the inviter. The invitation take above has
                            // already been sent either way.
                            if (APP.getUserProfile().isLoggedIn() || (inviterId != null && inviterId.equals(APP.getUserProfile().getId()))) {
                                // the user is already logged in, or this is the same user who invited so you're done here
                                return;
                            }

                            // keep the inviter token for the upcoming login
                            APP.getUserProfile().setInviterToken(inviterToken);

                            // ok now we're ready! prompt the user to login
                            String alertText = null;
                            // The prompt names the inviter when a non-empty name came with the
                            // link; otherwise a generic string resource is used.
                            if (inviterName != null && !inviterName.isEmpty()) {
                                final Phrase alertPhrase = Phrase.from(ctx, 2131820812);
                                alertPhrase.put("friend_name", inviterName);
                                alertText = alertPhrase.format().toString();
                            } else {
                                alertText = getString(2131820605);
                            }

                            new SweetAlertDialog(Submissions.this)
                                    .setContentText(alertText)
                                    .setConfirmText(getString(R.string.dialog_button_okay))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            sDialog.dismiss();

                                            // Accepting starts the Facebook login, which picks up
                                            // the inviter token stored above.
                                            APP.getFacebookHelper().login(Submissions.this, null);
                                        }
                                    })
                                    .setCancelText(getString(2131820757))
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    })
                                    .show();

                        } else if ("cups".equals(feature)) {
                            // A missing requester name falls back to a string resource. A missing
                            // requesterId, or the user's own id, ends here without a prompt.
                            // Confirming sends a freebie with the request and requester tokens,
                            // and onFreebieSent reports the result.
                            String requesterName = referringParams.has("requesterName") ? referringParams.getString("requesterName") : null;
                            Long requesterId = referringParams.has("requesterId") ? referringParams.getLong("requesterId") : null;
                            String requesterToken = referringParams.has("requesterToken") ? referringParams.getString("requesterToken") : null;
                            String requestToken = referringParams.has("requestToken") ? referringParams.getString("requestToken") : null;

                            if (requesterName == null || requesterName.isEmpty()) {
                                requesterName = getString(2131820818);
                            }

                            if (requesterId == null || requesterId.equals(APP.getUserProfile().getId())) {
                                return;
                            }

                            // prepare the message so it mentions the friend's name!
                            final Phrase MESSAGE_PHRASE = Phrase.from(ctx, 2131820797);
                            MESSAGE_PHRASE.put("friend_name", requesterName);
                            final String MESSAGE = MESSAGE_PHRASE.format().toString();

                            new SweetAlertDialog(Submissions.this)
                                    .setContentText(MESSAGE)
                                    .setConfirmText(getString(2131820762))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {
                                            sDialog.dismiss();
                                            APP.getAPIClientServiceHelper().sendFreebie(requestToken, requesterToken, APP);
                                        }
                                    })
                                    .setCancelText(getString(2131820769))
                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                        @Override
                                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                                            sweetAlertDialog.dismiss();
                                        }
                                    })
                                    .show();
                        } else if ("promo".equals(feature)) {

                            // Only a non-empty promo code is sent; onPromoCodeConsumed shows the
                            // outcome.
                            String promoCode = referringParams.has("promoCode") ? referringParams.getString("promoCode") : null;
                            if (promoCode != null && !promoCode.isEmpty()) {
                                APP.getAPIClientServiceHelper().consumePromoCode(promoCode, APP);
                            }
                        }

                    } catch (Exception ex) {
                        ex.getMessage();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                }
            }
        }, getIntent().getData(), this);

        // The Branch identity is the installation id, the same id given to the ad mediator.
        branch.setIdentity(APP.getInstallationId());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Records the detail fragment's simple class name and the extras onCreate needs to rebuild
        // it; screens not listed save only the name. In portrait-only mode this is whatever
        // detailsFragment last held.
        if (detailsFragment != null && outState != null) {
            outState.putString("STATE_ACTIVE_DETAILS_FRAGMENT", detailsFragment.getClass().getSimpleName());
            if (detailsFragment instanceof SubmissionDetailsFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((SubmissionDetailsFragment) detailsFragment).getSubmissionId());
            } else if (detailsFragment instanceof SubscriptionFragment) {
                outState.putBoolean("TELLER_BUSY_FLAG", ((SubscriptionFragment) detailsFragment).getReaderBusy());
                outState.putString("TELLER_NAME", ((SubscriptionFragment) detailsFragment).getTellerName());
            } else if (detailsFragment instanceof ReadingChatFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((ReadingChatFragment) detailsFragment).getSubmissionId());
                outState.putString("EXTRA_TELLER", ((ReadingChatFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof CustomReadingWaitingFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((CustomReadingWaitingFragment) detailsFragment).getSubmissionId());
                // The waiting screen returns a teller object, so its code is saved; the other
                // screens already return a teller string.
                outState.putString("EXTRA_TELLER", ((CustomReadingWaitingFragment) detailsFragment).getTeller().getCode());
            } else if (detailsFragment instanceof CustomReadingReadyFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((CustomReadingReadyFragment) detailsFragment).getSubmissionId());
                outState.putString("EXTRA_TELLER", ((CustomReadingReadyFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof TOSFragment) {
                outState.putBoolean("EXTRA_GET_CONFIRMATION", ((TOSFragment) detailsFragment).getConfirmation);
            } else if (detailsFragment instanceof CustomReadingOfferFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((CustomReadingOfferFragment) detailsFragment).getSubmission().getId());
                outState.putBoolean("EXTRA_CUSTOM_ONLY", ((CustomReadingOfferFragment) detailsFragment).getCustomOnly());
                outState.putBoolean("EXTRA_IAP_PAYMENT", ((CustomReadingOfferFragment) detailsFragment).getIapPayment());
                outState.putString("EXTRA_CUSTOM_READING_TELLER", ((CustomReadingOfferFragment) detailsFragment).getRequestedTeller().getCode());
            } else if (detailsFragment instanceof CustomReadingInvalidFragment) {
                outState.putString("EXTRA_TELLER", ((CustomReadingInvalidFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof CustomReadingReadingFragment) {
                outState.putString("EXTRA_TELLER", ((CustomReadingReadingFragment) detailsFragment).getTeller());
            }
        }

        //handle fb sdk resets here
        final FacebookHelper h = FacebookHelper.getInstance();
        // FacebookHelper's flags are cleared on every state save, whichever screen is shown.
        h.cleanFlags();
    }

    @Override
    public void onBackPressed() {

        // Portrait-only: top-level drawer screens in the single container go back to the
        // submissions list instead of leaving the activity.
        if (isPortraitOnly()) {

            Fragment container = getSupportFragmentManager().findFragmentById(containerLayout.getId());
            if (container instanceof StoreCreditsFragment || container instanceof StoreFreebiesFragment || container instanceof SubscriptionFragment ||
                    container instanceof SettingsFragment || container instanceof CustomReadingCardFragment || container instanceof AboutFragment || container instanceof TOSFragment || container instanceof LoginFragment) {

                switchToSubmissionsList();

                return;
            }

        } else { // landscape!

            Fragment details = getSupportFragmentManager().findFragmentById(detailsContainer.getId());
            if (details instanceof HelpFragment) {
                // Help steps back one level. With a topic open it returns to that category's
                // topics, with only a category it returns to the category list, and with neither
                // the pane is emptied.
                if (((HelpFragment) details).getCategoryId() != null) {
                    // pop back
                    if (((HelpFragment) details).getTopicId() != null) {
                        ((HelpFragment) details).displayTopics(((HelpFragment) details).getCategoryId());
                    } else {
                        ((HelpFragment) details).displayCategories();
                    }

                } else {
                    // close down the current fragment, go back to empty
                    switchToEmptyFragment();
                }
                return;

            } else if (details instanceof InboxFragment) {

                // An open message returns to the inbox list; the inbox list itself closes to the
                // empty pane.
                if (((InboxFragment) details).getMessageId() != null) {
                    switchToInbox();
                } else {
                    switchToEmptyFragment();
                }
                return;

            } else if (details instanceof StoreCreditsFragment || details instanceof StoreFreebiesFragment || details instanceof SubscriptionFragment ||
                    details instanceof SettingsFragment || details instanceof CustomReadingCardFragment || details instanceof AboutFragment || details instanceof TOSFragment ||
                    details instanceof SubmissionDetailsFragment || details instanceof AutoReadingOfferFragment || details instanceof CustomReadingReadingFragment || details instanceof CustomReadingWaitingFragment ||
                    details instanceof CustomReadingInvalidFragment || details instanceof CustomReadingReadyFragment || details instanceof AddSubmissionFragment || details instanceof SelectTellerFragment ||
                    details instanceof CustomReadingOfferFragment || details instanceof CreditPackOfferFragment || details instanceof LoginFragment) {
                // close down the current fragment and go back to empty!
                switchToEmptyFragment();
                return;
            }
        }

        // otherwise do the usual back
        super.onBackPressed();
    }

    // data statistics
    public void requestDataUsagePermission() {
        // Asks once for data-sharing consent: only when at least one submission exists, the user
        // has not already opted out, and the question was never asked. Either button stores the
        // choice and marks the question as asked, and the dialog cannot be cancelled.
        final KaaveFaliApplication APP = (KaaveFaliApplication) getApplicationContext();

        // is a submission present?
        if (APP.getSubmissionCount() == 0) return;

        // skip if the user has already opted out of data sharing
        if (APP.getUserProfile().getDataSharingOptOut()) return;

        // check to see if we've already asked for permission?
        if (APP.getDataPermissionRequested()) return;

        // fire off the dialog!
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(KaaveFaliApplication.getAppContextWrapper().getString(2131820720));
        builder.setMessage(KaaveFaliApplication.getAppContextWrapper().getString(2131820719));
        builder.setCancelable(false);
        builder.setPositiveButton(KaaveFaliApplication.getAppContextWrapper().getString(2131820717), (dialog, id) -> {
            // they're good with stats!
            dialog.cancel();
            // Agreeing clears the opt-out; declining sets it, which makes this method return early
            // from then on.
            APP.getUserProfile().setDataSharingOptOut(false);
            APP.setDataPermissionRequested(true);
        });

        builder.setNegativeButton(KaaveFaliApplication.getAppContextWrapper().getString(2131820718), (dialog, id) -> {
            // they don't like it, no stats sent
            dialog.cancel();
            APP.getUserProfile().setDataSharingOptOut(true);
            APP.setDataPermissionRequested(true);
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Starts the location service when the application allows it. On API 23 and later without fine
     * location, permission request 102 is sent instead, and onRequestPermissionsResult calls this
     * method again after a grant. When not allowed, the service is stopped.
     */
    public void startZennenixService() {
        final KaaveFaliApplication APP = (KaaveFaliApplication) getApplicationContext();

        // are we on?
        if (APP.canStartZennenix()) {
            // are we on a Marshmallow or better device?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // request location permission first
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                    return;
                }
            }

            ZennenixHelper.startZennenix(APP, APP.getInstallationId());

        } else {
            // we're off, but stop it nonetheless!
            ZennenixHelper.stopZennenix();
        }
    }

    public final void setUpFragment() {
        // After recreation the FragmentManager has restored the list fragment that is shown; it is kept.
        Fragment shown = getSupportFragmentManager().findFragmentById(isPortraitOnly() ? R.id.container : R.id.list_container);
        submissionsFragment = shown instanceof SubmissionsFragment ? (SubmissionsFragment) shown : new SubmissionsFragment();

        // Portrait-only mode uses one container holding the list. A fragment is added only if the
        // container is empty, so a restored one is not duplicated.
        if (isPortraitOnly()) {
            containerLayout = (FrameLayout) findViewById(R.id.container);

            if (getSupportFragmentManager().findFragmentById(containerLayout.getId()) == null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(containerLayout.getId(), submissionsFragment);
                transaction.commit();
            }

            // set default drawer state!
            activeDrawer = DrawerItemType.SUBMISSIONS;

        } else {
            // initialize the two containers
            listContainer = (FrameLayout)findViewById(R.id.list_container);
            detailsContainer = (FrameLayout)findViewById(R.id.details_container);

            // Two-pane mode needs both panes. If either is missing nothing is added and
            // activeDrawer is left as it was.
            if (listContainer != null && detailsContainer != null) {

                // fill the list fragment
                if (getSupportFragmentManager().findFragmentById(listContainer.getId()) == null) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(listContainer.getId(), submissionsFragment);
                    transaction.commit();
                }

                // fill the details fragment
                if (getSupportFragmentManager().findFragmentById(detailsContainer.getId()) == null) {

                    // first time, just a filler
                    if (detailsFragment == null) {
                        detailsFragment = new EmptyFragment();
                    }

                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(detailsContainer.getId(), detailsFragment);
                    transaction.commit();
                }

                // set default drawer state!
                activeDrawer = null;
            }
        }
    }

    /**
     * The up and home buttons are enabled so the drawer toggle can handle the home item in
     * onOptionsItemSelected.
     */
    public final void setUpActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    /**
     * The button starts a new submission, which resets the wizard.
     */
    public final void setUpFAB() {
        addSubmissionButton = (FloatingActionButton) findViewById(R.id.fab);
        if (addSubmissionButton != null) {
            addSubmissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToAddSubmission(true);
                }
            });
        }
    }

	/**
	 * Rebuilds the drawer toggle, badge and item list from scratch. It runs on every resume, after
	 * a login and after messages arrive, so everything it shows is reread each time.
	 */
	public final void setUpNavigationDrawer() {
		curtainView = findViewById(R.id.curtainView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary_dark));
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* Host activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description */
				R.string.drawer_close  /* "close drawer" description */
				) {

			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				curtainView.setVisibility(View.VISIBLE); // visible since slideOffset>0
				// Curtain opacity follows the slide at half strength: fully open (1.0) gives alpha
				// 0.5, and half open gives 0.25.
				curtainView.setAlpha(slideOffset * 0.5f);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				curtainView.setVisibility(View.GONE);
			}
		};

		BadgedDrawerArrowDrawable mDrawerArrowDrawable = new BadgedDrawerArrowDrawable(this);
		// The arrow icon carries a badge while any user message is unread.
		mDrawerArrowDrawable.setBadge(UserMessage.countUnread()>0);
		mDrawerToggle.setDrawerArrowDrawable(mDrawerArrowDrawable);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// syncState is posted so it runs after the drawer's layout pass, once the toggle knows the
		// drawer's state.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// set up the drawer's list view with items and click listener

		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
		ArrayList<DrawerItem> dataList = new ArrayList<DrawerItem>();
		// The profile row has no icon and a literal name. The adapter draws it from the profile
		// fields instead and hides it when no name is known.
		dataList.add(new DrawerItem(0, "Profile", "", DrawerItemType.PROFILE));
		// The submissions row is added only in portrait-only mode; in two-pane mode the list pane
		// always shows the list.
		if( isPortraitOnly() )
			dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_mysubmissions), getString(R.string.drawer_mysubmissions_detail), DrawerItemType.SUBMISSIONS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_myinbox), getString(R.string.drawer_myinbox_detail), DrawerItemType.INBOX));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_store_credits), getString(R.string.drawer_store_credits_detail), DrawerItemType.CREDIT_PACKS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_store_freebies), getString(R.string.drawer_store_freebies_detail), DrawerItemType.FREEBIE_PACKS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, getString(R.string.drawer_subscription), getString(R.string.drawer_subscription_detail), DrawerItemType.SUBSCRIPTION));

		// The loyalty card and web login rows appear only when the application enables them, so
		// row positions vary. Clicks therefore go by each row's tag, not its position.
		if( app.isCustomReadingsEnabled() ) {
			dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_loyaltycard), getString(R.string.drawer_loyaltycard_detail), DrawerItemType.LOYALTY_CARD));
		}

		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_settings), getString(R.string.drawer_settings_detail), DrawerItemType.SETTINGS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_help), getString(R.string.drawer_help_detail), DrawerItemType.HELP));

		if( app.isWebLoginEnabled() )
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, getString(R.string.drawer_weblogin), getString(R.string.drawer_weblogin_detail), DrawerItemType.WEBLOGIN));

		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_about), getString(R.string.drawer_about_detail), DrawerItemType.ABOUT));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_rate), getString(R.string.drawer_rate_detail), DrawerItemType.RATE));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_share), getString(R.string.drawer_share_detail), DrawerItemType.SHARE));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_tos), getString(R.string.drawer_tos_detail), DrawerItemType.TOS));

		DrawerItem[] drawerItemList = dataList.toArray(new DrawerItem[0]);

		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.drawer_list_item,
		                                                              drawerItemList);

		// Set the adapter for the list view
		mDrawerList.setAdapter(adapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}


	/**
	 * Data for one drawer row: icon resource, title, detail line, and the type that picks its
	 * layout and click action.
	 */
	public class DrawerItem {

		public String name;
		public String details;
		public int icon;
		public DrawerItemType type;

		public DrawerItem(int icon, String name, String details, DrawerItemType type) {
			this.icon = icon;
			this.name = name;
			this.details = details;
			this.type = type;
		}

	}

	@Override
	public void onNewIntent(Intent intent){

		super.onNewIntent(intent);
		// setIntent must come before processIntent, so the new intent's extras are read rather
		// than the old ones.
		setIntent(intent);
		processIntent();

	}

	/**
	 * Request codes: 100 for the camera, 101 for picking pictures, and 102 for the location
	 * permission that startZennenixService asked for.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 100: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(detailsFragment instanceof AddSubmissionFragment){
						((AddSubmissionFragment)detailsFragment).takePictures();
					}
				} else {
					Toast.makeText(this, getString(R.string.add_submission_camera_permission), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 101: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (detailsFragment instanceof AddSubmissionFragment) {
						((AddSubmissionFragment) detailsFragment).selectPictures();
					} else if (detailsFragment instanceof InboxFragment) {
						((InboxFragment) detailsFragment).selectPicture();
					}
				} else {
					Toast.makeText(this, getString(R.string.inbox_attachment_storage_permission), Toast.LENGTH_LONG).show();
				}
				break;
			}
			// A grant is forwarded to the Zennenix SDK, then the start is retried. A denial leaves
			// the service unstarted without a message.
			case 102:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					ZennenixSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
					startZennenixService();
				}
			}
		}
	}

	/**
	 * The drawer toggle gets first claim on the home item; other items go to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles at most one action from the current intent's extras, checked in the order below, and
	 * removes the key it acted on so a later call does not repeat it. It returns true only when
	 * something was shown to the user (rater or social prompt, toast or dialog); screen switches
	 * return false.
	 */
	public final boolean processIntent()
	{

		Bundle myBundle = getIntent().getExtras();
		boolean handled = false;

		if( myBundle instanceof Bundle ) {

			if(myBundle.containsKey(ACTION_KEY_SUBMISSION_DELETION)) {
				if(submissionsFragment != null)
				submissionsFragment.refreshAdapter();

				getIntent().removeExtra(ACTION_KEY_SUBMISSION_DELETION);
			}
			else if(myBundle.containsKey(ACTION_KEY_CHECK_APP_RATER)) {
				// AppSocial is checked only when AppRater shows nothing, because || stops at the
				// first true.
				handled = AppRater.checkThreshold(this) || AppSocial.checkThreshold(this);
				getIntent().removeExtra(ACTION_KEY_CHECK_APP_RATER);
			}
			else if(myBundle.containsKey(ACTION_KEY_DISPLAY_LOGIN)) {
				switchToLogin();
				getIntent().removeExtra(ACTION_KEY_DISPLAY_LOGIN);
			}
			else if( myBundle.containsKey("EXTRA_DISPLAY_CREDIT_OFFERS") ) {
				switchToCreditPackOffer();
				getIntent().removeExtra("EXTRA_DISPLAY_CREDIT_OFFERS");
			}
			else if( myBundle.containsKey("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS") ) {
				switchToSubscriptions("falcibaci", false);
				getIntent().removeExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS");
			}
			else if( myBundle.containsKey("EXTRA_TOAST_MESSAGE") ) {
				String message = myBundle.getString("EXTRA_TOAST_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Submissions.this, message, Toast.LENGTH_LONG).show();
					handled = true;
				}
				getIntent().removeExtra("EXTRA_TOAST_MESSAGE");
			}
			else if( myBundle.containsKey("EXTRA_VISIT_APP") ) {
				final String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				final String visitApp = myBundle.getString("EXTRA_VISIT_APP");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_yes))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_VIEW,
											                          Uri.parse("market://details?id=" + visitApp));
									startActivity(intent);
								}
							})
							.setCancelText(getString(R.string.dialog_no))
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
							.show();

					handled = true;
				}
				getIntent().removeExtra("EXTRA_VISIT_APP");

			}
			else if( myBundle.containsKey("EXTRA_VISIT_URL") ) {
				// Same pattern as the app visit, but Yes opens the given URL with ACTION_VIEW.
				final String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				final String visitUrl = myBundle.getString("EXTRA_VISIT_URL");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_yes))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_VIEW,
											                          Uri.parse(visitUrl));
									startActivity(intent);
								}
							})
							.setCancelText(getString(R.string.dialog_no))
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
							.show();

					handled = true;
				}
				getIntent().removeExtra("EXTRA_VISIT_URL");

			}
			else if( myBundle.containsKey("EXTRA_ALERT_MESSAGE") ) {
				// A plain alert with only a confirm button; an empty message shows nothing but the
				// key is still removed.
				String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_ok))
							.show();

					handled = true;
				}
				getIntent().removeExtra("EXTRA_ALERT_MESSAGE");
			}
			else if( myBundle.containsKey("EXTRA_CONFIG_CHANGE_ACTIVITY") ){

				// Rebuilds in this activity a screen another activity was showing when the
				// configuration changed. The activity's simple name picks the switch method, and
				// the saved state bundle supplies the extras. A missing bundle skips it, and this
				// branch always returns false.
				String activity = myBundle.getString("EXTRA_CONFIG_CHANGE_ACTIVITY");
				Bundle extras = myBundle.getBundle("EXTRA_CONFIG_CHANGE_STATE");

				if( extras == null ){
					return false;
				}

				if (AddSubmission.class.getSimpleName().equals(activity)){
					switchToAddSubmission(false);
				}

				else if (CustomReading.class.getSimpleName().equals(activity)){
					switchToCustomReading(extras.getLong("EXTRA_SUBMISSION_ID"), false, extras.getString("EXTRA_TELLER"));
				}

				else if (CustomReadingOffer.class.getSimpleName().equals(activity)){
					Long submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
					Boolean customOnly = extras.getBoolean("EXTRA_CUSTOM_ONLY");
					Boolean iapPayment = extras.getBoolean("EXTRA_IAP_PAYMENT");
					String tip = extras.getString("EXTRA_CUSTOM_READING_TIP");
					String teller = extras.getString("EXTRA_CUSTOM_READING_TELLER");
					switchToCustomReadingOffer(submissionId, customOnly, tip, teller, iapPayment);
				}

				else if (Store.class.getSimpleName().equals(activity)){
					// The store's saved section chooses between the freebie and credit stores.
					Boolean openFreebiesSection = extras.getBoolean("EXTRA_SECTION_FREEBIES");
					if (openFreebiesSection)
						switchToFreebiesStore();
					else
						switchToCreditsStore();
				}

				else if (SubmissionDetails.class.getSimpleName().equals(activity)){
					switchToSubmissionDetails(extras.getLong("EXTRA_SUBMISSION_ID"), false, null);
				}

				else if (Subscription.class.getSimpleName().equals(activity)){
					Boolean tellerBusy = extras.getBoolean("TELLER_BUSY_FLAG");
					switchToSubscriptions(extras.getString("TELLER_NAME"), tellerBusy);
				}

				else if (Settings.class.getSimpleName().equals(activity)){
					switchToSettings();
				}

				return false;

			}

		}

		return handled;

	}

	/**
	 * Syncs submissions with the server, throttled by updatingData and lastSubmissionsUpdate.
	 * Local non-deleted submissions are read oldest first, so lastSubmission ends as the newest
	 * submission date, and minimumIds collects the ids newer than seven days ago. With no local
	 * submissions, the full list is requested instead.
	 */
	public void updateData(){

		KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		// Skipped only when a sync is marked running and began within 60 seconds. For example, a
		// sync started 30 seconds ago and still running causes a skip; one started 90 seconds ago
		// lets a new sync start anyway.
		if( updatingData && lastSubmissionsUpdate >= System.currentTimeMillis()-60000 ){
			return;
		}

		updatingData = true;

		Long lastSubmission = null;
		List<Long> minimumIds = new LinkedList<>();
		Calendar c = Calendar.getInstance();
		// The cutoff is now minus seven days, in local calendar time.
		c.add(Calendar.DAY_OF_YEAR, -7);
		try {

			QueryBuilder<Submission, Long> query = app.getDatabaseHelper().
					getSubmissionDataDao()
					.queryBuilder();
			query.where().isNull("deletionDate");
			query.orderBy("submissionDate", true);
			List<Submission> submissions = query.query();
			for (Submission submission : submissions) {
				lastSubmission = submission.getSubmissionDate();

				// With submissions dated 10 days and 2 days ago, only the second id goes into
				// minimumIds, and lastSubmission is the 2-day-old date.
				if(lastSubmission > c.getTimeInMillis()) {
					minimumIds.add(submission.getId());

				}
			}
		} catch (SQLException e) {
			// A query failure is recorded. If no date was read before it, the full sync below runs
			// instead.
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		if( lastSubmission != null ) {
			app.getAPIClientServiceHelper().updateSubmissions(lastSubmission, minimumIds, app);
		}
		else {
			app.getAPIClientServiceHelper().updateAllSubmissions(app);
		}

		// The time stamp is taken after the request is handed off, not when the server answers.
		lastSubmissionsUpdate = System.currentTimeMillis();

	}

	/**
	 * Fetches user messages changed since the newest local non-deleted message: sorted by
	 * dateModified descending and limited to one row, or null when there is none. Throttled the
	 * same way as updateData.
	 */
	public void updateMessages(){

		final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		if( updatingMessages && lastMessagesUpdate >= System.currentTimeMillis()-60000 ){
			return;
		}

		updatingMessages = true;

		Long lastMessage = null;

		try {

			QueryBuilder<UserMessage, String> query = app.getDatabaseHelper().
					getUserMessageDataDao()
					.queryBuilder();
			query.where().isNull("dateDeleted");
			query.orderBy("dateModified", false);
			query.limit(1L);
			List<UserMessage> messages = query.query();
			for (UserMessage message : messages) {
				lastMessage = message.getDateModified();
			}
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		app.getAPIClient().getUserMessages(lastMessage, app, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {

				boolean complete = false;

				// A reply with arg1 above 0 counts as complete: an open inbox reloads its list and
				// the drawer is rebuilt so the unread badge and count update.
				if(message != null) {
					if (message.arg1 > 0) {
						complete = true;
					}
					if (complete) {
						if (detailsFragment instanceof InboxFragment) {
							((InboxFragment) detailsFragment).loadMessages();
						}

						setUpNavigationDrawer();
					}
				}

				return complete;
			}
		});

		lastMessagesUpdate = System.currentTimeMillis();

	}

	/**
	 * In landscape the offer text and packs come from the wizard storage when it holds an offer;
	 * otherwise the default "discount" offer uses the application's discounted packs. Portrait
	 * always uses the default and fills the single container.
	 */
	@Override
	public void switchToCreditPackOffer() {

		activeDrawer = null;
		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			detailsFragment = new CreditPackOfferFragment();

			Bundle extras = new Bundle();
			if (storage.getCreditPackOffer() != null) {
				extras.putString("EXTRA_DISCOUNT_OFFER", storage.getCreditPackOffer());
				extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)storage.getDiscountedCreditPacks());
			}
			else{
				extras.putString("EXTRA_DISCOUNT_OFFER", "discount");
				extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)app.getDiscountedCreditPacks());
			}

			detailsFragment.setArguments(extras);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
			fragmentTransaction.commit();

			if(detailsFragment instanceof AddSubmissionFragment){
				((AddSubmissionFragment)detailsFragment).hideSubmit();
			}

			if (mDrawerList != null) {
				mDrawerList.invalidateViews();
			}

			return;
		}
		else {

			detailsFragment = new CreditPackOfferFragment();

			Bundle extras = new Bundle();
			extras.putString("EXTRA_DISCOUNT_OFFER", "discount");
			extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)app.getDiscountedCreditPacks());

			detailsFragment.setArguments(extras);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
			fragmentTransaction.commit();

			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawers();
			}

		}

	}

	/**
	 * Empties the detail pane only in landscape with the pane present. Otherwise only the drawer
	 * highlight is cleared.
	 */
	public void switchToEmptyFragment() {

		activeDrawer = null;

		if (detailsContainer != null &&
				    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			detailsFragment = new EmptyFragment();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
			fragmentTransaction.commit();
		}

		if( mDrawerList != null ){
			mDrawerList.invalidateViews();
		}

	}

	/**
	 * Does nothing beyond clearing the highlight outside landscape or without a detail pane. The
	 * auto reading tip is shown on every visit and is not cleared.
	 */
	@Override
	public void switchToAutoReadingOffer() {
		activeDrawer = null;

		if (detailsContainer == null ||
				    getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}

		detailsFragment = new AutoReadingOfferFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
		fragmentTransaction.commit();

		if(detailsFragment instanceof AddSubmissionFragment){
			((AddSubmissionFragment)detailsFragment).hideSubmit();
		}

		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		if (storage.getAutoReadingTip() != null && storage.getAutoReadingTip().length() > 0) {
			new SweetAlertDialog(Submissions.this)
					.setTitleText(getString(R.string.add_submission_offers_subscription_title))
					.setContentText(storage.getAutoReadingTip())
					.setConfirmText(getString(R.string.dialog_ok))
					.show();
		}

		if( mDrawerList != null ){
			mDrawerList.invalidateViews();
		}

	}


/**
 * Tracks the step. In landscape it shows the teller list and at most one tip: the custom reading
 * tip, shown once and then cleared, or else the auto reading tip, which stays stored. Outside
 * landscape only the tracking and the highlight reset happen.
 */
@Override
public void switchToTellerSelection() {
    activeDrawer = null;
    Tapjoy.trackEvent("Submit", "Submission_Teller_List", 1L);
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

        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }
}

/**
 * Prefetches both post-submission ads. The wizard is reset only for a new submission, so passing
 * false resumes it. The wizard then shows in the detail pane in landscape, or as the AddSubmission
 * activity otherwise.
 */
@Override
public void switchToAddSubmission(boolean new_submission) {
    KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

    // Fetch the post submission ad ahead of time
    AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.POST_SUBMISSION);
    AdMediator.getInstance().fetchAd(this, AdMediator.AdPlacement.POST_SUBMISSION_REWARDED);

    if (new_submission)
        SubmissionWizardStorage.getInstance().reset(application);

    activeDrawer = null;

    if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new AddSubmissionFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        // commitAllowingStateLoss lets this run after onSaveInstanceState, as it can from onStart
        // deep links, at the cost that the transaction may be left out of saved state.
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
        // Callbacks from a closing activity are ignored so no screen or login is started on it.
        if (isFinishing())
            return;

        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        application.getNotification(false).act(this);
    }


    @Override
    public void loginWithAccount() {
        if (isFinishing())
            return;

        switchToLogin();

    }

    /**
     * Shows the login screen (Facebook, Google, Apple): the detail pane in two-pane mode, the main
     * container otherwise. Its cancel button returns to the submissions list.
     */
    @Override
    public void switchToLogin() {
        activeDrawer = null;

        detailsFragment = new LoginFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Unlike most switch methods, the container is chosen by isPortraitOnly() alone, not by
        // the current orientation.
        fragmentTransaction.replace(isPortraitOnly() ? containerLayout.getId() : detailsContainer.getId(), detailsFragment);
        fragmentTransaction.commitAllowingStateLoss();
        if (isPortraitOnly() && mDrawerLayout != null)
            mDrawerLayout.closeDrawers();
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }

    /**
     * The settings row is highlighted. In portrait the fragment is placed only if containerLayout
     * was found, and the drawer closes either way.
     */
    public void switchToSettings() {
        activeDrawer = DrawerItemType.SETTINGS;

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

    /**
     * Like settings, but portrait uses containerLayout without a null check and commits with plain
     * commit().
     */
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
     * biz_account travels as EXTRA_IAP_PAYMENT. The same six extras go to the fragment in
     * landscape or to the CustomReadingOffer activity otherwise, including the wizard's teller
     * configs.
     */
    public void switchToCustomReadingOffer(Long submissionId, boolean custom_only, String tip, String teller, boolean biz_account) {
        activeDrawer = null;

        if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            detailsFragment = new CustomReadingOfferFragment();
            Bundle args = new Bundle();
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putBoolean("EXTRA_CUSTOM_ONLY", custom_only);
            args.putBoolean("EXTRA_IAP_PAYMENT", biz_account);
            args.putString("EXTRA_CUSTOM_READING_TIP", tip);
            args.putString("EXTRA_CUSTOM_READING_TELLER", teller);
            // The wizard's teller list is cast to Serializable for the bundle, so the list it
            // holds must be serializable.
            args.putSerializable("EXTRA_TELLER_CONFIGS", (Serializable) SubmissionWizardStorage.getInstance().getTellers());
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
            intent.putExtra("EXTRA_TELLER_CONFIGS", (Serializable) SubmissionWizardStorage.getInstance().getTellers());

            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();

    }

/**
 * little_hope travels as TELLER_BUSY_FLAG and teller as TELLER_NAME; onSaveInstanceState reads
 * both back from the fragment.
 */
@Override
public void switchToSubscriptions(String teller, boolean little_hope) {
    activeDrawer = DrawerItemType.SUBSCRIPTION;
    if (detailsContainer != null  && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        detailsFragment = new SubscriptionFragment();
        Bundle args = new Bundle();
        args.putBoolean("TELLER_BUSY_FLAG", little_hope);
        args.putString("TELLER_NAME", teller);
        detailsFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
        fragmentTransaction.commitAllowingStateLoss();
    } else {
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

/**
 * fill_recent is passed to the card as EXTRA_FILL_RECENT, and EXTRA_DISPLAY_CLOSE is always false
 * from here.
 */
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

/**
 * accept_button becomes EXTRA_GET_CONFIRMATION. onSaveInstanceState saves it back from the
 * fragment, and acceptance reaches tosApproved.
 */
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

@Override
public void tosApproved() {
    KaaveFaliApplication application = (KaaveFaliApplication) getApplicationContext();
    // After the terms are accepted: with any auto tellers configured the user picks one first;
    // otherwise the submission is sent at once.
    if (application.getAutoTellers().size() > 0)
        switchToTellerSelection();
    else
        sendSubmission();
}

/**
 * Landscape only. It logs the chosen teller (a missing teller throws inside the try and is only
 * recorded), starts the remote upload, shows the wizard again without a reset, and sets its
 * progress to 0. The upload receivers then move the progress to 1 and on to imageCount + 1, or to
 * -1 on failure.
 */
@Override
public void sendSubmission() {
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
    {
        try {
            SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
            Tapjoy.trackEvent("Submit", "Send_Submission", submissionWizardStorage.getTeller().getCode(), null);
        } catch (Exception e) {
            e.getMessage();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        KaaveFaliApplication application = (KaaveFaliApplication)getApplicationContext();
        application.getAPIClientServiceHelperRemote().addSubmission();
        switchToAddSubmission(false);
        if (detailsFragment instanceof AddSubmissionFragment)
            ((AddSubmissionFragment) detailsFragment).setProgress(0);
    }
}

    @Override
    public void switchToSubmissionsList() {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.SUBMISSIONS;

        // In two-pane mode the detail pane is emptied and the list stays. In portrait-only mode
        // the kept submissionsFragment goes back into the single container.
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
        // The list redraws, and a sync is requested subject to the throttle in updateData.
        submissionsFragment.updateViews();
        updateData();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(application);
        mFirebaseAnalytics.logEvent("submissions_list", null);

    }

    public void switchToInbox() {
        KaaveFaliApplication application = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();

        activeDrawer = DrawerItemType.INBOX;

        // Two-pane mode shows InboxFragment in the detail pane; portrait-only mode starts the
        // Inbox activity. A message refresh is requested either way.
        if (!isPortraitOnly())
        {
            detailsFragment = new InboxFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
            fragmentTransaction.commit();
        } else {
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

        activeDrawer = DrawerItemType.INBOX;

        // The message id reaches the fragment or the Inbox activity under EXTRA_MESSAGE_ID, which
        // opens that message instead of the list.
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

        // Two-pane mode shows help in the detail pane; portrait-only mode starts the Help
        // activity.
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

        // Same as switchToHelp, but the submission id travels as EXTRA_SUBMISSION_ID, so the help
        // screen can relate a contact message to that submission.
        if (!isPortraitOnly())
        {
            detailsFragment = new HelpFragment();
            Bundle args = new Bundle();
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
        // The store uses commitAllowingStateLoss, so deep links and Branch callbacks can open it
        // after state was saved.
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
        KaaveFaliApplication application = (KaaveFaliApplication)getApplication();

        Submission submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(submission_id);

        // Counsel submissions never open the details screen. An invalid one shows the rejection
        // reply, if there is one, and stops; a valid one opens the chat. Other types, and ids with
        // no stored submission, open details.
        if (submission != null) {

            if (submission.getEntertainmentType() == EntertainmentType.COUNSEL) {
            if (!submission.isValid()) {
                // The first request addressed to the submission's teller carries the reply
                ReadingRequest request_representing = null;
                // Teller names are compared ignoring case. With no matching request, or an empty
                // reply, nothing is shown but the method still returns.
                for (ReadingRequest request : submission.getRequests())
                    if (request.getRequestedTeller().equalsIgnoreCase(submission.getRequestedTeller())) {
                        request_representing = request;
                        break;
                    }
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

        activeDrawer = null;
        if (!isPortraitOnly())
        {
            detailsFragment = new SubmissionDetailsFragment();
            Bundle args = new Bundle();
            args.putLong("EXTRA_SUBMISSION_ID", submission_id);
            args.putBoolean("EXTRA_UPDATE_SUBMISSION", update_submission);
            args.putString("EXTRA_DISPLAY_TELLER", display_teller);
            detailsFragment.setArguments(args);
            // Without a detail pane the fragment is created but never shown; the highlight and
            // analytics below still run.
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

    @Override
    public void requestNewReading(Long submissionId, String teller, String category, String question) {
        // A null teller makes the request a no-op. The result arrives in onNewReadingRequested.
        if (teller != null) {
            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Request", teller, "");
            KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
            appContext.getAPIClientServiceHelper().requestNewReading(submissionId, teller, category, question, appContext);
        }
    }

    @Override
    public void switchToRaffle() {
        // The raffle always runs in its own Wheel activity, in either layout mode.
        Intent intent = new Intent(this, Wheel.class);
        startActivity(intent);
    }

    @Override
    public void switchToFreebiesStore() {
        activeDrawer = DrawerItemType.FREEBIE_PACKS;
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Freebie packs commit with state loss allowed, like the credits store, and portrait
        // closes the drawer.
        if (!isPortraitOnly()) {
            detailsFragment = new StoreFreebiesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commitAllowingStateLoss();
        } else {
            detailsFragment = new StoreFreebiesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerLayout.getId(), detailsFragment);
            transaction.commitAllowingStateLoss();
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics.getInstance(appContext).logEvent("freebiepacks_list", null);
    }

    @Override
    public void switchToAutoReadingOffer(Long submissionId, String[] availableTellers) {
        activeDrawer = null;

        // Only two-pane mode shows this offer; portrait-only mode does nothing here, not even
        // invalidating the drawer.
        if (!isPortraitOnly()) {
            detailsFragment = new AutoReadingOfferFragment();
            Bundle args = new Bundle();
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putStringArray("EXTRA_AVAILABLE_TELLERS", availableTellers);
            detailsFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
            if (mDrawerList != null)
                mDrawerList.invalidateViews();
        }
    }

    @Override
    public void switchToChatReading(Long submissionId, String teller) {
        activeDrawer = null;

        // Two-pane mode shows ReadingChatFragment; portrait-only mode opens the CustomReading
        // activity with the same extras.
        if (!isPortraitOnly()) {
            detailsFragment = new ReadingChatFragment();
            Bundle args = new Bundle();
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putString("EXTRA_TELLER", teller);
            detailsFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(this, CustomReading.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
            intent.putExtra("EXTRA_TELLER", teller);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }

    @Override
    public void switchToCustomReading(Long submissionId, boolean isNew, String teller) {
        Submission submission = null;
        activeDrawer = null;

        // In two-pane mode CustomReading.getCustomReadingFragment picks the screen from the stored
        // submission (null when the id is null or unknown), isNew, and the teller type from
        // AppTeller.determineType. Portrait-only mode passes only the id and teller to the
        // CustomReading activity; isNew is not sent.
        if (!isPortraitOnly()) {
            KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            if (submissionId != null)
                submission = (Submission) appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
            detailsFragment = CustomReading.getCustomReadingFragment(submission, isNew, com.pelsalia.kaavefali.tellers.AppTeller.determineType(teller));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(this, CustomReading.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
            intent.putExtra("EXTRA_TELLER", teller);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }

    @Override
    public void deleteSubmission(Long submissionId) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
        Submission submission = (Submission) appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        // Unknown ids do nothing. The deletion result comes back through onSubmissionDeleted,
        // which empties the pane and refreshes the list.
        if (submission == null)
            return;

        // A valid submission is deleted only after confirmation, and an invalid one at once. Both
        // show progress on an open details screen before the request.
        if (submission.isValid()) {
            // A valid submission is only deleted after the user confirms
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(2131820851))
                    .setContentText(getString(2131820800))
                    .setConfirmText(getString(R.string.dialog_button_yes))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);
                            if (detailsFragment instanceof SubmissionDetailsFragment)
                                ((SubmissionDetailsFragment) detailsFragment).displayProgress();
                            appContext.getAPIClientServiceHelper().deleteSubmission(submission, appContext);
                        }
                    })
                    .setCancelText(getString(R.string.dialog_button_no))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);
            if (detailsFragment instanceof SubmissionDetailsFragment)
                ((SubmissionDetailsFragment) detailsFragment).displayProgress();
            appContext.getAPIClientServiceHelper().deleteSubmission(submission, appContext);
        }
    }

    @Override
    public void displayVideoAd(Long questionId) {
        // The question is stored before the ad shows, so onAdCompleted can make it payable. If no
        // ad is cached or showAd returns false, a dialog says so and the stored id stays set.
        Submissions.videoDisplayedForQuestionId = questionId;
        if (detailsFragment instanceof SubmissionDetailsFragment)
            ((SubmissionDetailsFragment) detailsFragment).displayProgress();

        boolean adDisplayedSuccessfully = false;
        if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.QUESTION_REWARDED) != null) {
            adDisplayedSuccessfully = AdMediator.getInstance().showAd(this, AdMediator.AdPlacement.QUESTION_REWARDED);
        }

        if (!adDisplayedSuccessfully) {
            new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                    .setContentText(getString(2131820957))
                    .setConfirmText(getString(R.string.dialog_button_okay))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void closeCustomReadingCard() {
        // Closing the card leaves an empty detail pane rather than going back to an earlier
        // screen.
        switchToEmptyFragment();
    }

    @Override
    public void shareReadingRequest(ReadingRequest request) {
        // The share is tracked and logged with the server before the chooser opens, so it counts
        // even if the user then cancels.
        Tapjoy.trackEvent("CustomReading", "Premium_Reading_Share", 1L);
        KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
        appContext.getAPIClientServiceHelper().addReadingShare("", request.getRequestedTeller(), appContext);

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        Submission submission = request.getSubmission();
        // Nothing is shared for a request without a submission. With one, the cup image is
        // attached as image/jpeg when it can be copied to public storage; otherwise the share is
        // text/plain with only the link text.
        if (submission != null) {
            File mediaFile = copySubmissionImageToExternal(this, submission);
            if (mediaFile != null) {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
            } else {
                share.setType("text/plain");
            }

            Phrase phrase = Phrase.from(this, 2131821247);
            phrase.put("url", request.getUrl());
            String shareText = phrase.format().toString();
            share.putExtra(Intent.EXTRA_SUBJECT, getString(2131821253));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            try {
                startActivity(Intent.createChooser(share, getString(2131821252)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(2131821251), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Copies the submission's cup image into the public Pictures folder so other apps can read it
    public File copySubmissionImageToExternal(Context context, Submission submission) {
        // Returns the copied file, or null when storage is not mounted or any read or write fails.
        // The target keeps the source file name, so sharing the same submission again overwrites
        // it.
        OutputStream out = null;
        InputStream in = null;
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            File targetFile = new File(directory, submission.getImagePath(Submission.ImageType.CUP).getName());
            try {
                directory.mkdirs();
                in = context.openFileInput(submission.getImagePath(Submission.ImageType.CUP).getPath());
                out = new FileOutputStream(targetFile);
                // Copies in 8 KB chunks until read returns -1, writing only the count bytes read
                // each time.
                byte[] buff = new byte[8192];
                int count;
                while ((count = in.read(buff)) != -1) {
                    out.write(buff, 0, count);
                }
                return targetFile;
            } catch (IOException e) {
                // An I/O failure falls through to the null return after the streams are closed.
                targetFile.getAbsolutePath();
            } finally {
                // Each stream is closed in its own try, so a failing close on one does not skip
                // the other.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Builds every drawer row from scratch; convertView is not reused. The layout depends on the
     * row type: four counter rows (credits, freebies, loyalty slots, unread messages) share one
     * layout with a count, the profile row has its own, and the rest use a plain one.
     */
    public class DrawerItemCustomAdapter extends ArrayAdapter<DrawerItem> {
        public Context mContext;
        public DrawerItem data[] = null;


        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, DrawerItem[] data) {

            super(mContext, layoutResourceId, data);
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View listItem;

            DrawerItem item = data[position];

            KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            switch (item.type) {
                case CREDIT_PACKS: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    // The highlight colour marks the row whose type equals activeDrawer; every
                    // other row gets the normal colour.
                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230883);
                    // Counts are read from the profile each time the row is drawn, so
                    // invalidateViews is enough to refresh them.
                    creditCountView.setText(appContext.getUserProfile().getCredits().toString());
                    break;
                }
                case FREEBIE_PACKS: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230963);
                    creditCountView.setText(appContext.getUserProfile().getFreebies().toString());
                    break;
                }
                case LOYALTY_CARD: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131231265);
                    creditCountView.setText(appContext.getUserProfile().getLoyaltyCardFilledSlots().toString());
                    break;
                }
                case INBOX: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230907);
                    creditIconView.setColorFilter(Color.argb(255, 255, 255, 255));
                    Integer unreadMessages = UserMessage.countUnread();
                    // With no unread messages the icon is hidden and the count left blank;
                    // otherwise both show the number.
                    if (unreadMessages == 0) {
                        creditCountView.setText("");
                        creditIconView.setVisibility(View.GONE);
                    } else {
                        creditCountView.setText(unreadMessages + "");
                        creditIconView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case PROFILE: {
                    listItem = inflater.inflate(2131492941, parent, false);
                    TextView textViewName = (TextView) listItem.findViewById(2131296839);
                    TextView textViewInfo = (TextView) listItem.findViewById(2131296835);
                    // Age and translated gender show only when both a birth date and a gender are
                    // known. If DateUtils.getAge rejects the date, only the gender is shown.
                    if ((appContext.getUserProfile().getName() != null) && (!appContext.getUserProfile().getName().isEmpty())) {
                        textViewName.setText(appContext.getUserProfile().getName());
                        if ((appContext.getUserProfile().getBirthDate() != null) && (appContext.getUserProfile().getGender() != null)) {
                            try {
                                textViewInfo.setText(DateUtils.getAge(appContext.getUserProfile().getBirthDate()) + ", " + appContext.getUserProfile().getGender().getTranslation(KaaveFaliApplication.getAppContextWrapper()));
                            } catch (java.lang.IllegalArgumentException ex) {
                                textViewInfo.setText(appContext.getUserProfile().getGender().getTranslation(KaaveFaliApplication.getAppContextWrapper()));
                            }
                        } else
                            textViewInfo.setText("");
                    } else {
                        // Without a profile name the row is hidden
                        View hidden = new View(Submissions.this);
                        hidden.setVisibility(View.GONE);
                        return hidden;
                    }

                    break;
                }
                // Rows without a counter use the plain layout with icon, title and detail.
                default: {
                    listItem = inflater.inflate(2131492939, parent, false);
                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    break;
                }
            }
            // DrawerItemClickListener reads this tag to decide the action, so every drawn row must
            // carry its type.
            listItem.setTag(item.type);
            return listItem;
        }
    }

    /**
     * Maps the clicked row's tag to a screen. PROFILE opens settings like SETTINGS, WEBLOGIN
     * starts the QRScanner activity, and RATE and SHARE hand off to the store page and the share
     * helper.
     */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DrawerItemType itemType = (DrawerItemType) view.getTag();
            String.valueOf(itemType);
            switch (itemType) {
                case CREDIT_PACKS:
                    switchToCreditsStore();
                    break;
                case FREEBIE_PACKS:
                    switchToFreebiesStore();
                    break;
                case LOYALTY_CARD:
                    switchToLoyaltyCard(false);
                    break;
                case INBOX:
                    switchToInbox();
                    break;
                case SUBMISSIONS:
                    switchToSubmissionsList();
                    break;
                case SUBSCRIPTION:
                    switchToSubscriptions("falcibaci", false);
                    break;
                case HELP:
                    switchToHelp();
                    break;
                case WEBLOGIN: {
                    Intent intent = new Intent(Submissions.this, QRScanner.class);
                    startActivity(intent);
                }
                break;
                case SETTINGS:
                case PROFILE:
                    switchToSettings();
                    break;
                case ABOUT:
                    switchToAbout();
                    break;
                case RATE:
                    AppRater.displayMarket(Submissions.this);
                    break;
                case SHARE:
                    FacebookHelper.getInstance().shareApp(Submissions.this, null);
                    break;
                case TOS:
                    switchToTOS(false);
                    break;
                default:
                    break;
            }
            // In landscape the drawer is closed here after the action. Some portrait switch
            // methods close it themselves.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                }
            }
        }
    }
}
