/*
 * Runs the credits store screen, which has six fixed CreditPackRow views: the first is a "free
 * credits" entry that opens a dialog of bonus offers, and the others show purchasable packs. If
 * the application already holds cached packs, onCreateView renders them at once and starts billing
 * setup; checkProducts then fills in store prices and calls setupList again. If there are no
 * cached packs, it shows a spinner, asks the API helper to fetch them, and the public
 * setupList(List) overload is the way to pass packs in later. Tapping a pack calls
 * requestPurchase. Tapping a bonus offer calls FreeCreditsOption.takeAction, which may zero that
 * bonus in the application and render again. The host activity must implement
 * StoreCreditsFragmentDelegate and pass survey results to handleActivityResult.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.jaltanex.mediation.AdMediatorInterstitial;
import com.jaltanex.mediation.listener.AdMediatorAdListener;
import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.phrase.Phrase;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;
import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;
import com.tapjoy.Tapjoy;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StoreCreditsFragment extends Fragment {
    private static final String TAG = LogUtils.makeLogTag("StoreCreditsFragment");
    /**
     * Holds the six row views in layout order. Index 0 is always the free-credits row and indexes
     * 1 to 5 show packs, so at most five packs are ever visible.
     */
    private List<CreditPackRow> creditPackRows = new LinkedList<>();
    private SimpleDraweeView bannerImage;
    /**
     * Holds the packs being rendered. It is replaced from the application cache or through
     * setupList(List), and setupList may remove an entry from it in place.
     */
    private List<APICreditPackDetails> creditPacks = new LinkedList<>();
    private TextView storeDescriptionText;
    private ProgressBar creditsPacksProgress;
    private LinearLayout creditPacksLayout;
    /**
     * Rebuilt from scratch on every setupList. The dialog adapter and the item click handler both
     * index into it by position, so its order is the order shown on screen.
     */
    private final List<FreeCreditsOption> availableBonusCredits = new LinkedList<>();
    /**
     * Built anew by each setupList. It stays null until the first render, and
     * displayFreeCreditsOptions binds whichever adapter was built last.
     */
    private ListAdapter freeCreditsOptionsAdapter;
    /**
     * Stays null until the link callback in requestInvitationUrl succeeds; it is reset to null
     * each time a new link is requested.
     */
    private String invitationUrl = null;
    /**
     * True while a short link is being generated; displayInvitationIntent keeps retrying while
     * this is set.
     */
    private boolean requestingInvitationUrl = false;
    /**
     * Set in onAttach from the host context and used by the login bonus to leave this screen.
     */
    private StoreCreditsFragmentDelegate delegate;
    /**
     * Kept from the phone dialog so the later PIN dialog can send the number along with the PIN.
     * It stays null if PIN entry runs before any phone entry.
     */
    private String enteredPhoneNumber;
    /**
     * Created in onCreateView and disposed and set to null in onDestroy; requestPurchase and
     * checkProducts both depend on it.
     */
    public IabHelper mHelper;

    public StoreCreditsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_store_credits, container, false);
        // The application object must be a KaaveFaliApplication, which serves as the shared store
        // for packs, bonus amounts and the API helper.
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();

        bannerImage = (SimpleDraweeView) rootView.findViewById(R.id.storeBanner);
        creditPacksLayout = (LinearLayout) rootView.findViewById(R.id.creditPacksLayout);
        creditsPacksProgress = (ProgressBar) rootView.findViewById(R.id.creditPacksProgress);
        storeDescriptionText = (TextView) rootView.findViewById(R.id.storeDescriptionText);

        // The view can be created again for the same fragment instance. Clearing first keeps
        // exactly six rows, all taken from the current layout rather than from a discarded one.
        creditPackRows.clear();
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow1));
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow2));
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow3));
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow4));
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow5));
        creditPackRows.add((CreditPackRow) rootView.findViewById(R.id.creditpackrow6));

        storeDescriptionText.setText(getActivity().getString(R.string.text_store_description));

        mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");

        creditPacks = app.getCreditPacks();
        // With cached packs the list is drawn right away using whatever prices they already carry.
        // Billing setup then runs, and on success checkProducts updates the prices and draws the
        // list again.
        if (creditPacks != null && creditPacks.size() != 0) {
            setupList();

            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    // If setup fails, no price query runs, so rows keep their existing prices or
                    // fall back to the application's stored product details in setupList.
                    if (!result.isSuccess()) {
                        result.getMessage();
                        Toast.makeText(getActivity(), getString(R.string.text_store_currently_unavailable), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    checkProducts();
                }
            });
        } else {
            // Hides the pack layout until setupList runs, because setupList calls hideProgress.
            showProgress();
            app.getAPIClientServiceHelper().getPacks(app);
        }

        Tapjoy.trackEvent("Store", "Store_Credits_Display", 1);
        KaaveAnalytics.getInstance(app).logEvent("creditpacks_list", null);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than later, since the login bonus calls
        // delegate.switchToLogin without any check.
        if (!(context instanceof StoreCreditsFragmentDelegate)) {
            throw new ClassCastException(context.toString() + " must implement StoreCreditsFragmentDelegate");
        }
        delegate = (StoreCreditsFragmentDelegate) context;
    }

    /**
     * Hides row 0 and, when that row's product id is one of four bonus keys, sets the matching
     * bonus amount in the application to 0. With refresh set, it also asks the API helper to fetch
     * packs again. If the row list is empty, it does nothing.
     */
    public void hideBonusRow(Boolean refresh) {
        if (creditPackRows.size() > 0) {
            CreditPackRow creditPackRow = creditPackRows.get(0);
            creditPackRow.setVisibility(View.GONE);

            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            // A null id, or any id other than the four listed, leaves every bonus amount
            // unchanged.
            if (creditPackRow.getProductId() != null) {
                if (creditPackRow.getProductId().equals("bonusCreditsForLogin")) {
                    app.setBonusCreditsForLogin(0);
                } else if (creditPackRow.getProductId().equals("bonusCreditsForInstagram")) {
                    app.setBonusCreditsForInstagram(0);
                } else if (creditPackRow.getProductId().equals("bonusCreditsForRating")) {
                    app.setBonusCreditsForRating(0);
                } else if (creditPackRow.getProductId().equals("bonusCreditsForSharing")) {
                    app.setBonusCreditsForSharing(0);
                }
            }

            if (refresh) app.getAPIClientServiceHelper().getPacks(app);
        }
    }

    /**
     * Collects every pack's product id and queries the billing inventory asynchronously. When the
     * query succeeds, each pack found in the inventory gets its price, currency code and formatted
     * price, and the list is drawn again. This requires mHelper to have finished setup.
     */
    public void checkProducts() {
        List<String> productIds = new LinkedList<String>();
        for (APICreditPackDetails packDetails : creditPacks) {
            productIds.add(packDetails.getProductId());
        }

        // Any exception thrown while starting the query is logged, and the currently drawn list
        // stays as it is.
        try {
            mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    // On failure the list is not redrawn, so the earlier render with the older
                    // prices remains on screen.
                    if (result.isFailure()) {
                        result.getMessage();
                        KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
                        return;
                    }

                    for (APICreditPackDetails packDetails : creditPacks) {
                        // Packs that have no details in the inventory keep whatever price details
                        // they had before.
                        if (inventory.hasDetails(packDetails.getProductId())) {
                            SkuDetails skuDetails = inventory.getSkuDetails(packDetails.getProductId());

                            // The store reports prices in millionths of the currency unit, so
                            // 4990000 becomes 4.99 after the division.
                            double microsDiv = skuDetails.getPriceAmountMicros();
                            microsDiv /= 1000000d;
                            packDetails.setPriceDetails(microsDiv, skuDetails.getPriceCurrencyCode(), skuDetails.getPrice());
                        }
                    }

                    setupList();
                }
            });
        } catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Logs the tap and builds a purchase payload by appending the current time in milliseconds to
     * the installation id. For example, id "abc" at time 12345 gives "abc12345", with no
     * separator. It then launches the billing flow and reacts to its result.
     */
    public void requestPurchase(final String itemId) {
        Tapjoy.trackEvent("Store", "Store_Credits_Pack_Purchase", 1);

        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        Bundle params = new Bundle();
        params.putString("product", itemId);
        KaaveAnalytics.getInstance(app).logEvent("creditpacks_select", params);

        // Calculate id
        String id = app.getInstallationId()
                + new Date().getTime();

        try {
            // Clears the helper's async-in-progress flag before launching, so an earlier
            // operation's busy state does not stop this purchase from starting.
            if (mHelper != null) mHelper.flagEndAsync();
            // Uses 1000 as the request code for the purchase flow, which differs from the 3566
            // that handleActivityResult handles for surveys.
            mHelper.launchPurchaseFlow(getActivity(), itemId, 1000,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        public void onIabPurchaseFinished(IabResult result,
                                                          Purchase purchase) {
                            // On failure the message is logged both locally and to the API, and a
                            // generic error toast is shown.
                            if (result.isFailure()) {
                                result.getMessage();
                                KaaveCrash.getInstance().log("Error purchasing: " + result);
                                app.getAPIClientServiceHelper().logError(result.getMessage(), TAG, app);
                                Tapjoy.trackEvent("Store", "Store_Credits_Pack_Purchase_Cancel", 1);
                                Toast.makeText(getActivity(), getActivity().getString(R.string.text_error_0x27), Toast.LENGTH_SHORT).show();
                                return;
                            } else {
                                Tapjoy.trackEvent("Store", "Store_Credits_Pack_Purchase_Confirm", 1);

                                // Any product whose id contains "sale" records the
                                // discounted-purchase date in the application.
                                if (itemId.contains("sale")) {
                                    app.setDiscountedCreditsPurchaseDate();
                                }

                                // The callback can arrive after the fragment has left its
                                // activity, so the toast is shown only while an activity is
                                // attached.
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.text_purchase_verifying), Toast.LENGTH_SHORT).show();
                                }

                                // Draws the list again; setupList returns at once if the fragment
                                // is no longer added.
                                setupList();
                            }
                        }
                    },
                    id);
        } catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Replaces the pack list with the one given and draws it. The list passed in may later have
     * its 50-credit entry removed in place.
     */
    public void setupList(List<APICreditPackDetails> packs) {
        this.creditPacks = packs;
        setupList();
    }

    /**
     * Rebuilds the whole screen from the application state: the banner, the removal of the
     * 50-credit pack, the bonus offer list and its adapter, and then row 0 and rows 1 to 5. It
     * returns early when the fragment is not added, because it needs the activity and its
     * resources.
     */
    private synchronized void setupList() {
        if (!isAdded()) return;

        // Brings back the pack layout that showProgress hid, whether from onCreateView or from
        // takeAction.
        hideProgress();

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context localizedContext = KaaveFaliApplication.getAppContextWrapper();

        // Check for banner
        if (app.getStoreBanner() != null && !app.getStoreBanner().isEmpty()) {
            bannerImage.setVisibility(View.VISIBLE);
            bannerImage.setImageURI(Uri.parse(app.getStoreBanner()));
            // A click listener is attached only when a non-empty link exists; the link is parsed
            // and opened with ACTION_VIEW, and any failure is logged.
            if (app.getStoreBannerLink() != null && !app.getStoreBannerLink().isEmpty()) {
                bannerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            if (getActivity() != null) {
                                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app.getStoreBannerLink())));
                            }
                        } catch (Exception e) {
                            e.getMessage();
                            KaaveCrash.getInstance().log(e);
                        }
                    }
                });
            }
        } else {
            bannerImage.setVisibility(View.GONE);
        }

        // Users with 50 or more credits don't get the 50-credit pack
        if (app.getUserProfile().getCredits() >= 50) {
            for (APICreditPackDetails currentDetails : creditPacks) {
                if (currentDetails.getCreditCount().equals(50)) {
                    creditPacks.remove(currentDetails);
                    break;
                }
            }
        }

        // The order of the adds below is the order shown in the dialog. The offer wall needs both
        // the offer wall and ads flags, while the video offer needs only the ads flag.
        availableBonusCredits.clear();
        if (app.getOfferWallEnabled() && app.getArmsEnabled()) {
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_offers, "bonusCreditsForOfferWall", localizedContext.getString(R.string.text_earn_credits_special_offer_name),
                    localizedContext.getString(R.string.text_earn_credits_special_offer_desc), 0));
        }

        if (app.getArmsEnabled()) {
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_video, "bonusCreditsForVideo", localizedContext.getString(R.string.text_earn_credits_video_name),
                    localizedContext.getString(R.string.text_earn_credits_video_desc), 0));
        }

        // Each Phrase fills the {credits} placeholder of its string with the amount. For example,
        // a login bonus of 10 puts 10 into the label.
        if (!app.getUserProfile().isLoggedIn() && app.getBonusCreditsForLogin() > 0) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_login);
            p.put("credits", app.getBonusCreditsForLogin());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_person, "bonusCreditsForLogin", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_login_sub), app.getBonusCreditsForLogin()));
        }

        // The Instagram offer is controlled by the application's own check rather than by a
        // positive amount.
        if (app.canEarnRewardViaInstagram()) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_instagram);
            p.put("credits", app.getBonusCreditsForInstagram());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_instagram_logo, "bonusCreditsForInstagram", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_instagram_sub), app.getBonusCreditsForInstagram()));
        }

        if (app.getBonusCreditsForRating() > 0) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_rating);
            p.put("credits", app.getBonusCreditsForRating());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_star, "bonusCreditsForRating", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_rating_sub), app.getBonusCreditsForRating()));
        }

        if (app.getBonusCreditsForSharing() > 0) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_sharing);
            p.put("credits", app.getBonusCreditsForSharing());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_share, "bonusCreditsForSharing", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_sharing_sub), app.getBonusCreditsForSharing()));
        }

        if (app.getBonusCreditsForInviting() > 0) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_invite);
            p.put("credits", app.getBonusCreditsForInviting());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_share, "bonusCreditsForInviting", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_invite_sub), app.getBonusCreditsForInviting()));
        }

        if (app.getBonusCreditsForPhone() > 0) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_phone);
            p.put("credits", app.getBonusCreditsForPhone());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_phone, "bonusCreditsForPhone", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_phone_sub), app.getBonusCreditsForPhone()));
        }

        // The survey offer needs a positive amount and also a non-empty survey id, the same id
        // that displayBonusSurvey launches.
        if (app.getBonusCreditsForSurvey() > 0 && app.getSurveyBonus() != null && !app.getSurveyBonus().isEmpty()) {
            Phrase p = Phrase.from(localizedContext, R.string.text_label_offer_survey);
            p.put("credits", app.getBonusCreditsForSurvey());
            availableBonusCredits.add(new FreeCreditsOption(R.drawable.ic_survey, "bonusCreditsForSurvey", p.format().toString(),
                    localizedContext.getString(R.string.text_label_offer_survey_sub), app.getBonusCreditsForPhone()));
        }

        final Context context = getActivity();
        // The adapter gets an array snapshot, but getView reads the live list, so the position
        // check below protects against the list shrinking after the adapter was built.
        final FreeCreditsOption[] freeCreditsOptions = availableBonusCredits.toArray(new FreeCreditsOption[availableBonusCredits.size()]);
        freeCreditsOptionsAdapter = new ArrayAdapter<FreeCreditsOption>(context,
                android.R.layout.select_dialog_item, android.R.id.text1, freeCreditsOptions) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates the app's own item layout and does not use the platform layout given to
                // the constructor; a recycled view is reused as it is.
                if (convertView == null && getActivity() != null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.partial_bonus_credits_list_item, parent, false);
                }

                TextView textName = (TextView) convertView.findViewById(R.id.textName);
                TextView textDesc = (TextView) convertView.findViewById(R.id.textDesc);
                ImageView imageIcon = (ImageView) convertView.findViewById(R.id.imageIcon);

                if (availableBonusCredits.size() > position) {
                    FreeCreditsOption option = availableBonusCredits.get(position);

                    textName.setText(option.name);
                    textDesc.setText(option.desc);
                    imageIcon.setImageResource(option.icon);

                }

                return convertView;
            }
        };

        // Hides every row first, so that rows beyond the current pack count do not stay visible
        // with content from an earlier render.
        for (CreditPackRow row : creditPackRows) { // Reset all rows
            row.setVisibility(View.GONE);
        }

        // Row 0 becomes the free-credits entry when at least one offer exists. Otherwise
        // hideBonusRow(false) hides it without fetching packs again.
        CreditPackRow hiddenPackRow = creditPackRows.get(0);
        if (availableBonusCredits.size() > 0) {
            hiddenPackRow.setName(localizedContext.getString(R.string.text_earn_credits_pack_nme));
            hiddenPackRow.setDesc(localizedContext.getString(R.string.text_earn_credits_pack_desc));
            hiddenPackRow.setPrice(localizedContext.getString(R.string.text_earn_credits_pack_action));
            hiddenPackRow.setVisibility(View.VISIBLE);
            hiddenPackRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    displayFreeCreditsOptions();
                }
            });
        } else {
            hideBonusRow(false);
        }

        // Pack i goes to row i+1, and the loop stops once i+1 reaches the row count. For example,
        // with seven packs only packs 0 to 4 are shown, in rows 1 to 5.
        for (int i = 0; i < creditPacks.size(); i++) {
            if (i + 1 >= creditPackRows.size()) break;

            APICreditPackDetails details = creditPacks.get(i);

            CreditPackRow packRow = creditPackRows.get(i + 1);
            packRow.setProductId(details.getProductId());
            packRow.setName(details.getName());
            packRow.setDesc(details.getDetails());
            // A null formatted price also fails this instanceof test. In that case the price is
            // cleared and then looked up by SKU in the application's stored products, and it stays
            // empty if nothing matches.
            if (!(details.getFormattedPrice() instanceof String)) {
                packRow.setPrice("");

                for (SkuDetails skuDetails : app.getStoreProducts()) {
                    if (skuDetails.getSku().equals(details.getProductId())) {
                        packRow.setPrice(skuDetails.getPrice());
                        break;
                    }
                }
            } else {
                packRow.setPrice(details.getFormattedPrice());
            }
            packRow.setVisibility(View.VISIBLE);
            // The listener reads the product id back from the tapped view, so it always uses the
            // id the row holds when it is tapped.
            packRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Tapjoy.trackEvent("Store", "Store_Credits_Pack_Tap", 1);
                    CreditPackRow packRow = (CreditPackRow) view;
                    requestPurchase(packRow.getProductId());
                }
            });
        }
    }

    /**
     * Shows a titleless dialog whose list uses the adapter from the latest setupList. A tap past
     * the end of the current offer list draws the screen again instead of running an action, and
     * the dialog is dismissed in every case. Nothing happens when no activity is attached.
     */
    public void displayFreeCreditsOptions() {
        final Activity activity = getActivity();
        if (activity != null) {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_bonus_credits_options);
            ((TextView) dialog.findViewById(R.id.textBonusCreditsName)).setText(activity.getString(R.string.text_earn_credits_pack_nme));
            ListView list = ((ListView) dialog.findViewById(R.id.listBonusCreditsOptions));

            list.setAdapter(freeCreditsOptionsAdapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {

                    if (availableBonusCredits.size() <= position) {
                        setupList();
                    } else {
                        availableBonusCredits.get(position).takeAction();
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Launches the survey with request code 3566 and adds the installation id as custom data. It
     * runs only when the survey id is non-empty and the fragment is added, and a failure while
     * building the JSON is logged but the survey still launches.
     */
    public void displayBonusSurvey() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        String bonusSurvey = app.getSurveyBonus();

        if (bonusSurvey != null && !bonusSurvey.isEmpty() && isAdded()) {
            SurveyMonkey surveyMonkey = new SurveyMonkey();
            JSONObject customData = new JSONObject();
            try {
                customData.put("installationId", app.getInstallationId());
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
            surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 3566, bonusSurvey, customData);
        }
    }

    /**
     * Asks for a mobile number and sends it for registration only if it is exactly ten digits
     * starting with 5. For example, "5321234567" passes, while "05321234567" fails because it has
     * eleven digits. Trimming removes only surrounding spaces.
     */
    public void displayPhoneNumberEntry() {
        final Activity activity = getActivity();
        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.text_label_phone_verification))
                    .setMessage(activity.getString(R.string.text_label_enter_mobile_number)).setView(editText)
                    .setPositiveButton(getActivity().getString(R.string.text_label_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Phone_Number_Entry", 1);
                            Editable value = editText.getText();

                            // Stored before validation, so a rejected entry still replaces the
                            // number that the PIN step will send.
                            enteredPhoneNumber = value != null ? value.toString().trim() : "";

                            Pattern p = Pattern.compile("^5\\d{9}");
                            Matcher m = p.matcher(enteredPhoneNumber);
                            if (m.matches()) {
                                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                                app.getAPIClientServiceHelper().registerPhoneNumber(enteredPhoneNumber, app);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.text_label_enter_mobile_number_invalid), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(getActivity().getString(R.string.text_label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    public void displayPINEntry() {
        final Activity activity = getActivity();
        final EditText editText = new EditText(activity);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);

        if (activity != null) {
            new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.text_label_phone_verification))
                    .setMessage(activity.getString(R.string.text_label_enter_mobile_pin)).setView(editText)
                    .setPositiveButton(getActivity().getString(R.string.text_label_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Phone_Pin_Entry", 1);
                            Editable value = editText.getText();

                            String enteredPIN = value != null ? value.toString().trim() : "";

                            // matches() requires the whole input to be 4 to 8 digits, so "123" is
                            // rejected and "123456" is accepted.
                            Pattern p = Pattern.compile("\\d{4,8}");
                            Matcher m = p.matcher(enteredPIN);
                            if (m.matches()) {
                                // Uses the activity captured when the dialog was built, and sends
                                // the phone number kept from the earlier phone dialog together
                                // with the PIN.
                                KaaveFaliApplication app = (KaaveFaliApplication) activity.getApplicationContext();
                                app.getAPIClientServiceHelper().confirmPhoneNumber(enteredPhoneNumber, enteredPIN, app);
                            } else if (getActivity() != null) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.text_label_enter_mobile_pin_invalid), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(getActivity().getString(R.string.text_label_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).show();
        }
    }

    /**
     * Returns true only for request code 3566, which marks a survey result as handled. On success
     * the survey id is read before it is cleared, because the completion report needs it. The
     * bonus is then zeroed and the list is drawn again.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3566) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // If the respondent extra is missing or is not valid JSON, the exception skips
                    // every step below, so the survey remains offered.
                    String dataString = data.getStringExtra("smRespondent");
                    JSONObject customData = new JSONObject(dataString);

                    KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    String bonusSurvey = app.getSurveyBonus();
                    app.setSurveyBonus(null);
                    app.getAPIClientServiceHelper().addSurveyCompletion(bonusSurvey, app);
                    app.setBonusCreditsForSurvey(0);
                    setupList();
                } catch (Exception e) {
                    e.getMessage();
                }
            } else {
                // For cancelled or failed results, the error object is read from the intent's
                // "smError" extra.
                SMError smError = (SMError) data.getSerializableExtra("smError");
                smError.getDescription();
            }
            return true;
        }

        return false;
    }

    /**
     * Starts link generation before the prompt appears, so the link may already be ready when the
     * user confirms; confirming opens the share flow.
     */
    private void inviteFriends() {
        requestInvitationUrl();
        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setContentText(getActivity().getString(R.string.text_label_invite_intro))
                .setConfirmText(getActivity().getString(R.string.text_label_yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        displayInvitationIntent();
                    }
                })
                .show();
    }

    /**
     * Works in three states. If a link is ready, it opens a share chooser, reports the request to
     * the API and logs an event. If a link is still pending, it tries again after one second and
     * keeps doing so while the flag is set. Otherwise it shows an "invite not available" toast.
     */
    private void displayInvitationIntent() {
        if (invitationUrl != null) {
            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            try {
                String invitationText = getString(R.string.text_label_invite_invitation) + "\n\n" + invitationUrl;
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.text_askkaave));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, invitationText);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.text_share)));

                // The API report is made once the chooser has been started, whatever the user then
                // picks. An exception at any step is logged and shown as a toast.
                app.getAPIClientServiceHelper().addFreebieRequestLink(app);

                Bundle params = new Bundle();
                params.putString("method", "Branch");
                KaaveAnalytics.getInstance(app).logEvent("invite", params);
            } catch (Exception e) {
                e.getMessage();
                KaaveCrash.getInstance().log(e);
                if (isAdded()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.text_label_invite_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (requestingInvitationUrl) {
            // Link is still being created, try again shortly
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    displayInvitationIntent();
                }
            }, 1000);
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.text_label_invite_not_available), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears any earlier link and marks a request as pending, then builds a private link object
     * keyed by the installation id, with the user's name and id added when present. The async
     * callback always clears the pending flag and stores the URL only on success.
     */
    private void requestInvitationUrl() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        invitationUrl = null;
        requestingInvitationUrl = true;
        try {
            BranchUniversalObject buo = new BranchUniversalObject()
                    .setCanonicalIdentifier("invitations/" + app.getInstallationId())
                    .setTitle(getString(R.string.text_askkaave))
                    .setContentDescription(getString(R.string.text_label_invite_invitation))
                    .setContentImageUrl(getString(R.string.text_label_open_graph_image))
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                    .addContentMetadata("inviterToken", app.getInstallationId());
            if (app.getUserProfile().getName() != null && !app.getUserProfile().getName().isEmpty()) {
                buo.addContentMetadata("inviterName", app.getUserProfile().getName());
            }
            if (app.getUserProfile().getId() != null)
                buo.addContentMetadata("inviterId", app.getUserProfile().getId() + "");

            // Desktop visitors go to the website with "?f=inv" appended, and the link is set to
            // always deep-link.
            LinkProperties linkProperties = new LinkProperties()
                    .setChannel("android")
                    .setFeature("invite")
                    .setStage("1")
                    .addControlParameter("$desktop_url", getString(R.string.text_askkaave_website) + "?f=inv")
                    .addControlParameter("$always_deeplink", "true");
            buo.generateShortUrl(app, linkProperties, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String url, BranchError error) {
                    requestingInvitationUrl = false;

                    if (error != null) {
                        error.getMessage();
                    } else {
                        invitationUrl = url;
                    }
                }
            });
        } catch (Exception e) {
            // Clearing the flag here means displayInvitationIntent shows the unavailable toast
            // instead of retrying forever.
            requestingInvitationUrl = false;
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * Loads an interstitial for the "OFFERWALL" placement. The listener hides the progress spinner
     * when the ad is ready, is dismissed or fails, which undoes the showProgress call made by
     * takeAction.
     */
    private void showOfferWall() {
        new AdMediatorInterstitial(getActivity(), "OFFERWALL",
                new AdMediatorAdListener() {
                    @Override
                    public void onReady(String placementId, int networkId) {
                        hideProgress();
                    }

                    @Override
                    public void onShown(String placementId) {

                    }

                    @Override
                    public void onDismiss(String placementId) {
                        hideProgress();
                    }

                    @Override
                    public void onFail(int errorCode) {
                        hideProgress();
                    }

                    @Override
                    public void onClicked(String placementId) {

                    }

                    @Override
                    public void onComplete(String placementId) {

                    }
                }).refreshAd(true);
    }

    /**
     * Dereferences creditPacksLayout without a check, so it can only be called after onCreateView
     * has bound the views.
     */
    private void showProgress() {
        if (creditsPacksProgress != null)
            creditsPacksProgress.setVisibility(View.VISIBLE);
        creditPacksLayout.setVisibility(View.GONE);
    }

    /**
     * Both views are null-checked, so calling it before the views are bound does nothing.
     */
    void hideProgress() {
        if (creditsPacksProgress != null)
            creditsPacksProgress.setVisibility(View.GONE);
        if (creditPacksLayout != null)
            creditPacksLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Implemented by the host activity; switchToLogin is called when the user picks the login
     * bonus.
     */
    public interface StoreCreditsFragmentDelegate {
        void switchToLogin();
    }

    /**
     * One bonus offer in the dialog. As an inner class it can reach the fragment's methods, and
     * toString returns the name so the adapter's default text is the offer's label.
     */
    public class FreeCreditsOption {
        public final int icon;
        public final String offer;
        public final String name;
        public final String desc;

        public FreeCreditsOption(Integer icon, String offer, String name, String desc, Integer value) {
            this.icon = icon;
            this.offer = offer;
            this.name = name;
            this.desc = desc;
        }

        /**
         * Chooses an action by comparing the offer key with each known key. Instagram, rating and
         * sharing report to the API and zero their bonus before drawing the list again; sharing
         * does this only when its callback signals success. The survey branch runs only on API
         * level 21 and above. An unmatched key does nothing.
         */
        public void takeAction() {
            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            Context localizedContext = KaaveFaliApplication.getAppContextWrapper();

            if (offer.equals("bonusCreditsForOfferWall")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Offerwall", 1);
                StoreCreditsFragment.this.showProgress();
                showOfferWall();
            } else if (offer.equals("bonusCreditsForVideo")) {
                // Nothing in this method hides the spinner again afterwards; it goes away on the
                // next setupList or hideProgress call.
                StoreCreditsFragment.this.showProgress();
                AdMediator.getInstance().showAd(StoreCreditsFragment.this.getActivity(), AdMediator.AdPlacement.CREDITS_STORE);
            } else if (offer.equals("bonusCreditsForLogin")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Login", 1);
                delegate.switchToLogin();
            } else if (offer.equals("bonusCreditsForInstagram")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Instagram", 1);

                PackageManager pm = app.getPackageManager();
                // A launch intent exists only when the Instagram app is installed, and without it
                // only a toast is shown.
                Intent appIntent = pm.getLaunchIntentForPackage("com.instagram.android");

                if (appIntent != null) {
                    final String uri = localizedContext.getString(R.string.text_instagram_account);
                    try {
                        // Tries the profile inside the app first and falls back to the web profile
                        // if no activity can handle the app-specific intent.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + uri));
                        intent.setPackage("com.instagram.android");

                        StoreCreditsFragment.this.startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        StoreCreditsFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://instagram.com/" + uri)));
                    }

                    app.getAPIClientServiceHelper().addInstagramFollow(StoreCreditsFragment.this.getActivity());

                    app.setBonusCreditsForInstagram(0);
                    setupList();
                } else {
                    Toast.makeText(StoreCreditsFragment.this.getActivity(),
                            localizedContext.getString(R.string.text_you_do_not_have_instagram),
                            Toast.LENGTH_SHORT).show();
                }
            } else if (offer.equals("bonusCreditsForRating")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Rate", 1);

                app.getAPIClientServiceHelper().addAppRating(StoreCreditsFragment.this.getActivity());

                AppRater.displayMarket(StoreCreditsFragment.this.getActivity());
                app.setBonusCreditsForRating(0);
                setupList();
            } else if (offer.equals("bonusCreditsForSharing")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Share", 1);

                AppTeller.tellViaFacebook(StoreCreditsFragment.this.getActivity(), new Handler.Callback() {

                    @Override
                    public boolean handleMessage(Message msg) {
                        // The share is rewarded only when the callback's arg1 is positive.
                        if (msg.arg1 > 0) {
                            app.getAPIClientServiceHelper().addAppSharing(StoreCreditsFragment.this.getActivity());
                            app.setBonusCreditsForSharing(0);
                            setupList();
                        }
                        return false;
                    }
                });

            } else if (offer.equals("bonusCreditsForInviting")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Invite", 1);
                inviteFriends();
            } else if (offer.equals("bonusCreditsForPhone")) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Phone", 1);
                displayPhoneNumberEntry();
            } else if (offer.equals("bonusCreditsForSurvey") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Tapjoy.trackEvent("Store", "Store_Credits_Bonus_Survey", 1);
                displayBonusSurvey();
            }
        }

        @Override
        public String toString() {
            return this.name;
        }
    }
}
