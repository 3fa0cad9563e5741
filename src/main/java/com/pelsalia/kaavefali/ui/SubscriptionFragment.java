/*
 * Shows the subscription offers for the current user and starts in-app purchases for them.
 * onCreateView reads the teller arguments and wires the gold, platinum and cancel rows. When the
 * application has no subscription list yet, it shows a spinner and asks for the packs. Otherwise
 * it starts billing setup, whose success runs checkProducts to pull store prices into each
 * APISubscriptionDetails. setupList redraws the screen from the teller name, the profile's
 * subscription type and those prices, and requestPurchase logs the choice and opens either a
 * subscription flow or a one-time purchase flow. The hosting activity must implement
 * SubscriptionFragmentDelegate.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SubscriptionFragment extends Fragment {

    /**
     * Used as the tag when a failed purchase is reported to the API helper.
     */
    private static final String TAG = LogUtils.makeLogTag("SubscriptionFragment");

    private ScrollView subscriptionScroll;
    private ProgressBar subscriptionsProgress;
    private TextView subscriptionTitle;
    private TextView subscriptionGoldDescription;
    private TextView subscriptionPlatinumDescription;
    private TextView subscriptionTerms;
    private ImageView tellerImage;
    private TextView cancelButtonText;
    private SubscriptionFragmentDelegate delegate;
    private RelativeLayout goldSubscriptionRow;
    private RelativeLayout platinumSubscriptionRow;
    private RelativeLayout cancelSubscriptionRow;
    private TextView goldSubscriptionCost;
    private TextView platinumSubscriptionCost;

    /**
     * Created anew in each onCreateView and disposed and cleared in onDestroy; checkProducts and
     * requestPurchase both go through it.
     */
    public IabHelper mHelper;

    /**
     * Both values come from the fragment arguments and only affect the title and image chosen in
     * setupList; the defaults false and null select the general title and default image.
     */
    boolean isReaderBusy = false;
    String tellerName = null;

    /**
     * Starts empty so the click handlers iterate nothing before onCreateView swaps in the
     * application's list.
     */
    private List<APISubscriptionDetails> subscriptions = new LinkedList<>();

    public boolean getReaderBusy() { return this.isReaderBusy; }
    public String getTellerName() { return this.tellerName; }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        // Arguments are optional; a missing TELLER_BUSY_FLAG reads as false and a missing
        // TELLER_NAME as null.
        if (getArguments() != null) {
            isReaderBusy = getArguments().getBoolean("TELLER_BUSY_FLAG", false);
            tellerName = getArguments().getString("TELLER_NAME");
        }

        subscriptionScroll = (ScrollView) view.findViewById(R.id.layout_subscription_scroll);
        subscriptionsProgress = (ProgressBar) view.findViewById(R.id.progress_subscriptions);
        subscriptionTitle = (TextView) view.findViewById(R.id.text_subscription_title);
        subscriptionGoldDescription = (TextView) view.findViewById(R.id.text_subscription_gold_description);
        subscriptionPlatinumDescription = (TextView) view.findViewById(R.id.text_subscription_platinum_description);
        subscriptionTerms = (TextView) view.findViewById(R.id.text_subscription_terms);
        tellerImage = (ImageView) view.findViewById(R.id.image_teller);
        cancelButtonText = (TextView) view.findViewById(R.id.text_cancel);

        this.goldSubscriptionRow = (RelativeLayout) view.findViewById(R.id.layout_gold_subscription);
        this.platinumSubscriptionRow = (RelativeLayout) view.findViewById(R.id.layout_platinum_subscription);
        this.cancelSubscriptionRow = (RelativeLayout) view.findViewById(R.id.layout_cancel_subscription);
        this.goldSubscriptionCost = (TextView) view.findViewById(R.id.text_gold_subscription_cost);
        this.platinumSubscriptionCost = (TextView) view.findViewById(R.id.text_platinum_subscription_cost);

        this.goldSubscriptionRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A click does nothing until the list holds a GOLD entry; the "gold" string only
                // labels the analytics event sent by requestPurchase.
                for (APISubscriptionDetails s : subscriptions) {
                    if (s.getType().equals(KaaveFaliAPIClient.SubscriptionType.GOLD)) {
                        requestPurchase(s.getProductId(), "gold");
                    }
                }
            }
        });

        this.platinumSubscriptionRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Same lookup as the gold row, matched on PLATINUM; with no such entry the click
                // has no effect.
                for (APISubscriptionDetails s : subscriptions) {
                    if (s.getType().equals(KaaveFaliAPIClient.SubscriptionType.PLATINUM)) {
                        requestPurchase(s.getProductId(), "platinum");
                    }
                }
            }
        });

        this.cancelSubscriptionRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The delegate is set in onAttach, so this hands control back to the host
                // activity.
                if (delegate != null) {
                    delegate.switchToSubmissionsList();
                }
            }
        });

        // Created before the branch below, although only the populated-list branch starts its
        // setup.
        mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");

        this.subscriptions = app.getSubscriptions();

        // A null or empty list means the packs have not been loaded yet, so the scroll is swapped
        // for the spinner and getPacks is requested; billing setup is not started on this path.
        if (this.subscriptions == null || this.subscriptions.size() == 0) {
            subscriptionScroll.setVisibility(View.GONE);
            subscriptionsProgress.setVisibility(View.VISIBLE);

            app.getAPIClientServiceHelper().getPacks(app);
        }
        else {

            // Setup runs asynchronously; only on success does checkProducts query prices, and on
            // failure a toast is shown and the entries keep the price text they already had.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Toast.makeText(ctx, ctx.getString(R.string.iab_setup_problem), Toast.LENGTH_SHORT).show();
                    } else {

                        checkProducts();
                    }
                }
            });
        }

        // Logged on every view creation, including recreation of the same fragment.
        KaaveAnalytics analytics =  KaaveAnalytics.getInstance(app);
        analytics.logEvent("subscriptions_list", null);

        // Draws the screen at once with whatever price text the entries already carry;
        // checkProducts calls this again once store prices arrive.
        setupList();
        return view;
    }

    @Override
    public void onDestroy() {

        // Releases the billing connection; clearing the field makes requestPurchase skip its
        // flagEndAsync call afterwards.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;

        super.onDestroy();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // A host that does not implement the delegate fails at attach time with
        // ClassCastException, before any view is created.
        if (activity instanceof SubscriptionFragmentDelegate) {
            this.delegate = (SubscriptionFragmentDelegate) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement SubscriptionFragmentDelegate");
        }
    }

    /**
     * Collects every product id from subscriptions and asks the billing helper for their store
     * details, then writes the prices back into the matching entries and redraws; it relies on
     * mHelper having finished setup.
     */
    public void checkProducts() {

        List productIDs = new LinkedList<String>();
        for (APISubscriptionDetails s : subscriptions) {
            productIDs.add(s.getProductId());
        }

        try {
            // The first argument asks the helper to fetch product details as well as ownership for
            // the listed ids.
            mHelper.queryInventoryAsync(true, productIDs, new IabHelper.QueryInventoryFinishedListener() {

                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    // A failed query is only reported to the crash logger; prices stay as they
                    // were and the list is not redrawn.
                    if (result.isFailure()) {
                        // handle error
                        KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
                        return;
                    }

                    for (APISubscriptionDetails s : subscriptions) {
                        // Entries the store returned no details for keep their earlier price data.
                        if (inventory.hasDetails(s.getProductId())) {

                            SkuDetails skuDetails = inventory.getSkuDetails(s.getProductId());
                            // The store gives prices in micros, so 4990000 micros divided by
                            // 1000000 gives 4.99.
                            double price = ((double) skuDetails.getPriceAmountMicros()) / 1000000;

                            s.setPriceDetails(price,
                                    skuDetails.getPriceCurrencyCode(),
                                    skuDetails.getPrice());
                        }
                    }

                    // setupList returns early if the fragment has been detached while the query
                    // ran.
                    setupList();
                }
            });
        }
        catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Starts a store purchase for itemId, a product id from subscriptions, while type only labels
     * the analytics event.
     */
    public void requestPurchase(final String itemId, final String type) {

        Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase", 1L);

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        KaaveAnalytics analytics =  KaaveAnalytics.getInstance(app);
        analytics.logEvent("subscriptions_select", bundle);

        try {
            // Clears the helper's in-progress marker so a new flow can start even if an earlier
            // one was left open.
            if (mHelper != null) mHelper.flagEndAsync();

            IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
                    = new IabHelper.OnIabPurchaseFinishedListener() {
                public void onIabPurchaseFinished(IabResult result, Purchase purchase)
                {
                    // Any failure, a user cancel included, is reported to the API helper, tracked
                    // as a cancel and shown as a toast.
                    if (result.isFailure()) {
                        app.getAPIClientServiceHelper().logError(result.getMessage(), TAG, app);
                        Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Cancel", 1L);
                        Toast.makeText(ctx, ctx.getString(R.string.iab_purchase_fail), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Confirm", 1L);

                    // The success toast is picked from the type of the entry whose product id
                    // equals itemId; a match of any other type shows no toast.
                    for (APISubscriptionDetails s : subscriptions) {
                        if (itemId.equals(s.getProductId())) {
                            switch(s.getType()) {
                                case GOLD:
                                    Toast.makeText(ctx, ctx.getString(R.string.iab_purchase_success_gold), Toast.LENGTH_SHORT).show();
                                    break;
                                case PLATINUM:
                                    Toast.makeText(ctx, ctx.getString(R.string.iab_purchase_success_platinum), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }
                    }

                    // Redraws rows from the profile's subscription type as it stands at this
                    // point.
                    setupList();
                }
            };

            if (itemId.contains(".rec")) {
                // a gold subscriber upgrading replaces the existing gold subscription
                List newOldSkuList = new LinkedList<String>();
                // Only a profile currently on GOLD supplies the gold product ids as the
                // subscriptions to replace; for others the list stays empty.
                if(app.getUserProfile().getSubscriptionType() == KaaveFaliAPIClient.SubscriptionType.GOLD) {

                    for (APISubscriptionDetails s : subscriptions) {
                        if (s.getType().equals(KaaveFaliAPIClient.SubscriptionType.GOLD)) {
                            newOldSkuList.add(s.getProductId());
                        }
                    }
                }

                // The payload joins the installation id with the current time in milliseconds, so
                // an id "abc" at 12345 gives "abc12345"; 1000 is the request code for the result.
                mHelper.launchSubscriptionPurchaseFlow(getActivity(), itemId, 1000,
                        mPurchaseFinishedListener,
                        app.getInstallationId() + (new Date().getTime()), newOldSkuList);
            } else {
                // Product ids without ".rec" go through the one-time purchase flow, which takes no
                // list of replaced products.
                mHelper.launchPurchaseFlow(getActivity(), itemId, 1000,
                        mPurchaseFinishedListener,
                        app.getInstallationId() + (new Date().getTime()));
            }
        }
        catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Nothing is drawn while the fragment is detached or before onCreateView has bound the views.
     */
    public void setupList() {

        if (getActivity() == null ||
                subscriptionsProgress == null)
            return;

        subscriptionsProgress.setVisibility(View.GONE);
        subscriptionScroll.setVisibility(View.VISIBLE);
        subscriptionGoldDescription.setVisibility(View.VISIBLE);
        subscriptionPlatinumDescription.setVisibility(View.VISIBLE);
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context ctx = KaaveFaliApplication.getAppContextWrapper();

        // The two known teller names get their own title and image; any other name, null included,
        // uses the busy flag to pick the title and the default reader image.
        if ("zaliha".equals(tellerName)) {
            subscriptionTitle.setText(ctx.getString(R.string.fragment_subscription_zaliha_title));
            tellerImage.setImageResource(R.drawable.zaliha);
        }
        else if ("isabel".equals(tellerName)) {
            subscriptionTitle.setText(ctx.getString(R.string.fragment_subscription_isabel_title));
            tellerImage.setImageResource(R.drawable.isabel);
        }
        else {

            if (isReaderBusy) {
                subscriptionTitle.setText(ctx.getString(R.string.fragment_subscription_reader_busy_title));
            }
            else {
                subscriptionTitle.setText(ctx.getString(R.string.fragment_subscription_title));
            }

            tellerImage.setImageResource(R.drawable.reader_0);
        }

        // GOLD users see only the platinum upgrade row, PLATINUM users see neither row, no gold
        // description and a green plan button, and SILVER users see both rows; any other type
        // leaves the rows and texts as they were.
        switch (app.getUserProfile().getSubscriptionType()) {
            case GOLD:
                goldSubscriptionRow.setVisibility(View.GONE);
                platinumSubscriptionRow.setVisibility(View.VISIBLE);

                subscriptionGoldDescription.setText(Phrase.from(ctx, R.string.fragment_subscription_gold_upgrade_desc).format());
                subscriptionPlatinumDescription.setText(ctx.getString(R.string.fragment_subscription_gold_desc_diger_okuyucular));
                subscriptionTerms.setText(ctx.getString(R.string.fragment_subscription_gold_terms));

                cancelButtonText.setText(ctx.getString(R.string.button_subscription_cancel));
                cancelButtonText.setTextColor(ctx.getResources().getColor(R.color.color_orange));
                break;

            case PLATINUM:
                goldSubscriptionRow.setVisibility(View.GONE);
                platinumSubscriptionRow.setVisibility(View.GONE);

                subscriptionGoldDescription.setVisibility(View.GONE);
                subscriptionPlatinumDescription.setText(Phrase.from(ctx, R.string.fragment_subscription_platinum_desc_reklamsiz).format());
                subscriptionTerms.setText(ctx.getString(R.string.fragment_subscription_gold_terms));

                cancelButtonText.setText(ctx.getString(R.string.button_subscription_plan));
                cancelButtonText.setTextColor(ctx.getResources().getColor(R.color.color_green));
                break;

            case SILVER:
                goldSubscriptionRow.setVisibility(View.VISIBLE);
                platinumSubscriptionRow.setVisibility(View.VISIBLE);

                subscriptionGoldDescription.setText(ctx.getString(R.string.fragment_subscription_gold_desc_bilgiler));
                subscriptionPlatinumDescription.setText(ctx.getString(R.string.fragment_subscription_gold_desc_diger_okuyucular));
                subscriptionTerms.setText(ctx.getString(R.string.fragment_subscription_gold_terms));

                cancelButtonText.setText(ctx.getString(R.string.button_subscription_cancel));
                cancelButtonText.setTextColor(ctx.getResources().getColor(R.color.color_orange));
                break;
        }

        // Fills the cost labels from each entry's formatted price; if two entries share a type,
        // the later one in the list wins.
        for (APISubscriptionDetails s : subscriptions) {
            switch(s.getType()) {
                case GOLD:
                    goldSubscriptionCost.setText(s.getFormattedPrice());
                    break;

                case PLATINUM:
                    platinumSubscriptionCost.setText(s.getFormattedPrice());
                    break;
            }
        }
    }

    /**
     * Implemented by the host activity so the cancel row can switch it back to the submissions
     * list.
     */
    public interface SubscriptionFragmentDelegate {
        void switchToSubmissionsList();
    }
}
