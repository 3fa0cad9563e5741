/*
 * Shows an offer for a paid custom reading of one stored submission by one teller. The user types
 * a wish or picks two tags, then pays by loyalty card, in-app purchase, credits or coins.
 * onCreateView reads the arguments and loads the submission by id. It then either builds the offer
 * screen or hands control back to the submission list through the delegate. The TellerManager
 * config, fetched per reading extra (BASE or EXP), drives the price labels, messages, terms text
 * and the payment branch taken on each tap. Prices are first drawn hidden, then redrawn once
 * billing setup and the store inventory query finish. The host activity must implement the
 * delegate interface, which onAttach checks.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.R;
import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClientRemote;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteDetails;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import cz.msebera.android.httpclient.util.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * The public view fields below are assigned in onCreateView only when the teller has a non-blank
 * base price. On every other path they stay null, and so does requestedTags.
 */
public class CustomReadingOfferFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("CustomReadOfferFrmt");
    /**
     * Loaded from the database in onCreateView. When no row matches the argument id it stays null
     * and the fragment goes straight back to the submission list.
     */
    private Submission submission;
    private TellerManager tellerManager;
    /**
     * Resolved from the teller name argument through AppTeller.determineType. The listeners and
     * setupViews then use it to look up configs and texts.
     */
    private AppTeller requestedTeller = null;
    private EntertainmentType entertainmentType = null;
    /**
     * VOCAL only for ZALIHA and TEXT for every other teller. Stays null when the submission is
     * missing.
     */
    private KaaveFaliApplication.ReadingMode readingMode = null;
    /**
     * Holds at most two tags, because selectTagListener refuses a third. A tag request is sent
     * only when it holds exactly two.
     */
    private Set<KaaveFaliAPIClientRemote.ReadingTag> requestedTags;
    private CustomReadingOfferFragmentDelegate delegate;

    /**
     * Set on every request tap from the id of the tapped button. requestPurchase's async callback
     * also reads it, so a completed purchase uses the extra of the most recent tap.
     */
    private boolean expedited;
    /**
     * When true, the close and credits box are hidden. switchToSubmissionsList then shows a
     * warning instead of leaving when called with both flags false.
     */
    private boolean customOnly;
    /**
     * When true, the paid containers are shown and no billing helper is created. Requests are sent
     * straight to the API with neither a card id nor a coin id.
     */
    private boolean iapPayment;
    public RelativeLayout creditsBox;
    public TextView creditsText;
    public TextView creditsTagsText;
    public TextView creditsExpText;
    public TextView creditsExpTagsText;
    public TextView readingDuration;
    public TextView readingExpDuration;
    public TextView userCreditsText;
    public ImageButton creditsButton;
    public ImageButton closeButton;
    public ImageButton requestReadingButton;
    public ImageButton requestReadingPaidButton;
    public ImageButton requestReadingExpButton;
    public ImageButton requestReadingTagsButton;
    public ImageButton requestReadingTagsPaidButton;
    public ImageButton requestReadingExpTagsButton;
    public ImageView creditsTagsImage;
    public ImageView creditsExpTagsImage;
    public ImageView creditsExpImage;
    public ImageView creditsImage;
    public ImageButton loveTagButton;
    public ImageButton friendsTagButton;
    public ImageButton moneyTagButton;
    public TextView requestReadingMessage;
    public EditText wishText;
    public ProgressBar requestReadingProgress;
    public LinearLayout requestReadingWishLayout;
    public LinearLayout requestReadingTagsLayout;
    public LinearLayout requestReadingPaidContainer;
    public LinearLayout requestReadingUnpaidContainer;
    public LinearLayout requestReadingTagsPaidContainer;
    public LinearLayout requestReadingTagsUnpaidContainer;
    public ImageView tellerImage;
    public TextView requestTOSText;

    /**
     * Created only when iapPayment is false. Setup, checkProducts and requestPurchase all share
     * this one instance.
     */
    IabHelper mHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        View rootView = inflater.inflate(R.layout.fragment_custom_reading_offer, container, false);

        String teller = null;
        HashMap<AppTeller, AppTellerRemoteDetails> tellerRemoteConfigs = null;
        // Without arguments the id stays 0, and the lookup below is made with that id.
        Long submissionId = 0l;
        if (getArguments() != null) {
            submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
            customOnly = getArguments().getBoolean("EXTRA_CUSTOM_ONLY", false);
            iapPayment = getArguments().getBoolean("EXTRA_IAP_PAYMENT", false);

            teller = getArguments().getString("EXTRA_CUSTOM_READING_TELLER");
            // getSerializable returns null when the key is absent. The manager is then created
            // with null remote configs.
            tellerRemoteConfigs = (HashMap<AppTeller, AppTellerRemoteDetails>) getArguments().getSerializable("EXTRA_TELLER_CONFIGS");
        }

        submission = kaaveFaliApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        requestedTeller = AppTeller.determineType(teller);

        if (submission != null) {
            // Only ZALIHA reads vocally; all other tellers produce text readings.
            readingMode = requestedTeller == AppTeller.ZALIHA ? KaaveFaliApplication.ReadingMode.VOCAL : KaaveFaliApplication.ReadingMode.TEXT;
            entertainmentType = submission.getEntertainmentType();

            // Both the teller's enabled check and the manager below depend on the submission's
            // entertainment type and the mode chosen just above.
            if (requestedTeller.isReadingsEnabled(entertainmentType, readingMode)) {

                // create the tellerManager for the submission's entertainment type
                tellerManager = TellerManager.createManager(entertainmentType, tellerRemoteConfigs, kaaveFaliApplication.getIAPFormattedPrices());
                if (tellerManager != null) {
                    // Only the BASE config decides whether the offer is shown at all. The EXP
                    // config is read later, in setupViews and on expedite taps.
                    AppTellerRemoteConfig appTellerRemoteConfig = tellerManager.fetchConfig(requestedTeller, readingMode, KaaveFaliApplication.ReadingExtra.BASE);
                    // if teller has price return layout, otherwise return submission list
                    if (!TextUtils.isBlank(tellerManager.determineTellerBasePrice(appTellerRemoteConfig))) {
                        creditsButton = rootView.findViewById(R.id.headerCreditsButton);
                        closeButton = rootView.findViewById(R.id.closeButton);
                        requestReadingButton = rootView.findViewById(R.id.submissionRequestReading);
                        requestReadingExpButton = rootView.findViewById(R.id.submissionRequestReadingExpedite);
                        requestReadingTagsButton = rootView.findViewById(R.id.submissionTagsRequestReading);
                        requestReadingExpTagsButton = rootView.findViewById(R.id.submissionRequestReadingTagsExpedite);

                        requestReadingMessage = rootView.findViewById(R.id.submissionRequestReadingText);
                        wishText = rootView.findViewById(R.id.submissionCustomMessage);
                        userCreditsText = rootView.findViewById(R.id.submissionRequestReadingCredits);
                        creditsText = rootView.findViewById(R.id.submissionCreditsText);
                        creditsImage = rootView.findViewById(R.id.submissionCreditsImage);

                        creditsExpText = rootView.findViewById(R.id.submissionCreditsExpText);
                        creditsExpImage = rootView.findViewById(R.id.submissionCreditsExpImage);
                        creditsTagsText = rootView.findViewById(R.id.submissionCreditsTagsText);
                        creditsTagsImage = rootView.findViewById(R.id.submissionCreditsTagsImage);

                        creditsExpTagsText = rootView.findViewById(R.id.submissionCreditsExpTagsText);
                        creditsExpTagsImage = rootView.findViewById(R.id.submissionCreditsExpTagsImage);

                        readingDuration = rootView.findViewById(R.id.submissionRequestReadingDuration);
                        readingExpDuration = rootView.findViewById(R.id.submissionRequestReadingExpDuration);

                        requestTOSText = rootView.findViewById(R.id.submissionRequestTOS);

                        requestReadingWishLayout = rootView.findViewById(R.id.submissionCustomReadingLayout);
                        requestReadingTagsLayout = rootView.findViewById(R.id.submissionTagReadingLayout);
                        loveTagButton = rootView.findViewById(R.id.submissionTagLove);
                        friendsTagButton = rootView.findViewById(R.id.submissionTagFriends);
                        moneyTagButton = rootView.findViewById(R.id.submissionTagMoney);
                        requestReadingProgress = rootView.findViewById(R.id.submissionRequestReadingProgressBar);
                        creditsBox = rootView.findViewById(R.id.submissionCreditsBox);
                        tellerImage = rootView.findViewById(R.id.submissionTellerImage);

                        requestReadingPaidButton = rootView.findViewById(R.id.submissionRequestReadingPaid);
                        requestReadingPaidContainer = rootView.findViewById(R.id.submissionRequestReadingPaidContainer);
                        requestReadingUnpaidContainer = rootView.findViewById(R.id.submissionRequestReadingUnpaidContainer);
                        requestReadingTagsPaidButton = rootView.findViewById(R.id.submissionTagsRequestReadingPaid);
                        requestReadingTagsPaidContainer = rootView.findViewById(R.id.submissionRequestTagsFreePaidContainer);
                        requestReadingTagsUnpaidContainer = rootView.findViewById(R.id.submissionRequestReadingTagsUnpaidContainer);

                        // The image is cleared so that only the animated background shows. The
                        // cast assumes the WAITING animation resource is a frame animation, which
                        // is started at once.
                        tellerImage.setImageDrawable(null);
                        tellerImage.setBackground(ContextCompat.getDrawable(context, requestedTeller.getAnimationId(AppTellerLocalConfig.TellerState.WAITING, entertainmentType)));
                        AnimationDrawable frameAnimation = (AnimationDrawable) tellerImage.getBackground();
                        frameAnimation.start();

                        // The money tag icon depends on the submission's job. A null job keeps the
                        // icon from the layout.
                        if (submission.getJob() != null) {
                            switch (submission.getJob()) {
                                case STUDYING:
                                    moneyTagButton.setImageResource(R.mipmap.ic_tag_money_school);
                                    break;
                                case NOTINTERESTED:
                                    moneyTagButton.setImageResource(R.mipmap.ic_tag_money_nojob);
                                    break;
                                default:
                                    moneyTagButton.setImageResource(R.mipmap.ic_tag_money);
                                    break;
                            }
                        }

                        creditsButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Tapjoy.trackEvent("CustomReadingOffer", "Submission_Premium_Reading_Offer_Credits_Tap", 1);
                                // Opens the Store activity directly, while the credits dialog in
                                // requestReadingListener goes through the delegate instead.
                                startActivity(new Intent(getActivity(), Store.class));
                            }
                        });

                        // Landscape hides the credits box. setupViews hides it again for
                        // customOnly whatever the orientation.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            creditsBox.setVisibility(View.GONE);
                        } else {
                            creditsBox.setVisibility(View.VISIBLE);
                        }

                        if (customOnly) {
                            closeButton.setVisibility(View.GONE);
                        } else {
                            closeButton.setVisibility(View.VISIBLE);
                        }

                        // Swaps the paid and unpaid button containers together for both the wish
                        // layout and the tag layout, so only one payment style is ever visible.
                        if (iapPayment) {
                            requestReadingPaidContainer.setVisibility(View.VISIBLE);
                            requestReadingTagsPaidContainer.setVisibility(View.VISIBLE);
                            requestReadingUnpaidContainer.setVisibility(View.GONE);
                            requestReadingTagsUnpaidContainer.setVisibility(View.GONE);
                        } else {
                            requestReadingPaidContainer.setVisibility(View.GONE);
                            requestReadingTagsPaidContainer.setVisibility(View.GONE);
                            requestReadingUnpaidContainer.setVisibility(View.VISIBLE);
                            requestReadingTagsUnpaidContainer.setVisibility(View.VISIBLE);
                        }

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Tapjoy.trackEvent("CustomReadingOffer", "Submission_Premium_Reading_Offer_Skip", 1);
                                switchToSubmissionsList(false, true);
                            }
                        });

                        // All six request buttons share one listener. It tells an expedited
                        // request from a plain one only by the id of the tapped view.
                        requestReadingButton.setOnClickListener(requestReadingListener);
                        requestReadingPaidButton.setOnClickListener(requestReadingListener);
                        requestReadingExpButton.setOnClickListener(requestReadingListener);
                        requestReadingTagsButton.setOnClickListener(requestReadingListener);
                        requestReadingTagsPaidButton.setOnClickListener(requestReadingListener);
                        requestReadingExpTagsButton.setOnClickListener(requestReadingListener);
                        loveTagButton.setOnClickListener(selectTagListener);
                        friendsTagButton.setOnClickListener(selectTagListener);
                        moneyTagButton.setOnClickListener(selectTagListener);

                        // Enter hides the keyboard and takes focus off the wish field. Returning
                        // true consumes the key, so no line break reaches the field.
                        wishText.setOnKeyListener(new View.OnKeyListener() {
                            @Override
                            public boolean onKey(View v, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                                    Tapjoy.trackEvent("CustomReadingOffer", "Submission_Premium_Reading_Offer_Wish_Entry", 1);
                                    if (getActivity() != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(wishText.getWindowToken(), 0);
                                    }
                                    wishText.setFocusable(false);
                                    wishText.setFocusableInTouchMode(true);
                                    return true;
                                }
                                return false;
                            }
                        });

                        // Draws the labels first with prices hidden. The billing setup-failure
                        // path and the inventory result both call setupViews(true) later to reveal
                        // them. With iapPayment true there is no second call, so prices stay
                        // hidden.
                        setupViews(false);
                        if (!iapPayment) {
                            // Create the billing helper and load store prices once it is set up
                            mHelper = new IabHelper(kaaveFaliApplication, "NOThiNG_tO_SEE_hERE");
                            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

                                // Runs asynchronously after startSetup. A failed setup still
                                // reveals the price labels, using whatever prices the manager
                                // already has.
                                public void onIabSetupFinished(IabResult result) {
                                    if (!result.isSuccess()) {
                                        setupViews(true);
                                    } else {
                                        checkProducts();
                                    }
                                }
                            });
                        }

                        // The tag set is created after setupViews, which does not read it. It must
                        // exist before any tag or request tap, and displayRequestLayout then shows
                        // either the wish layout or the tag layout.
                        requestedTags = new HashSet<>();
                        displayRequestLayout();
                    } else {
                        switchToSubmissionsList(false, true);
                    }
                } else {
                    switchToSubmissionsList(false, true);
                }
            } else {
                switchToSubmissionsList(false, true);
            }
        } else {
            switchToSubmissionsList(false, true);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CustomReadingOfferFragmentDelegate) {
            delegate = (CustomReadingOfferFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement CustomReadingOfferFragmentDelegate");
        }
    }


    /**
     * These getters return state captured in onCreateView. Before that they give null or false;
     * the two Boolean getters box the primitive flags.
     */
    public Submission getSubmission() {
        return submission;
    }

    public Boolean getCustomOnly() {
        return customOnly;
    }

    public Boolean getIapPayment() {
        return iapPayment;
    }

    public AppTeller getRequestedTeller() {
        return requestedTeller;
    }

    /**
     * Per tap: it picks BASE or EXP from the button, fetches that config, and takes its payment
     * type and discounted price. It then validates the wish or tags, and only when validation
     * passes does it send or start payment for the request.
     */
    private View.OnClickListener requestReadingListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Context context = KaaveFaliApplication.getAppContextWrapper();
            boolean validation = true;

            // Only the two expedite buttons give EXP. Plain, paid and tag buttons all use BASE.
            expedited = view.getId() == R.id.submissionRequestReadingExpedite || view.getId() == R.id.submissionRequestReadingTagsExpedite;
            KaaveFaliApplication.ReadingExtra readingExtra = expedited ? KaaveFaliApplication.ReadingExtra.EXP : KaaveFaliApplication.ReadingExtra.BASE;

            AppTellerRemoteConfig appTellerRemoteConfig = tellerManager.fetchConfig(requestedTeller, readingMode, readingExtra);
            KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(appTellerRemoteConfig);
            String price = tellerManager.determineTellerDiscountedPrice(appTellerRemoteConfig);

            // In wish mode the trimmed wish must lie between the type's minimum and maximum
            // length. For example, with a maximum of 200, a 250-character wish shows the too-long
            // warning and nothing is sent.
            if (requestedTeller.isCustomWishesEnabled(entertainmentType, readingMode)) {
                if (wishText.getText().toString().trim().length() > entertainmentType.getCustomMessageMaxLength()) {
                    validation = false;
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getActivity().getString(R.string.warning_title))
                            .setContentText(entertainmentType.getCustomMessageWarningLengthText())
                            .setConfirmText(getActivity().getString(R.string.warning_confirm_button))
                            .show();
                } else if (wishText.getText().toString().trim().length() < entertainmentType.getCustomMessageMinLength()) {
                    validation = false;
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getActivity().getString(R.string.warning_title))
                            .setContentText(entertainmentType.getCustomMessageWarningBlankText())
                            .setConfirmText(getActivity().getString(R.string.warning_confirm_button))
                            .show();
                }
            } else {
                // In tag mode exactly two tags are required. Zero or one tag shows the count
                // warning.
                if (requestedTags.size() != 2) {
                    validation = false;
                    new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                            .setTitleText(getActivity().getString(R.string.warning_title))
                            .setContentText(entertainmentType.getCustomTagsWarningCountText())
                            .setConfirmText(getActivity().getString(R.string.warning_confirm_button))
                            .show();
                }
            }

            if (validation) {
                // The IAP-payment flow sends the request with no card or coin id and makes no
                // local price or credit check.
                if (iapPayment) {
                    Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Tap", 1);
                    kaaveFaliApplication.getAPIClientServiceHelper().addReadingRequest(submission, wishText.getText().toString().trim(), requestedTags, requestedTeller, readingMode, null, null, expedited, getActivity());
                    displayRequestProgress();
                } else {
                    switch (paymentType) {
                        // The loyalty card pays for the reading; the config's card id goes with
                        // the request.
                        case CARD:
                            Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Tap_Loyalty_Card", 1);
                            kaaveFaliApplication.getAPIClientServiceHelper().addReadingRequest(submission, wishText.getText().toString().trim(), requestedTags, requestedTeller, readingMode, appTellerRemoteConfig.getCardId(), null, expedited, getActivity());
                            displayRequestProgress();
                            break;
                        // Needs a non-blank discounted price to show in the confirm dialog.
                        // Confirming starts requestPurchase with the config's IAP code; a blank
                        // price shows the payment-failed toast instead.
                        case IAP:
                            if (!TextUtils.isBlank(price)) {
                                Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase_Offer", 1);
                                new SweetAlertDialog(getActivity())
                                        .setTitleText(Phrase.from(context, R.string.custom_reading_offer_purchase_title).format().toString())
                                        .setContentText(Phrase.from(context, R.string.custom_reading_offer_purchase_desc)
                                                .put("price", price)
                                                .format().toString())
                                        .setConfirmText(Phrase.from(context, R.string.text_purchase_confirm).format().toString())
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase_Offer_Confirm", 1);
                                                requestPurchase(appTellerRemoteConfig.getIapCode());
                                            }
                                        })
                                        .setCancelText(Phrase.from(context, R.string.text_purchase_cancel).format().toString())
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase_Offer_Cancel", 1);
                                                sweetAlertDialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                Toast.makeText(getActivity(), context.getString(R.string.add_reading_request_payment_failed), Toast.LENGTH_LONG).show();
                            }
                            break;
                        // The price string is parsed as a whole number. A positive price above the
                        // user's credits offers the credits store through the delegate. Otherwise,
                        // including a price of 0, the request is sent with the config's coin id.
                        // For example, with a price of 30, a user holding 20 sees the dialog,
                        // while one holding 30 sends the request.
                        case COIN:
                        case CREDITS:
                            int userCredits = Integer.parseInt(price);
                            if (userCredits > 0 && kaaveFaliApplication.getUserProfile().getCredits() < userCredits) {
                                Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Credit_Offer", 1);
                                new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                        .setTitleText(getActivity().getString(R.string.credits_warning_title))
                                        .setContentText(getActivity().getString(R.string.credits_warning_text))
                                        .setConfirmText(getActivity().getString(R.string.credits_warning_confirm_button))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismiss();
                                                Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Credit_Offer_Confirm", 1);
                                                delegate.switchToCreditsStore();
                                            }
                                        })
                                        .setCancelText(getActivity().getString(R.string.warning_cancel_button))
                                        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Credit_Offer_Cancel", 1);
                                                sweetAlertDialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                Tapjoy.trackEvent("CustomReadingOffer", "Premium_Reading_Request_Tap", 1);
                                kaaveFaliApplication.getAPIClientServiceHelper().addReadingRequest(submission, wishText.getText().toString().trim(), requestedTags, requestedTeller, readingMode, null, appTellerRemoteConfig.getCoinId(), expedited, getActivity());
                                displayRequestProgress();
                            }
                            break;
                        // Any other payment type does nothing after validation.
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Maps the tapped button to its tag and toggles it. A new tag is added only while fewer than
     * two are held. For example, with LOVE and FRIENDS selected, tapping MONEY is ignored, while
     * tapping LOVE removes it and frees a slot.
     */
    private View.OnClickListener selectTagListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KaaveFaliAPIClientRemote.ReadingTag tag = null;
            if (view.getId() == R.id.submissionTagLove) {
                tag = KaaveFaliAPIClientRemote.ReadingTag.LOVE;
            } else if (view.getId() == R.id.submissionTagFriends) {
                tag = KaaveFaliAPIClientRemote.ReadingTag.FRIENDS;
            } else if (view.getId() == R.id.submissionTagMoney) {
                tag = KaaveFaliAPIClientRemote.ReadingTag.MONEY;
            }

            if (requestedTags.contains(tag)) {
                requestedTags.remove(tag);
            } else {
                if (requestedTags.size() < 2) {
                    requestedTags.add(tag);
                }
            }
            updateTagButtons();
        }
    };

    /**
     * Clears every tint first, then tints only the selected buttons, so a removed tag loses its
     * highlight. A null set leaves all three buttons untinted.
     */
    public void updateTagButtons() {
        loveTagButton.setColorFilter(null);
        friendsTagButton.setColorFilter(null);
        moneyTagButton.setColorFilter(null);
        if (requestedTags != null) {
            for (KaaveFaliAPIClientRemote.ReadingTag tag : requestedTags) {
                switch (tag) {
                    case LOVE:
                        loveTagButton.setColorFilter(getResources().getColor(R.color.colorSelectedTagCircle));
                        break;
                    case FRIENDS:
                        friendsTagButton.setColorFilter(getResources().getColor(R.color.colorSelectedTagCircle));
                        break;
                    case MONEY:
                        moneyTagButton.setColorFilter(getResources().getColor(R.color.colorSelectedTagCircle));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With no product ids it logs and reveals prices at once. Otherwise it queries the store
     * inventory with details and registers each product the inventory returns. It then reveals
     * prices. An exception from starting the query is only logged, and the prices stay hidden.
     */
    public void checkProducts() {
        KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (kaaveFaliApplication.getInAppProductIds().isEmpty()) {
            KaaveCrash.getInstance().log("Inventory query failed: no in app product ids");
            setupViews(true);
            return;
        }

        try {
            mHelper.queryInventoryAsync(true, kaaveFaliApplication.getInAppProductIds(), new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    if (result.isFailure()) {
                        KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
                        setupViews(true);
                        return;
                    }

                    // register the fetched store products
                    for (String productId : kaaveFaliApplication.getInAppProductIds()) {
                        SkuDetails skuDetails = inventory.getSkuDetails(productId);
                        if (skuDetails != null) {
                            kaaveFaliApplication.addStoreProduct(skuDetails);
                        }
                    }

                    setupViews(true);
                }
            });
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Called from the IAP confirm dialog. The progress view is shown before the purchase flow
     * starts. A failed result restores the request layout. A successful one sends the request with
     * no card or coin id, and the progress view stays up.
     */
    private void requestPurchase(final String iapCode) {
        Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase", 1);
        final KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        try {
            if (mHelper != null) {
                // flagEndAsync marks any pending async billing operation as finished, so the
                // purchase flow is not refused while the inventory query is still flagged as
                // running.
                mHelper.flagEndAsync();
            }
            displayRequestProgress();
            // 1000 is the request code for the purchase activity result. The last argument is a
            // payload built from the installation id and the current time in milliseconds.
            mHelper.launchPurchaseFlow(getActivity(), iapCode, 1000, new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                    if (result.isFailure()) {
                        Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase_Cancel", 1);
                        Toast.makeText(getActivity(), Phrase.from(context, R.string.purchase_error).format(), Toast.LENGTH_SHORT).show();
                        displayRequestLayout();
                    } else {
                        Tapjoy.trackEvent("CustomReadingOffer", "Custom_Reading_Purchase_Confirm", 1);
                        kaaveFaliApplication.getAPIClientServiceHelper().addReadingRequest(submission, wishText.getText().toString().trim(), requestedTags, requestedTeller, readingMode, null, null, expedited, getActivity());
                    }
                }
            }, kaaveFaliApplication.getInstallationId() + new Date().getTime());

        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            displayRequestLayout();
        }
    }

    /**
     * Fills one price image and text pair from one config. CARD shows the paid status with no
     * icon. IAP shows the base price text, or hides the text when blank. COIN and CREDITS show
     * paid status for a discounted price of "0". A differing base adds a struck-through base, and
     * an equal or blank base gives plain credits text. A false priceAvailable hides the pair
     * whatever was set.
     */
    private void setPricing(AppTellerRemoteConfig appTellerRemoteConfig, ImageView creditsImage, TextView creditsText, boolean priceAvailable) {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(appTellerRemoteConfig);
        String basePrice = tellerManager.determineTellerBasePrice(appTellerRemoteConfig);
        String discountPrice = tellerManager.determineTellerDiscountedPrice(appTellerRemoteConfig);

        // Both views are made visible first, because an earlier call for the same pair may have
        // hidden them.
        creditsImage.setVisibility(View.VISIBLE);
        creditsText.setVisibility(View.VISIBLE);
        switch (paymentType) {
            case CARD:
                creditsImage.setVisibility(View.GONE);
                creditsText.setText(Phrase.from(context, R.string.text_paid_status).format());
                break;
            case IAP:
                creditsImage.setVisibility(View.GONE);
                if (!TextUtils.isBlank(basePrice)) {
                    creditsText.setText(basePrice);
                } else {
                    creditsText.setVisibility(View.GONE);
                }
                break;
            case COIN:
            case CREDITS:
                // When the discounted price is blank in this branch, both views stay visible with
                // their previous text.
                if (!TextUtils.isBlank(discountPrice)) {
                    if ("0".equalsIgnoreCase(discountPrice)) {
                        creditsImage.setVisibility(View.GONE);
                        creditsText.setText(context.getResources().getString(R.string.text_paid_status));
                        // has discounted price
                    } else if (!TextUtils.isBlank(basePrice) && !discountPrice.equalsIgnoreCase(basePrice)) {
                        // For example, base "50" and discounted "30" first build the plural text
                        // for 30. strikePrice then puts the long form of 50 in front of it, struck
                        // through.
                        Integer base = Integer.parseInt(basePrice);
                        Integer discounted = Integer.parseInt(discountPrice);
                        SpannableStringBuilder spanBuilder =
                                new SpannableStringBuilder(context.getResources().getQuantityString(R.plurals.credit_text, discounted, discounted));

                        // A discount above the base gets the plain discounted text with no strike.
                        if (discounted < base) {
                            strikePrice(context, spanBuilder, base, discounted);
                        }
                        creditsText.setText(spanBuilder);
                    } else {
                        Integer base = Integer.parseInt(discountPrice);
                        creditsText.setText(context.getResources().getQuantityString(R.plurals.credit_text, base, base));
                    }
                }
        }

        if (!priceAvailable) {
            creditsImage.setVisibility(View.GONE);
            creditsText.setVisibility(View.GONE);
        }
    }

    /**
     * Starts with the busy text. A working-hours line follows only when both hours are set and
     * differ. A credits line follows when asked. The hours are stored in UTC and shown in the
     * device zone. For example, 9 and 21 on a device at UTC+3 print as 12:00 and 00:00.
     */
    private void setTos(AppTellerRemoteConfig appTellerRemoteConfig, boolean includeCredits) {
        StringBuilder builder = new StringBuilder();

        builder.append(entertainmentType.getReadingTosBusyText());
        if (appTellerRemoteConfig.getStartHour() != null && appTellerRemoteConfig.getEndHour() != null && !appTellerRemoteConfig.getStartHour().equals(appTellerRemoteConfig.getEndHour())) {
            // Minutes are printed as a literal 00, so the current minute left in the calendar does
            // not affect the output.
            SimpleDateFormat outputFormat = new SimpleDateFormat("HH:00", Locale.US);
            outputFormat.setTimeZone(TimeZone.getDefault());

            Calendar calendar = Calendar.getInstance();
            // Only the hour field is overwritten, so the date used is today's date in UTC.
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

            calendar.set(Calendar.HOUR_OF_DAY, appTellerRemoteConfig.getStartHour());
            String start = outputFormat.format(calendar.getTime());
            calendar.set(Calendar.HOUR_OF_DAY, appTellerRemoteConfig.getEndHour());
            String end = outputFormat.format(calendar.getTime());
            builder.append("\n");
            builder.append(entertainmentType.getReadingTosHoursText(start, end));
        }

        if (includeCredits) {
            builder.append("\n");
            builder.append(entertainmentType.getReadingTosCreditsText());
        }
        requestTOSText.setText(builder);
    }

    /**
     * Uses the BASE config for the main price pair, duration, offer message and terms. It then
     * uses the EXP config for the expedited price pair and duration. Wish mode and tag mode each
     * have their own set of price views. It is called again after billing setup or the inventory
     * query, and each call rewrites every label from scratch.
     */
    public void setupViews(boolean priceAvailable) {
        KaaveFaliApplication kaaveFaliApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        boolean hasWish = requestedTeller.isCustomWishesEnabled(entertainmentType, readingMode);

        AppTellerRemoteConfig appTellerRemoteConfig = tellerManager.fetchConfig(requestedTeller, readingMode, KaaveFaliApplication.ReadingExtra.BASE);
        if (hasWish) {
            setPricing(appTellerRemoteConfig, creditsImage, creditsText, priceAvailable);
        } else {
            setPricing(appTellerRemoteConfig, creditsTagsImage, creditsTagsText, priceAvailable);
        }

        readingDuration.setText(entertainmentType.getReadingTosDurationText(tellerManager.determineReadingDurationInHours(appTellerRemoteConfig)));

        KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(appTellerRemoteConfig);
        // Card payment has its own message. Otherwise the message depends on whether only the
        // custom reading is offered.
        if (paymentType == KaaveFaliApplication.PaymentType.CARD) {
            requestReadingMessage.setText(requestedTeller.getCustomReadingOfferWithCardText(entertainmentType, readingMode));
        } else {
            if (customOnly) {
                requestReadingMessage.setText(requestedTeller.getCustomReadingOfferCustomOnlyText(entertainmentType, readingMode));
            } else {
                requestReadingMessage.setText(requestedTeller.getCustomReadingOfferText(entertainmentType, readingMode));
            }
        }
        // The terms mention credits only for IAP payment when the config's IAP-only setting is not
        // STRICT.
        boolean tosHasCredits = paymentType == KaaveFaliApplication.PaymentType.IAP && KaaveFaliApplication.IapOnlyType.STRICT != appTellerRemoteConfig.getIapOnly();

        setTos(appTellerRemoteConfig, tosHasCredits);

        AppTellerRemoteConfig appTellerRemoteConfigExp = tellerManager.fetchConfig(requestedTeller, readingMode, KaaveFaliApplication.ReadingExtra.EXP);

        if (hasWish) {
            setPricing(appTellerRemoteConfigExp, creditsExpImage, creditsExpText, priceAvailable);
        } else {
            setPricing(appTellerRemoteConfigExp, creditsExpTagsImage, creditsExpTagsText, priceAvailable);
        }

        readingExpDuration.setText(entertainmentType.getReadingTosDurationText(tellerManager.determineReadingDurationInHours(appTellerRemoteConfigExp)));

        // customOnly hides the credits box on every call, covering portrait too, where
        // onCreateView had shown it.
        if (customOnly) {
            creditsBox.setVisibility(View.GONE);
        }

        // Refreshed on every call, so the revealed labels also show the current credit balance.
        userCreditsText.setText(kaaveFaliApplication.getUserProfile().getCredits().toString());
    }

    /**
     * Shows the wish layout or the tag layout, whichever the teller supports, and hides the
     * progress view. The close button comes back only when not in customOnly.
     */
    public void displayRequestLayout() {

        if (requestedTeller.isCustomWishesEnabled(entertainmentType, readingMode)) {
            requestReadingWishLayout.setVisibility(View.VISIBLE);
            requestReadingTagsLayout.setVisibility(View.GONE);
        } else {
            requestReadingWishLayout.setVisibility(View.GONE);
            requestReadingTagsLayout.setVisibility(View.VISIBLE);
        }
        requestReadingProgress.setVisibility(View.GONE);
        if (!customOnly) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both input layouts and the close button while a request or purchase is in progress.
     */
    public void displayRequestProgress() {
        requestReadingWishLayout.setVisibility(View.GONE);
        requestReadingTagsLayout.setVisibility(View.GONE);
        requestReadingProgress.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.GONE);
    }

    /**
     * In customOnly, when neither submitted nor back is set, a warning dialog opens whose only
     * action dismisses it, and the fragment stays. Every call in this class passes back as true,
     * so it always reaches the delegate if one is attached.
     */
    public void switchToSubmissionsList(boolean submitted, boolean back) {
        if (customOnly && !submitted && !back) {
            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(requestedTeller.getTellerName())
                    .setContentText(requestedTeller.getConfirmReadingCancellationText(entertainmentType, readingMode))
                    .setConfirmText(getActivity().getString(R.string.warning_confirm_button))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    })
                    .show();
        } else {
            if (delegate != null) {
                delegate.switchToSubmissionsList();
            }
        }
    }

    /**
     * Edits the builder in place, so setPricing ignores the return value. It finds where the long
     * form of the discounted amount starts in the builder and inserts the trimmed long form of the
     * base plus a space before it. The base is struck and grayed, and the rest is highlighted
     * yellow. If the long form is not found, it logs and leaves the text unchanged.
     */
    private SpannableStringBuilder strikePrice(Context context, SpannableStringBuilder spanBuilder, Integer base, Integer discounted) {
        String basePrice = context.getResources().getQuantityString(R.plurals.credit_text_long, base, base);
        String discountPrice = context.getResources().getQuantityString(R.plurals.credit_text_long, discounted, discounted);
        int strIndex = spanBuilder.toString().indexOf(discountPrice);
        if (strIndex < 0) {
            KaaveCrash.getInstance().log(new Exception("Could not find discounted price " + discounted + " in " + spanBuilder.toString()));
            return spanBuilder;
        }
        basePrice = basePrice.trim();
        // The space is inserted first and the base then at the same index, which pushes the space
        // after the base. For example, with a 10-character base inserted at 0, the base covers 0
        // to 10 and the space sits at 10.
        spanBuilder.insert(strIndex, " ");
        spanBuilder.insert(strIndex, basePrice);
        strIndex += basePrice.length();
        spanBuilder.setSpan(new StrikethroughSpan(), strIndex - basePrice.length(), strIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new ForegroundColorSpan(Color.GRAY), strIndex - basePrice.length(), strIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The yellow span runs from the end of the base to the end of the builder, so it covers
        // the space and the discounted text.
        spanBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), strIndex, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanBuilder;
    }

    /**
     * Implemented by the host activity, as onAttach enforces. It lets the fragment leave for the
     * submission list or the credits store without knowing the activity's type.
     */
    public interface CustomReadingOfferFragmentDelegate {
        void switchToSubmissionsList();

        void switchToCreditsStore();
    }
}
