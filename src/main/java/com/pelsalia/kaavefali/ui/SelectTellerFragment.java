/*
 * Lets the user pick a teller and reading mode for a submission, then sends the choice down the
 * right payment path. On view creation the store helper is set up. Whether that setup or the
 * product query succeeds or fails, control ends in setupList, which fills a fixed set of TellerRow
 * views from the shared SubmissionWizardStorage and swaps the progress bar for the list. Tapping a
 * row calls selectTeller, which records selectedTeller and selectedTellerConfig. The select button
 * reads those two fields, then checks the user's balance or launches a purchase. sendSubmission
 * writes the choice back to the storage and hands control to the host activity through the
 * delegate interface.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Fragment holding the submission wizard's teller list selection
 */
public class SelectTellerFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("SelectTeller");

    /**
     * Delegate methods declaration
     */
    public interface SelectTellerFragmentDelegate {
        /**
         * Called after the teller, config, reading mode and payment flag are stored in
         * SubmissionWizardStorage; the activity takes over the submission from there.
         */
        void sendSubmission();

        /**
         * Called when the user accepts the offer shown because the credits balance is below the
         * selected price.
         */
        void switchToCreditsStore();

        /**
         * Called when the user accepts the offer shown because the freebies balance is below the
         * selected price.
         */
        void switchToFreebiesStore();
    }

    // In-App Payment Helper
    IabHelper mHelper;

    /**
     * View Attributes
     */
    private ProgressBar tellerSelectProgress = null;
    private ScrollView tellerScrollView = null;
    private TextView tellerExplanation = null;
    /**
     * Holds the nine list rows in layout order. setupListTellers fills them from index 0 upward
     * and hides the unused ones.
     */
    private List<TellerRow> tellerRows = new LinkedList<TellerRow>();
    /**
     * This row gets the same click handler as the others but is hidden by setupListTellers.
     * selectTeller's price and availability checks loop over tellerRows only, so they never apply
     * to this row.
     */
    private TellerRow tellerRowGuest = null;
    Button btnSelect;

    /**
     * Instance Attributes
     */
    private AppTeller selectedTeller = null;
    /**
     * Set together with selectedTeller in selectTeller. While either field is null, the select
     * button only shows a toast.
     */
    private AppTellerRemoteConfig selectedTellerConfig = null;

    /**
     * Delegate instance - control fragment flow
     */
    private SelectTellerFragmentDelegate delegate;

    /**
     * Created in setupListTellers, so it is null until the list has been built. Every payment type
     * and price lookup in this class goes through it.
     */
    private TellerManager tellerManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_teller, container, false);

        // Final so the select button's handler can read the user's credits and freebies balance.
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();

        tellerSelectProgress = view.findViewById(R.id.tellerSelectProgress);
        tellerScrollView = view.findViewById(R.id.tellerScrollView);
        tellerExplanation = view.findViewById(R.id.tellerExplanation);

        btnSelect = view.findViewById(R.id.btnSelect);

        tellerRowGuest = view.findViewById(R.id.tellerRowGuest);

        // Select teller row click handler
        tellerRows.clear();
        // Rows are added in layout order, and that order decides which teller and mode land in
        // which row.
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow2));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow3));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow4));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow5));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow6));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow7));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow8));
        tellerRows.add((TellerRow) view.findViewById(R.id.tellerRow9));

        // One shared listener: every row, the guest row included, passes the tapped row to
        // selectTeller.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTeller((TellerRow) view);
            }
        };
        for (TellerRow tr : tellerRows)
            tr.setOnClickListener(onClickListener);

        tellerRowGuest.setOnClickListener(onClickListener);

        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Send selected teller to the Wizard
                if (selectedTeller != null && selectedTellerConfig != null) {
                    // The payment type and the discounted price come from the same config. The
                    // price is a string, which the numeric branches parse as an integer.
                    KaaveFaliApplication.PaymentType pymntType = tellerManager.determinePaymentType(selectedTellerConfig);
                    String price = tellerManager.determineTellerDiscountedPrice(selectedTellerConfig);
                    switch (pymntType) {
                        case IAP:
                            // Without a product code, no purchase is launched and the only effect
                            // is a log entry.
                            if (TextUtils.isBlank(selectedTellerConfig.getIapCode())) {
                                Log.w(TAG, "IAP product id is not unknown!");
                            } else {
                                requestPurchase(selectedTellerConfig.getIapCode());
                            }
                            break;
                        case CREDITS:
                            // Example: a price of "5" with 3 credits opens the credit offer. With
                            // 5 or more credits, or with a price of "0", the submission goes
                            // through with iapPayment false.
                            Integer p = Integer.parseInt(price);
                            if (p > 0 && app.getUserProfile().getCredits() < p)
                                offerCreditPacks();
                            else
                                sendSubmission(false);
                            break;
                        case FREEBIES:
                            // Same rule as CREDITS, but checked against the freebies balance.
                            Integer freebies = Integer.parseInt(price);
                            if (freebies > 0 && app.getUserProfile().getFreebies() < freebies)
                                offerFreebiePacks();
                            else
                                sendSubmission(false);
                            break;
                        case COIN:
                            // A zero coin discount submits directly. Otherwise the discounted
                            // price is checked against the credits balance, as in CREDITS.
                            if (selectedTellerConfig.getCoinDiscount() == 0) {
                                sendSubmission(false);
                            } else {
                                p = Integer.parseInt(price);
                                if (p > 0 && app.getUserProfile().getCredits() < p)
                                    offerCreditPacks();
                                else
                                    sendSubmission(false);
                            }
                            break;
                        // Card payments submit without any balance check.
                        case CARD:
                            sendSubmission(false);
                            break;
                    }
                } else {
                    // Shown when no row has been selected yet, including before the list is built.
                    Toast.makeText(getActivity(), getActivity().getString(R.string.msg_submit_select_teller), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The list stays hidden behind the progress bar until setupList runs from one of the store
        // callbacks below.
        tellerSelectProgress.setVisibility(View.VISIBLE);
        tellerScrollView.setVisibility(View.GONE);

        // Setup IAP helper
        mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");
        // Both outcomes lead to setupList: a failure goes there directly, while success first
        // loads product details through checkProducts.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // Setup failed - show the list without querying the store
                    setupList();
                    return;
                } else {
                    checkProducts();
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host activity must implement the delegate; attaching to any other activity fails at
        // once with ClassCastException.
        if (activity instanceof SelectTellerFragmentDelegate) {
            delegate = (SelectTellerFragmentDelegate) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement SelectTellerFragmentDelegate");
        }
    }

    void setupList() {
        // Store callbacks can arrive after the fragment is detached; returning here avoids
        // touching views and getActivity() without a host.
        if (!isAdded()) {
            return;
        }

        // Prepare scrollview
        tellerExplanation.setText(R.string.select_teller_hint);

        // Update information per entertainment selection made
        SubmissionWizardStorage wrapperInstance = SubmissionWizardStorage.getInstance();
        if (wrapperInstance != null && wrapperInstance.getEntertainmentType() != null) {
            // Only COUNSEL replaces the hint text; other types keep the generic hint set above.
            switch (wrapperInstance.getEntertainmentType()) {
                case COUNSEL:
                    tellerExplanation.setText(R.string.select_teller_hint_tarrot_counsel);
                    break;
            }
        }
        setupListTellers();

        // The list replaces the progress bar only after the rows are filled and a default
        // selection is made.
        tellerSelectProgress.setVisibility(View.GONE);
        tellerScrollView.setVisibility(View.VISIBLE);
    }

    /**
     * Walks the tellers sorted by their remote order. For each teller it tries every reading mode
     * that is enabled for the current entertainment type and has a BASE config, and fills one row
     * per such pair. Example: a teller with TEXT and CHAT both enabled and configured takes two
     * consecutive rows.
     */
    public void setupListTellers() {

        // Get teller data from platform and build up UI
        boolean adviceSelectionFound = false;
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        SubmissionWizardStorage wrapperInstance = SubmissionWizardStorage.getInstance();

        // Rebuilt on every call from the storage's tellers and the application's formatted in-app
        // prices.
        tellerManager = TellerManager.createManager(wrapperInstance.getEntertainmentType(),
                wrapperInstance.getTellers(), app.getIAPFormattedPrices());

        int ctr = 0;
        // Tellers are listed by their configured order
        List<Map.Entry<AppTeller, AppTellerRemoteDetails>> list = new ArrayList<Map.Entry<AppTeller, AppTellerRemoteDetails>>(wrapperInstance.getTellers()
            .entrySet());
        // Sorts ascending by the order value from the remote details. Collections.sort is stable,
        // so ties keep the map's iteration order.
        Collections.sort(list, (left, right) -> {
            return left.getValue().getOrder().compareTo(right.getValue().getOrder());
        });

        for (Map.Entry<AppTeller, AppTellerRemoteDetails> entry : list) {

            // Modes are tried in enum declaration order, so one teller's rows follow that order.
            for (KaaveFaliApplication.ReadingMode mode : KaaveFaliApplication.ReadingMode.values()) {

                AppTeller teller = entry.getKey();

                // Check for mode availability on entertainment type
                if (!teller.isReadingsEnabled(wrapperInstance.getEntertainmentType(), mode))
                    continue;

                // A null config means this teller has no BASE offering in this mode, so the pair
                // gets no row.
                final AppTellerRemoteConfig tellerConfig = tellerManager.fetchConfig(teller, mode, KaaveFaliApplication.ReadingExtra.BASE);
                if (tellerConfig != null) {

                    // Fill list entry
                    TellerRow tr = tellerRows.get(ctr++);
                    tr.setTeller(teller);
                    tr.setTellerConfig(tellerConfig);

                    // The row shows the payment type and both prices. selectTeller later refuses
                    // any row whose displayed price is blank.
                    tr.setPrice(tellerManager.determinePaymentType(tellerConfig), tellerManager.determineTellerBasePrice(tellerConfig), tellerManager.determineTellerDiscountedPrice(tellerConfig));
                    tr.setName(teller.getTellerName(wrapperInstance.getEntertainmentType(), mode));
                    tr.setDesc(teller.getTellerDescription(wrapperInstance.getEntertainmentType(), mode));
                    tr.setAnimation(app, teller.getAnimationId(AppTellerLocalConfig.TellerState.WAITING, wrapperInstance.getEntertainmentType()));

                    // Default selection - Select falcibaci
                    if (entry.getKey() == AppTeller.FALCIBACI && mode == KaaveFaliApplication.ReadingMode.TEXT) {
                        adviceSelectionFound = true;
                        selectTeller(tr);
                    }

                    // Otherwise select the first entry in the list
                    if (!adviceSelectionFound) {
                        adviceSelectionFound = true;
                        selectTeller(tr);
                    }

                    // Only CHAT rows get an availability status; selectTeller checks it before
                    // allowing a chat reading.
                    if (mode == KaaveFaliApplication.ReadingMode.CHAT)
                        tr.setTellerAvailability(tellerConfig.getStatus());
                }
            }

        }

        // Rows left over after the last teller/mode pair are hidden; for example, five pairs leave
        // rows 5 to 8 gone.
        for (int i = ctr; i < tellerRows.size(); i++) {
            tellerRows.get(i).setVisibility(View.GONE);
        }

        // The guest row is always hidden once the list is built.
        tellerRowGuest.setVisibility(View.GONE);

    }

    /**
     * Asks whether to open the credits store. Confirming hands control to the delegate; declining
     * only dismisses the dialog and records an analytics event.
     */
    public void offerCreditPacks() {

        Tapjoy.trackEvent("Submit", "Submission_Teller_Credit_Offer", 1);

        int message = R.string.dialog_msg_no_credits_coffee;
        final SubmissionWizardStorage wrapperInstance = SubmissionWizardStorage.getInstance();
        // Falls back to COFFEE when no entertainment type is stored, which keeps the coffee
        // message.
        EntertainmentType entertainmentType = wrapperInstance.getEntertainmentType() != null ? wrapperInstance.getEntertainmentType() : EntertainmentType.COFFEE;

        // Only COUNSEL switches to the tarot message.
        switch (entertainmentType) {
            case COUNSEL:
                message = R.string.dialog_msg_no_credits_tarot;
                break;
        }

        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getActivity().getString(R.string.dialog_title_no_credits))
                .setContentText(
                        getActivity().getString(message))
                .setConfirmText(getActivity().getString(R.string.dialog_button_text_yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        // Without an attached delegate, confirming just closes the dialog.
                        if (delegate != null)
                            delegate.switchToCreditsStore();
                    }
                })
                .setCancelText(getActivity().getString(R.string.dialog_button_text_no))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Tapjoy.trackEvent("Submit", "Submission_Teller_Credit_Offer_Cancel", 1);
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Same flow as offerCreditPacks, but for freebies and with a single message for every
     * entertainment type.
     */
    private void offerFreebiePacks() {

        Tapjoy.trackEvent("Submit", "Submission_Teller_Freebie_Offer", 1);

        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setTitleText(getActivity().getString(R.string.dialog_title_no_freebies))
                .setContentText(
                        getActivity().getString(R.string.dialog_msg_no_freebies))
                .setConfirmText(getActivity().getString(R.string.dialog_button_text_yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {

                        sweetAlertDialog.dismiss();
                        // Without an attached delegate, confirming just closes the dialog.
                        if (delegate != null)
                            delegate.switchToFreebiesStore();

                    }
                })
                .setCancelText(getActivity().getString(R.string.dialog_button_text_no))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        Tapjoy.trackEvent("Submit", "Submission_Teller_Freebie_Offer_Cancel", 1);
                        sweetAlertDialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Copies the current selection into the shared storage, marks it ready to submit, then lets
     * the activity submit. It reads selectedTellerConfig directly, so a selection must exist.
     * iapPayment is true only when called from a finished purchase.
     */
    public void sendSubmission(boolean iapPayment) {

        Tapjoy.trackEvent("Submit", "Submission_Teller_Select", 1);

        SubmissionWizardStorage wrapperInstance = SubmissionWizardStorage.getInstance();
        wrapperInstance.setTeller(selectedTeller);
        wrapperInstance.setTellerConfig(selectedTellerConfig);
        // The reading mode is taken from the config rather than stored separately, so it always
        // matches the selected row.
        wrapperInstance.setReadingMode(selectedTellerConfig.getMode());
        wrapperInstance.setIapPayment(iapPayment);
        // The payment type is worked out again from the stored config, using the same manager that
        // priced the row.
        wrapperInstance.setReadyToSubmit(true, tellerManager.determinePaymentType(wrapperInstance.getTellerConfig()));

        if (delegate != null)
            delegate.sendSubmission();
    }

    /**
     * Finds the row that matches tr and refuses the selection if its price is blank, or if it is a
     * CHAT reading whose teller is not AVAILABLE. In the chat case it offers a notification opt-in
     * instead. Only when no check returns early are the row states updated and the teller and
     * config recorded.
     */
    public void selectTeller(TellerRow tr) {

        for (TellerRow trow : tellerRows) {
            // Rows are matched by view id rather than by object reference.
            if (tr.getId() == trow.getId()) {

                final Context ctx = KaaveFaliApplication.getAppContextWrapper();

                // Tellers without a price cannot be selected
                if (TextUtils.isBlank(trow.getDisplayedPrice())) {
                    Toast.makeText(getActivity(), ctx.getString(R.string.msg_teller_pricing_missing), Toast.LENGTH_LONG).show();
                    return;
                }

                // check chat teller status when selecting chat reading
                if (KaaveFaliApplication.ReadingMode.CHAT == trow.getTellerConfig().getMode()
                        && KaaveFaliApplication.TellerStatus.AVAILABLE != trow.getTellerAvailability()) {

                    final SubmissionWizardStorage wrapperInstance = SubmissionWizardStorage.getInstance();

                    String message = null;

                    // The message stays null for entertainment types other than COUNSEL and
                    // COFFEE.
                    switch (wrapperInstance.getEntertainmentType()) {
                        case COUNSEL:
                            Phrase phraseTellerStillOnVacation = Phrase.from(ctx, R.string.msg_teller_still_vacation_counsel);
                            phraseTellerStillOnVacation.put("teller", trow.getTeller().getTellerName());
                            message = phraseTellerStillOnVacation.format().toString();
                            break;
                        case COFFEE:
                            Phrase phraseOrderIsTakenTellerOnVacation = Phrase.from(ctx, R.string.msg_order_is_taken_teller_on_vacation);
                            phraseOrderIsTakenTellerOnVacation.put("teller", trow.getTeller().getTellerName());
                            message = phraseOrderIsTakenTellerOnVacation.format().toString();
                            break;
                    }

                    new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                            .setTitleText(getActivity().getString(R.string.msg_stand_by_tellers_menu_title))
                            .setContentText(message)
                            .setConfirmText(getActivity().getString(R.string.msg_stand_by_tellers_confirm_button))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {

                                    final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
                                    // Confirming sends true to updateTellerNotification for this
                                    // teller's code and entertainment type; the cancel button
                                    // below sends false. Neither button changes the selection.
                                    app.getAPIClientServiceHelperRemote().updateTellerNotification(trow.getTeller().getCode(), wrapperInstance.getEntertainmentType(), true);
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .setCancelText(getActivity().getString(R.string.msg_stand_by_tellers_cancel_button))
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {

                                    final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
                                    app.getAPIClientServiceHelperRemote().updateTellerNotification(trow.getTeller().getCode(), wrapperInstance.getEntertainmentType(), false);
                                    sweetAlertDialog.dismiss();
                                }
                            })
                            .show();

                    // Leaves the previous selection and row states untouched.
                    return;
                }
            }
        }

        // Marks only the tapped row as selected and clears all the others.
        for (TellerRow trow : tellerRows)
            trow.setStatus(tr.getId() == trow.getId());

        tellerRowGuest.setStatus(tellerRowGuest.getId() == tr.getId());

        // These two fields are what the select button and sendSubmission read.
        selectedTeller = tr.getTeller();
        selectedTellerConfig = tr.getTellerConfig();
    }

    /**
     * Loads store details for the app's in-app product ids and stores each one found on the
     * application, then builds the list. An empty id list, a failed query, an exception and a
     * success all end in setupList, so the progress bar is replaced in every case.
     */
    public void checkProducts() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (app.getInAppProductIds().isEmpty()) {
            KaaveCrash.getInstance().log("Inventory query failed: no in app product ids");
            setupList();
            return;
        }
        try {
            // Passing true asks the helper to fetch product details along with owned purchases.
            mHelper.queryInventoryAsync(true,
                    app.getInAppProductIds(),
                    new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                            if (result.isFailure()) {
                                // Handle failure
                                KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
                                setupList();
                                return;
                            } else {
                                for (String product : app.getInAppProductIds()) {
                                    SkuDetails skd = inventory.getSkuDetails(product);
                                    // Ids the store returns no details for are skipped.
                                    if (null == skd)
                                        continue;
                                    // Each product found is added to the application before
                                    // setupList builds the rows.
                                    app.addStoreProduct(skd);
                                }
                            }
                            setupList();
                        }
                    });
        } catch (Exception e) {
            KaaveCrash.getInstance().log(e);
            setupList();
        }
    }

    /**
     * Hides the list and starts a store purchase for the product. On success it submits with
     * iapPayment true; on failure it shows the list again with a toast.
     */
    private void requestPurchase(String productId) {
        Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase", 1);

        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        tellerSelectProgress.setVisibility(View.VISIBLE);
        tellerScrollView.setVisibility(View.GONE);

        try {
            // Clears any operation the helper still marks as running, since the helper will not
            // start a new async operation while one is in progress.
            if (null != mHelper)
                mHelper.flagEndAsync();

            // 1000 is the request code for the purchase. The developer payload is the installation
            // id followed by the current time in milliseconds, which makes each request's payload
            // different.
            mHelper.launchPurchaseFlow(getActivity(), productId, 1000,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            if (result.isFailure()) {
                                Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Cancel", 1);
                                Toast.makeText(getActivity(), Phrase.from(ctx, R.string.msg_product_purchase_cancelled).format(), Toast.LENGTH_SHORT).show();
                                tellerSelectProgress.setVisibility(View.GONE);
                                tellerScrollView.setVisibility(View.VISIBLE);
                            } else {
                                Tapjoy.trackEvent("CustomReading", "Custom_Reading_Purchase_Confirm", 1);
                                sendSubmission(true);
                            }
                        }
                    }, app.getInstallationId() + new Date().getTime());

        } catch (Exception e) {
            // An exception here is only logged, and the progress bar stays in place of the list.
            KaaveCrash.getInstance().log(e);
        }
    }

}
