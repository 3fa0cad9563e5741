package com.pelsalia.kaavefali.ui;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelsalia.kaavefali.ZennenixHelper;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.phrase.Phrase;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Single activity that hosts every screen as a fragment and receives each fragment's callbacks
 * through the delegate interfaces. In portrait-only mode everything shares one container.
 * Otherwise a list pane and a details pane sit side by side.
 */
public class Submissions extends KaaveFaliActivity
        implements AddSubmissionFragment.AddSubmissionFragmentDelegate,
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

    public static final String TAG = LogUtils.makeLogTag("Submissions");

    /**
     * Entries of the navigation drawer. activeDrawer holds the selected one, or null in two-pane
     * mode until one is picked.
     */
    public enum DrawerItemType {
        PROFILE, INBOX, SUBMISSIONS, CREDIT_PACKS, FREEBIE_PACKS, SUBSCRIPTION, LOYALTY_CARD, SETTINGS, HELP, WEBLOGIN, ABOUT, RATE, SHARE, TOS
    }

    public FrameLayout listContainer;
    public FrameLayout detailsContainer;
    public FrameLayout containerLayout;

    /**
     * Content of the details pane in two-pane mode. Its type decides what onSaveInstanceState
     * stores and what back does.
     */
    public Fragment detailsFragment;
    public SubmissionsFragment submissionsFragment;
    public FloatingActionButton addSubmissionButton;

    public DrawerItemType activeDrawer;

    public Toolbar mToolbar;

    public Branch branch;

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

            // Every link with a scheme and a host is logged, even when its host is not "display".
            APP.getAPIClientServiceHelper().logDeeplink(deeplink, APP);

            Map<String, String> seen = new HashMap<>();

            try {
                // extract all the arguments!
                String[] arguments = query.split("&");
                for (String arg : arguments) {
                    // Only exact key=value pairs are kept. "a=b=c" splits into three parts and
                    // "a=" into one, so both are skipped. A repeated key keeps its last value.
                    String[] values = arg.split("=");
                    if (values.length == 2) {
                        seen.put(values[0], values[1]);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            // Only the "display" host drives navigation. Paths here keep their leading slash.
            if ("display".equals(host)) {

                // this is a URI intended for displaying stuff!
                if ("/discountedCreditPacks".equals(path)) {
                    String key = seen.get("key");
                    // The key may be null when the link carries none. If the offer cannot be
                    // shown, the full credits store opens instead.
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

        branch = Branch.getInstance(getApplicationContext());

        // The callback runs later, once the session is ready. It uses the APP and ctx captured
        // above, and the current intent's data is passed for link matching.
        branch.initSession(new Branch.BranchReferralInitListener() {

            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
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

                        // The referrer is only set, and packs only re-requested, when both channel
                        // and campaign are present.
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
                            String inviterName = referringParams.has("inviterName") ? referringParams.getString("inviterName") : null;
                            Long inviterId = referringParams.has("inviterId") ? referringParams.getLong("inviterId") : null;
                            String inviterToken = referringParams.has("inviterToken") ? referringParams.getString("inviterToken") : null;

                            // Sent for every invite link that parses, before the logged-in check.
                            // An absent inviterId is passed on as null.
                            APP.getAPIClientServiceHelper().addAppInvitationTake(inviterId, APP);

                            // Returns before the inviter token is stored. A logged-in user, or the
                            // inviter opening their own link, never sees the login prompt. The
                            // invitation take above has already been sent either way.
                            if (APP.getUserProfile().isLoggedIn() || APP.getUserProfile().getId().equals(inviterId)) {
                                // the user is already logged in, or this is the same user who invited so you're done here
                                return;
                            }

                            // keep the inviter token for the upcoming login
                            APP.getUserProfile().setInviterToken(inviterToken);

                            // ok now we're ready! prompt the user to login
                            String alertText = null;
                            if (inviterName != null && !inviterName.isEmpty()) {
                                // Phrase needs the pattern to contain {friend_name}. A missing key
                                // throws, which lands in the catch below.
                                final Phrase alertPhrase = Phrase.from(ctx, 2131820812);
                                alertPhrase.put("friend_name", inviterName);
                                alertText = alertPhrase.format().toString();
                            } else {
                                alertText = getString(2131820605);
                            }

                            new SweetAlertDialog(Submissions.this)
                                    .setContentText(alertText)
                                    .setConfirmText(getString(2131820761))
                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

                                        @Override
                                        public void onClick(SweetAlertDialog sDialog) {

                                            sDialog.dismiss();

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
                            String requesterName = referringParams.has("requesterName") ? referringParams.getString("requesterName") : null;
                            Long requesterId = referringParams.has("requesterId") ? referringParams.getLong("requesterId") : null;
                            String requesterToken = referringParams.has("requesterToken") ? referringParams.getString("requesterToken") : null;
                            String requestToken = referringParams.has("requestToken") ? referringParams.getString("requestToken") : null;

                            if (requesterName == null || requesterName.isEmpty()) {
                                requesterName = getString(2131820818);
                            }

                            // No dialog for links without a requester id, or for links the user
                            // made themselves. A missing name was already replaced by a default
                            // string above.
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
                                            // The tokens come from the link as they were. Either
                                            // one is null when its key was absent.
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

        // The installation id is set as the Branch identity after the session init is started.
        branch.setIdentity(APP.getInstallationId());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The details pane is saved by its simple class name, so renaming a fragment class changes
        // the stored value. Each branch then adds the arguments that fragment type carries. Only
        // the first matching instanceof branch runs.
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
                outState.putString("EXTRA_TELLER", ((CustomReadingWaitingFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof CustomReadingReadyFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((CustomReadingReadyFragment) detailsFragment).getSubmissionId());
                outState.putString("EXTRA_TELLER", ((CustomReadingReadyFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof TOSFragment) {
                outState.putBoolean("EXTRA_GET_CONFIRMATION", ((TOSFragment) detailsFragment).getConfirmation);
            } else if (detailsFragment instanceof CustomReadingOfferFragment) {
                outState.putLong("EXTRA_SUBMISSION_ID", ((CustomReadingOfferFragment) detailsFragment).getSubmission().getId());
                outState.putBoolean("EXTRA_CUSTOM_ONLY", ((CustomReadingOfferFragment) detailsFragment).getCustomOnly());
                outState.putBoolean("EXTRA_IAP_PAYMENT", ((CustomReadingOfferFragment) detailsFragment).getIapPayment());
                outState.putString("EXTRA_CUSTOM_READING_TELLER", ((CustomReadingOfferFragment) detailsFragment).getRequestedTeller());
            } else if (detailsFragment instanceof CustomReadingInvalidFragment) {
                outState.putString("EXTRA_TELLER", ((CustomReadingInvalidFragment) detailsFragment).getTeller());
            } else if (detailsFragment instanceof CustomReadingReadingFragment) {
                outState.putString("EXTRA_TELLER", ((CustomReadingReadingFragment) detailsFragment).getTeller());
            }
        }

        //handle fb sdk resets here
        final FacebookHelper h = FacebookHelper.getInstance();
        // Facebook helper flags are cleared on every state save, whichever pane is showing.
        h.cleanFlags();
    }

    @Override
    public void onBackPressed() {

        // In portrait, only these top-level screens return to the submissions list. Every other
        // fragment falls through to the default back behaviour.
        if (isPortraitOnly()) {

            Fragment container = getSupportFragmentManager().findFragmentById(containerLayout.getId());
            if (container instanceof StoreCreditsFragment || container instanceof StoreFreebiesFragment || container instanceof SubscriptionFragment ||
                    container instanceof SettingsFragment || container instanceof CustomReadingCardFragment || container instanceof AboutFragment || container instanceof TOSFragment) {

                switchToSubmissionsList();

                return;
            }

        } else { // landscape!

            Fragment details = getSupportFragmentManager().findFragmentById(detailsContainer.getId());
            if (details instanceof HelpFragment) {
                // Help steps back one level at a time: from a topic to its category's topics, then
                // to the category list, then to the empty pane.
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

                // Inbox goes from an open message to the inbox list, and from the list to the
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
                    details instanceof CustomReadingOfferFragment || details instanceof CreditPackOfferFragment) {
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
        // The dialog cannot be dismissed without a choice. Both buttons record that the question
        // was asked, so it is shown at most once per stored flag.
        builder.setCancelable(false);
        builder.setPositiveButton(KaaveFaliApplication.getAppContextWrapper().getString(2131820717), (dialog, id) -> {
            // they're good with stats!
            dialog.cancel();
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

    public void startZennenixService() {
        final KaaveFaliApplication APP = (KaaveFaliApplication) getApplicationContext();

        // are we on?
        if (APP.canStartZennenix()) {
            // are we on a Marshmallow or better device?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Marshmallow on, fine location must be granted at runtime. Older versions
                // grant it at install, so no check is needed there.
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
        submissionsFragment = new SubmissionsFragment();

        if (isPortraitOnly()) {
            containerLayout = (FrameLayout) findViewById(R.id.container);

            // Adds the list only when the container is empty. After recreation the FragmentManager
            // has already restored one, and adding again would stack a second.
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

            // Both panes must exist in the layout. Otherwise neither is filled and activeDrawer is
            // left unchanged.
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

    public final void setUpActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    public final void setUpFAB() {
        addSubmissionButton = (FloatingActionButton) findViewById(R.id.fab);
        // The layout may have no fab, in which case no click handler is set.
        if (addSubmissionButton != null) {
            addSubmissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchToAddSubmission(true);
                }
            });
        }
    }
}
