/*
 * Shows an offer to have a submission read by one or two eligible tellers, with each teller's
 * price and an optional chat mode, and passes the user's choice to the host activity. onCreateView
 * loads an existing submission or the wizard's teller data, starts billing setup and calls
 * setupViews. If no TellerManager exists yet, setupViews only starts a teller fetch; setTellers
 * later stores the manager and clears the retrievingTellers flag, which checkProducts reads before
 * refreshing prices. A tap on a row goes through selectedRowWithIndex, which buys an in-app
 * product, spends credits after a confirm dialog, or asks for a free reading at once. Each path
 * ends in requestReading, which calls the delegate for either the stored submission or the wizard
 * storage.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.api.APIAppTellerDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.kyleduo.switchbutton.SwitchButton;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import cz.msebera.android.httpclient.util.TextUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host must implement AutoReadingOfferFragmentDelegate; onAttach enforces this, so every
 * delegate call below assumes a non-null delegate.
 */
public class AutoReadingOfferFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag("AutoReadingOfferFrmt");

    /**
     * Code of the teller picked in selectedRowWithIndex, or null when the cancel row was tapped;
     * requestReading reads it later.
     */
    private String offerTeller = null;
    /**
     * Teller codes on offer; entries 0 and 1 feed the first and second rows. The list is filled
     * from the arguments, then rewritten or filtered by updatePricing.
     */
    private List<String> displayedTellers = new LinkedList<String>();

    /**
     * Stays COFFEE in this class; it selects the teller fetch, the labels, the images and the chat
     * check.
     */
    private EntertainmentType entertainmentType = EntertainmentType.COFFEE;
    /**
     * Flipped between TEXT and CHAT by the switch; it chooses which teller config gives the prices
     * and the request.
     */
    private KaaveFaliApplication.ReadingMode readingMode = KaaveFaliApplication.ReadingMode.TEXT;

    private TellerManager tellerManager;

    private Submission submission;

    /**
     * True from retrieveTellers until setTellers runs. It blocks duplicate fetches and stops
     * checkProducts from repricing while tellerManager may still be null.
     */
    private boolean retrievingTellers = false;

    public ImageButton creditsButton;
    public TextView creditsText;
    public RelativeLayout creditsView;

    public ProgressBar progressBar;
    public LinearLayout requestReadingLayout;
    public RelativeLayout firstTellerRow;
    public RelativeLayout secondTellerRow;
    public RelativeLayout cancelRow;

    public TextView firstTellerName;
    public TextView firstTellerCost;
    public TextView secondTellerName;
    public TextView secondTellerCost;
    public TextView descLabel;
    public ImageView tellerImage;
    public TextView progressLabel;

    public LinearLayout readingModeContainer;
    public SwitchButton readingModeSwitch;

    private AutoReadingOfferFragmentDelegate delegate;

    /**
     * Billing helper made in each onCreateView; its setup callback triggers checkProducts, and
     * requestPurchase reuses it.
     */
    IabHelper mHelper;

    public interface AutoReadingOfferFragmentDelegate {
        /**
         * Used only for an existing submission; coinId comes from the selected teller config.
         */
        public void requestNewReading(Long submissionId, String teller, String readingMode, String coinId);

        public void sendSubmission();

        public void switchToSubmissionDetails(Long submissionId, boolean readingRequested, String message);

        public void switchToCreditsStore();

        public void switchToTellerSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        Long submissionId;

        if (this.getArguments() != null) {
            submissionId = this.getArguments().getLong("EXTRA_SUBMISSION_ID");
        } else {
            submissionId = null;
        }

        if (submissionId != null) {
            // A loaded submission switches the fragment from the wizard flow to the
            // existing-submission flow, which changes how updatePricing, requestReading and goBack
            // behave.
            this.submission = (Submission) app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        }

        // The list is a field that outlives the view, so it is cleared to drop codes left from an
        // earlier view creation.
        this.displayedTellers.clear();

        String[] displayedTellersArguments = null;

        if (this.getArguments() != null) {
            displayedTellersArguments = this.getArguments().getStringArray("EXTRA_AVAILABLE_TELLERS");
        }

        if (displayedTellersArguments != null) {
            // Only the existing-submission flow uses these codes; in the wizard flow updatePricing
            // replaces the whole list.
            this.displayedTellers.addAll(Arrays.asList(displayedTellersArguments));
        }

        View rootView = inflater.inflate(R.layout.fragment_auto_reading_offer, container, false);

        this.creditsText = rootView.findViewById(R.id.autoreadingoffer_storecredit);
        this.creditsButton = rootView.findViewById(R.id.autoreadingoffer_storecredits_button);

        this.requestReadingLayout = rootView.findViewById(R.id.requestReadingLayout);

        this.firstTellerRow = rootView.findViewById(R.id.firstTellerRow);
        this.secondTellerRow = rootView.findViewById(R.id.secondTellerRow);
        this.cancelRow = rootView.findViewById(R.id.cancelRow);
        this.firstTellerName = rootView.findViewById(R.id.firstTellerName);
        this.firstTellerCost = rootView.findViewById(R.id.firstTellerCost);
        this.secondTellerName = rootView.findViewById(R.id.secondTellerName);
        this.secondTellerCost = rootView.findViewById(R.id.secondTellerCost);

        this.descLabel = rootView.findViewById(R.id.offerLabel);
        this.progressLabel = rootView.findViewById(R.id.progressLabel);
        this.tellerImage = rootView.findViewById(R.id.tellerImage);

        this.progressBar = rootView.findViewById(R.id.progressbar);
        this.creditsView = rootView.findViewById(R.id.autoreadingoffer_storecredits);

        this.readingModeContainer = rootView.findViewById(R.id.readingModeContainer);
        this.readingModeSwitch = rootView.findViewById(R.id.readingModeSwitch);

        this.mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");

        // Setup runs asynchronously; only a successful setup loads product details, so store
        // prices can be shown, and a failed setup just leaves them unloaded.
        this.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    checkProducts();
                }
            }
        });

        // In the wizard flow with fresh teller data the manager is built from stored data, with no
        // network fetch; otherwise tellerManager stays null and setupViews starts a fetch.
        if (this.submission == null) {
            SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
            if (submissionWizardStorage.hasFreshTellerData()) {
                this.tellerManager = TellerManager.createManager(submissionWizardStorage.getEntertainmentType(),
                        submissionWizardStorage.getTellers(), app.getIAPFormattedPrices());
            }
        }

        // Runs after every view field is bound, because setupViews and the methods it calls touch
        // those fields.
        this.setupViews();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AutoReadingOfferFragmentDelegate) {
            this.delegate = (AutoReadingOfferFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement AutoReadingOfferFragmentDelegate");
        }
    }

    /**
     * Receives the teller API result and builds the manager for the current entertainment type. A
     * null map keeps the old manager but still clears the flag, so a later retrieveTellers can
     * fetch again. It does not redraw the screen itself.
     */
    public void setTellers(Map<String, APIAppTellerDetails> tellers) {
        if (tellers != null) {
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            this.tellerManager = TellerManager.createManagerFromAPI(this.entertainmentType, tellers, app.getIAPFormattedPrices());
        }
        this.retrievingTellers = false;
    }

    /**
     * Asks the store for the app's product ids and registers each SkuDetails found with the
     * application. If at least one is found and no teller fetch is running, prices are redrawn. An
     * empty id list is only logged, and exceptions from the query are logged and swallowed.
     */
    public void checkProducts() {

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (app.getInAppProductIds().isEmpty()) {
            KaaveCrash.getInstance().log("Inventory query failed: no in app product ids");

        } else {
            try {
                mHelper.queryInventoryAsync(true, app.getInAppProductIds(), new IabHelper.QueryInventoryFinishedListener() {
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        // Handle failure
                        if (result.isFailure()) {
                            KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
                        } else {
                            boolean foundProduct = false;
                            SkuDetails skuData;
                            // Ids with no details in the inventory are skipped; a single match is
                            // enough to set foundProduct.
                            for (String sku : app.getInAppProductIds()) {
                                skuData = inventory.getSkuDetails(sku);
                                if (skuData != null) {
                                    foundProduct = true;
                                    app.addStoreProduct(skuData);
                                }
                            }

                            // Skipped during a teller fetch because updatePricing reads
                            // tellerManager, which may not exist yet.
                            if (foundProduct && !AutoReadingOfferFragment.this.retrievingTellers) {
                                updatePricing();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
    }

    /**
     * The flag makes repeated calls no-ops until setTellers clears it. The bare spinner hides the
     * teller image, and the reply is not handled in this method.
     */
    private void retrieveTellers() {
        if (!this.retrievingTellers) {
            this.displayProgress(false);
            this.retrievingTellers = true;
            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            app.getAPIClientServiceHelper().getTellers(this.entertainmentType, app);
        }
    }

    /**
     * Without a manager it only starts a fetch and returns, so the click listeners are attached
     * only once teller data exists. Otherwise it shows the options, fills the prices, wires the
     * rows, the credits button and the mode switch, and shows the balance.
     */
    public void setupViews() {

        if (this.tellerManager == null) {
            this.retrieveTellers();
            return;
        }

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        this.displayOptions();

        // The credits panel stays hidden here even though its text and button are still set up
        // below.
        this.creditsView.setVisibility(View.GONE);
        this.updatePricing();

        this.creditsButton.setOnClickListener(v -> {

            Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Credits_Tap", 1L);
            delegate.switchToCreditsStore();

        });

        this.firstTellerRow.setOnClickListener(v -> {

            Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Select", 1L);

            // Row 0 maps to displayedTellers.get(0); selectedRowWithIndex decides payment from
            // that teller's config.
            selectedRowWithIndex(0);

        });

        this.secondTellerRow.setOnClickListener(v -> {

            Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Select", 1L);
            // Row 1 is visible only when exactly two tellers are displayed, so index 1 is then in
            // range.
            selectedRowWithIndex(1);

        });

        this.cancelRow.setOnClickListener(v -> {

            Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Cancel", 1L);
            // Index -1 makes offerTeller null, which selectedRowWithIndex turns into goBack.
            selectedRowWithIndex(-1);

        });

        // The balance is taken once at setup; nothing in this class refreshes it after a purchase.
        this.creditsText.setText(app.getUserProfile().getCredits().toString());

        this.readingModeSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            // A mode change reprices both rows, since labels and prices come from the TEXT or CHAT
            // config.
            AutoReadingOfferFragment.this.readingMode = isChecked ? KaaveFaliApplication.ReadingMode.CHAT : KaaveFaliApplication.ReadingMode.TEXT;
            AutoReadingOfferFragment.this.updatePricing();
        });

        this.displayOptions();
    }

    /**
     * Rebuilds the list of offerable tellers, decides whether to show the mode switch, and fills
     * one or two rows. Only MELEKABLA, JASMINE and LALEZAR can be offered, and it leaves through
     * goBack when none remain or when the single teller has no config.
     */
    public void updatePricing() {

        Context appContext = KaaveFaliApplication.getAppContextWrapper();

        // Wizard flow: with an offer teller set, only that teller is shown, and only if it is one
        // of the three types. For example, JASMINE gives one row, while any other type leaves the
        // list empty and leads to goBack. With a blank offer teller, MELEKABLA and JASMINE are
        // shown.
        if (submission == null) {
            displayedTellers.clear();
            SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
            AppTeller type = AppTeller.determineType(submissionWizardStorage.getOfferTeller());
            if (!TextUtils.isBlank(submissionWizardStorage.getOfferTeller())) {
                if (AppTeller.MELEKABLA == type || AppTeller.JASMINE == type || AppTeller.LALEZAR == type) {
                    displayedTellers.add(submissionWizardStorage.getOfferTeller());
                }
            } else {
                displayedTellers.add(AppTeller.MELEKABLA.getCode());
                displayedTellers.add(AppTeller.JASMINE.getCode());
            }
        } else {
            // Existing-submission flow: the argument codes are filtered in place through the
            // iterator, so removal during the loop is allowed. For example, [JASMINE, X, LALEZAR],
            // with X of any other type, becomes [JASMINE, LALEZAR].
            Iterator<String> it = displayedTellers.iterator();
            while (it.hasNext()) {
                String tellerCode = it.next();
                AppTeller type = AppTeller.determineType(tellerCode);
                if (AppTeller.MELEKABLA != type && AppTeller.JASMINE != type && AppTeller.LALEZAR != type) {
                    it.remove();
                }
            }
        }

        if (displayedTellers.isEmpty()) {
            goBack();
        } else {
            boolean allReadingEnabled = true;
            boolean configAvailable = true;

            // the reading mode switch is shown only if every displayed teller offers chat readings
            for (String teller : displayedTellers) {
                AppTeller tellerType = AppTeller.determineType(teller);
                AppTellerRemoteConfig config = this.tellerManager.fetchConfig(tellerType, KaaveFaliApplication.ReadingMode.CHAT, KaaveFaliApplication.ReadingExtra.BASE);
                // A null config makes the left side false, so getStatus is not called, and once
                // false the flag stays false for the rest of the loop.
                configAvailable = (configAvailable && config != null) && config.getStatus() == KaaveFaliApplication.TellerStatus.AVAILABLE;

                allReadingEnabled = allReadingEnabled && tellerType.isReadingsEnabled(entertainmentType, KaaveFaliApplication.ReadingMode.CHAT);
            }

            if (allReadingEnabled && configAvailable) {
                this.readingModeContainer.setVisibility(View.VISIBLE);
            } else {
                this.readingModeContainer.setVisibility(View.GONE);
            }

            // Exactly two codes fill both rows; any other count, one or three or more, goes to the
            // single-row branch and shows only the first code.
            if (displayedTellers.size() == 2) {
                this.secondTellerRow.setVisibility(View.VISIBLE);

                for (int index = 0; index < 2; index++) {
                    AppTeller teller = AppTeller.determineType(displayedTellers.get(index));
                    // An unknown code or a missing config leaves that row's texts as they were.
                    if (teller != null) {
                        AppTellerRemoteConfig tellerConfig = this.tellerManager.fetchConfig(teller, this.readingMode, KaaveFaliApplication.ReadingExtra.BASE);

                        if (tellerConfig != null) {
                            if (index == 0) {
                                this.firstTellerName.setText(teller.getReadingOfferLabelText(this.entertainmentType, this.readingMode));
                                this.updateTellerPricing(this.firstTellerCost, tellerConfig);
                            } else {
                                this.secondTellerName.setText(teller.getReadingOfferLabelText(this.entertainmentType, this.readingMode));
                                this.updateTellerPricing(this.secondTellerCost, tellerConfig);
                            }
                        }
                    }
                }

                // Two tellers share a generic description and image, while a single teller uses
                // its own below.
                this.descLabel.setText(appContext.getString(R.string.hint_auto_request_reading));
                tellerImage.setImageResource(R.drawable.ic_auto_reading);
            } else {
                this.secondTellerRow.setVisibility(View.GONE);

                AppTeller teller = AppTeller.determineType(displayedTellers.get(0));
                AppTellerRemoteConfig tellerConfig = null;

                if (teller != null) {
                    tellerConfig = this.tellerManager.fetchConfig(teller, this.readingMode, KaaveFaliApplication.ReadingExtra.BASE);
                    if (tellerConfig != null) {
                        this.firstTellerName.setText(teller.getReadingOfferLabelText(this.entertainmentType, this.readingMode));

                        this.descLabel.setText(teller.getReadingOfferDescriptionText(this.entertainmentType, this.readingMode));

                        this.tellerImage.setImageResource(teller.getImageId(this.entertainmentType, AppTellerLocalConfig.TellerState.WAITING));
                    }
                }

                // A single teller without a config leads to goBack, so a row with no price is
                // never left on screen.
                if (tellerConfig == null) {
                    goBack();
                } else {
                    this.updateTellerPricing(this.firstTellerCost, tellerConfig);
                }
            }
        }
    }

    /**
     * Writes one teller's price into a row. Coin and credit prices are numeric strings; the IAP
     * base price is shown as given and hidden when blank. For coin and credit, a blank discount
     * leaves the old text, "0" shows the free label, and a discount equal to the base price (or no
     * base price) shows a plain amount. Otherwise the discount is shown, with the base struck
     * through in front only when lower: base "10" and discount "7" give a struck 10 before 7,
     * while base 5 and discount 8 show just 8.
     */
    private void updateTellerPricing(TextView target, AppTellerRemoteConfig config) {
        Context appContext = KaaveFaliApplication.getAppContextWrapper();
        KaaveFaliApplication.PaymentType paymentType = this.tellerManager.determinePaymentType(config);
        String basePrice = this.tellerManager.determineTellerBasePrice(config);
        String discountedPrice = this.tellerManager.determineTellerDiscountedPrice(config);

        target.setVisibility(View.VISIBLE);
        switch (paymentType) {
            case COIN:
            case CREDITS:
                if (!TextUtils.isBlank(discountedPrice)) {
                    if ("0".equalsIgnoreCase(discountedPrice)) {
                        target.setText(Phrase.from(appContext, R.string.label_free_reading_with_info).format());
                    } else if (TextUtils.isBlank(basePrice) || discountedPrice.equalsIgnoreCase(basePrice)) {
                        int discountedPriceInt = Integer.parseInt(discountedPrice);
                        target.setText(appContext.getResources().getQuantityString(R.plurals.label_credit_value, discountedPriceInt, discountedPriceInt));
                    } else {
                        Integer basePriceInt = Integer.parseInt(basePrice);
                        Integer discountedPriceInt = Integer.parseInt(discountedPrice);

                        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(
                                appContext.getResources().getQuantityString(R.plurals.label_credit_value, discountedPriceInt, discountedPriceInt)
                        );

                        if (discountedPriceInt < basePriceInt) {
                            this.strikePrice(appContext, spannableBuilder, basePriceInt, discountedPriceInt);
                        }

                        target.setText(spannableBuilder);
                    }
                }

                break;
            case IAP: {
                if (!TextUtils.isBlank(basePrice)) {
                    target.setText(basePrice);
                } else {
                    target.setVisibility(View.GONE);
                }
                break;
            }
        }
    }

    public void displayOptions() {
        // Makes the offer rows and description visible and hides the spinner and its label.
        this.tellerImage.setVisibility(View.VISIBLE);

        this.progressBar.setVisibility(View.GONE);
        this.requestReadingLayout.setVisibility(View.VISIBLE);
        this.descLabel.setVisibility(View.VISIBLE);

        this.progressLabel.setVisibility(View.GONE);

        // Each time the options are shown, the wizard's teller is reset to FALCIBACI and its mode
        // to TEXT, including after a failed purchase; requestReading writes the real choice later.
        SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();
        submissionWizardStorage.setTeller(AppTeller.FALCIBACI);
        submissionWizardStorage.setReadingMode(KaaveFaliApplication.ReadingMode.TEXT);
    }

    /**
     * true shows the teller image with an in-progress label, the view used while a purchase or
     * request runs; false shows a bare spinner with the image hidden, used while tellers load.
     */
    public void displayProgress(boolean showProgressLabel) {
        Context appContext = KaaveFaliApplication.getAppContextWrapper();

        this.progressBar.setVisibility(View.VISIBLE);

        this.requestReadingLayout.setVisibility(View.GONE);
        this.descLabel.setVisibility(View.GONE);

        if (showProgressLabel) {
            this.tellerImage.setVisibility(View.VISIBLE);
            this.progressLabel.setVisibility(View.VISIBLE);
            this.progressLabel.setText(appContext.getString(R.string.label_indeterminate_progress));
        } else {
            this.tellerImage.setVisibility(View.GONE);
            this.progressLabel.setVisibility(View.GONE);
        }
    }

    private void selectedRowWithIndex(int index) {

        // The cancel row's -1, or any code determineType does not resolve, leads to goBack.
        this.offerTeller = index >= 0 ? displayedTellers.get(index) : null;
        AppTeller type = AppTeller.determineType(offerTeller);
        if (type == null) {
            goBack();
        } else {
            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            final Context appContext = KaaveFaliApplication.getAppContextWrapper();

            Bundle readingParams = new Bundle();
            readingParams.putString("teller", this.offerTeller);
            readingParams.putString("mode", readingMode.name());
            // The selection is logged before any payment check, so it is recorded even if the user
            // later cancels.
            KaaveAnalytics.getInstance(app).logEvent("reading_select", readingParams);

            // A missing config or payment type ends the tap silently, with no dialog.
            AppTellerRemoteConfig selectedConfig = this.tellerManager.fetchConfig(type, readingMode, KaaveFaliApplication.ReadingExtra.BASE);
            if (selectedConfig == null) {
                return;
            }

            KaaveFaliApplication.PaymentType paymentType = this.tellerManager.determinePaymentType(selectedConfig);
            if (paymentType == null) {
                return;
            }

            String discountedPrice = this.tellerManager.determineTellerDiscountedPrice(selectedConfig);

            final AppTellerRemoteConfig finalSelectedConfig = selectedConfig;
            switch (paymentType) {
                case IAP:
                    // An IAP teller without a price is treated as an unavailable product and only
                    // shown a toast.
                    if (TextUtils.isBlank(discountedPrice)) {
                        Toast.makeText(getActivity(), appContext.getString(R.string.msg_iap_product_unavailable), Toast.LENGTH_LONG).show();
                    } else {
                        Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase_Offer", 1L);

                        SweetAlertDialog pDialog = new SweetAlertDialog(getActivity())
                                .setTitleText(Phrase.from(appContext, R.string.title_purchase_offer).format().toString());

                        Phrase bodyTemplate = Phrase.from(appContext, R.string.msg_purchase_offer);
                        bodyTemplate.put("price", discountedPrice);

                        pDialog.setContentText(bodyTemplate.format().toString())
                                .setConfirmText(Phrase.from(appContext, R.string.label_purchase).format().toString())
                                .setConfirmClickListener(sweetAlertDialog -> {
                                    Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase_Offer_Confirm", 1L);
                                    // The progress view appears before the store flow starts; the
                                    // purchase callback either returns to the options or requests
                                    // the reading.
                                    displayProgress(true);
                                    AutoReadingOfferFragment.this.requestPurchase(finalSelectedConfig.getIapCode());
                                    sweetAlertDialog.dismiss();
                                })
                                .setCancelText(Phrase.from(appContext, R.string.label_cancel).format().toString())
                                .setCancelClickListener(sweetAlertDialog -> {
                                    Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase_Offer_Cancel", 1L);
                                    sweetAlertDialog.dismiss();
                                })
                                .show();
                    }
                    break;
                case COIN:
                case CREDITS:
                    if (!TextUtils.isBlank(discountedPrice)) {
                        Integer discountedPriceInt = Integer.parseInt(discountedPrice);
                        // A zero price skips every dialog and requests the reading at once; the
                        // event is logged as a coin payment even when the type is CREDITS.
                        if (discountedPriceInt == 0) {
                            Bundle purchaseParams = new Bundle();
                            purchaseParams.putString("paymentType", KaaveFaliApplication.PaymentType.COIN.name().toLowerCase(Locale.US));
                            KaaveAnalytics.getInstance(app).logEvent("reading_purchase", purchaseParams);

                            this.requestReading();
                            return;
                        }

                        // Balance is compared with the price: a balance of 5 with price 5 opens
                        // the confirm dialog, while 4 opens the not-enough-credits dialog, which
                        // can lead to the credits store. No credits are deducted here.
                        if (app.getUserProfile().getCredits().intValue() >= discountedPriceInt) {
                            String offerLabel = type.getReadingOfferLabelText(this.entertainmentType, this.readingMode);

                            new SweetAlertDialog(getActivity())
                                    .setTitleText(offerLabel)
                                    .setContentText(Phrase.from(appContext, R.string.msg_confirm_request_reading_offer).format().toString())
                                    .setConfirmText(Phrase.from(appContext, R.string.label_OK).format().toString())
                                    .setConfirmClickListener(sweetAlertDialog -> {
                                        Bundle purchaseParams = new Bundle();
                                        purchaseParams.putString("paymentType", KaaveFaliApplication.PaymentType.CREDITS.name().toLowerCase(Locale.US));
                                        KaaveAnalytics.getInstance(app).logEvent("reading_purchase", purchaseParams);

                                        AutoReadingOfferFragment.this.requestReading();
                                        sweetAlertDialog.dismiss();
                                    })
                                    .setCancelText(Phrase.from(appContext, R.string.label_cancel).format().toString())
                                    .setCancelClickListener(sweetAlertDialog -> sweetAlertDialog.dismiss())
                                    .show();
                        } else {
                            Tapjoy.trackEvent("AutoReading", "Auto_Reading_Request_Credit_Offer", 1L);
                            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                                    .setTitleText(getActivity().getString(R.string.title_not_enough_credits))
                                    .setContentText(getActivity().getString(R.string.msg_not_enough_credits))
                                    .setConfirmText(getActivity().getString(R.string.btn_buy_more))
                                    .setConfirmClickListener(sweetAlertDialog -> {
                                        sweetAlertDialog.dismiss();
                                        Tapjoy.trackEvent("AutoReading", "Auto_Reading_Request_Credit_Offer_Confirm", 1L);
                                        delegate.switchToCreditsStore();
                                    })
                                    .setCancelText(getActivity().getString(R.string.btn_not_now))
                                    .setCancelClickListener(sweetAlertDialog -> {
                                        Tapjoy.trackEvent("AutoReading", "Auto_Reading_Request_Credit_Offer_Cancel", 1L);
                                        sweetAlertDialog.dismiss();
                                    })
                                    .show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Starts the store purchase for the teller's IAP code with request code 1000, and a payload
     * made of the installation id followed by the current time in milliseconds. On failure it
     * shows a toast and returns to the options; on success it requests the reading. Exceptions
     * from the launch are only logged.
     */
    private void requestPurchase(String iapCode) {

        Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase", 1L);

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context appContext = KaaveFaliApplication.getAppContextWrapper();

        try {

            // Clears the helper's in-progress marker so a previous async call does not block this
            // launch.
            if (mHelper != null) mHelper.flagEndAsync();

            mHelper.launchPurchaseFlow(getActivity(),
                    iapCode,
                    1000,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isFailure()) {
                                Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase_Cancel", 1L);
                                Toast.makeText(getActivity(), Phrase.from(appContext, R.string.msg_iap_payment_error).format(), Toast.LENGTH_SHORT).show();
                                displayOptions();
                            } else {
                                Tapjoy.trackEvent("AutoReadingOffer", "Auto_Reading_Extra_Purchase_Confirm", 1L);
                                requestReading();
                            }
                        }

                    },
                    app.getInstallationId() + new Date().getTime());
        } catch (Exception e) {

            KaaveCrash.getInstance().log(e);

        }
    }

    /**
     * Hands the chosen teller and mode onward, after a purchase, a confirm or a free offer. For an
     * existing submission it shows progress and sends the submission id, teller code, mode name
     * and the config's coin id. In the wizard flow it stores teller, mode, config and payment
     * type, marks the submission ready, then asks the delegate to send it. It relies on
     * offerTeller set by selectedRowWithIndex.
     */
    private void requestReading() {
        if (this.submission != null) {
            this.displayProgress(true);

            AppTeller type = AppTeller.determineType(this.offerTeller);
            AppTellerRemoteConfig selectedConfig = this.tellerManager.fetchConfig(type, this.readingMode, KaaveFaliApplication.ReadingExtra.BASE);

            delegate.requestNewReading(this.submission.getId(), this.offerTeller, this.readingMode.name(), selectedConfig.getCoinId());
        } else {
            SubmissionWizardStorage submissionWizardStorage = SubmissionWizardStorage.getInstance();

            AppTeller type = AppTeller.determineType(this.offerTeller);

            submissionWizardStorage.setTeller(type);
            submissionWizardStorage.setReadingMode(this.readingMode);

            AppTellerRemoteConfig selectedConfig = this.tellerManager.fetchConfig(type, this.readingMode, KaaveFaliApplication.ReadingExtra.BASE);

            submissionWizardStorage.setTellerConfig(selectedConfig);

            KaaveFaliApplication.PaymentType paymentType = this.tellerManager.determinePaymentType(selectedConfig);

            submissionWizardStorage.setReadyToSubmit(true, paymentType);
            delegate.sendSubmission();
        }
    }

    private void goBack() {
        // instanceof is also false for null, so the wizard flow goes to teller selection, while an
        // existing submission returns to its details with readingRequested false and no message.
        if (this.submission instanceof Submission) {
            delegate.switchToSubmissionDetails(this.submission.getId(), false, null);
        } else {
            delegate.switchToTellerSelection();
        }
    }

    /**
     * Puts the base price, struck and grey, in front of the discounted amount already in the
     * builder, and highlights what follows it. Both amounts are formatted with the struck plural,
     * and the discounted text is located in the builder to find where to insert.
     */
    private SpannableStringBuilder strikePrice(Context context, SpannableStringBuilder spannableBuilder, Integer basePrice, Integer discPrice) {
        String basePriceStrikeString = context.getResources().getQuantityString(R.plurals.label_credit_value_struck, basePrice, basePrice);
        String discPriceString = context.getResources().getQuantityString(R.plurals.label_credit_value_struck, discPrice, discPrice);

        String fullPriceString = spannableBuilder.toString();
        int discountedPriceIndex = fullPriceString.indexOf(discPriceString);

        // If the struck-plural text for the discount does not occur in the builder, it is logged
        // and the builder is returned unchanged, so only the discounted price shows.
        if (discountedPriceIndex < 0) {
            KaaveCrash.getInstance().log(new Exception("Could not find discounted price " + discPrice + " in " + spannableBuilder.toString()));
            return spannableBuilder;
        }

        basePriceStrikeString = basePriceStrikeString.trim();

        // put the struck-through base price in front of the discounted one
        spannableBuilder.insert(discountedPriceIndex, " ");
        // Both inserts use the same index, so the space is pushed behind the base text and the
        // result reads base, space, discount.
        spannableBuilder.insert(discountedPriceIndex, basePriceStrikeString);

        // For example, with the discount found at index 0 and a trimmed base text of length 10,
        // characters 0 to 10 are struck and grey.
        spannableBuilder.setSpan(new StrikethroughSpan(), discountedPriceIndex, discountedPriceIndex + basePriceStrikeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableBuilder.setSpan(new ForegroundColorSpan(Color.LTGRAY), discountedPriceIndex, discountedPriceIndex + basePriceStrikeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The highlight starts right after the base text, so it covers the inserted space, the
        // discount and anything after it.
        spannableBuilder.setSpan(new BackgroundColorSpan(Color.YELLOW), discountedPriceIndex + basePriceStrikeString.length(), spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableBuilder;
    }
}
