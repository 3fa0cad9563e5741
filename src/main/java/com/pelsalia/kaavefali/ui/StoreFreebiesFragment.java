/*
 * Shows a store screen of up to six tappable rows: an optional bonus row that leads to sharing an
 * invite link, followed by freebie packs that cost credits. onCreateView binds the rows and either
 * fills them from the application's cached pack list or shows a spinner and asks the API helper to
 * fetch the packs; setupList fills them whenever it is called with a list. Tapping the bonus row
 * starts a Branch short-link request and shows a confirm dialog; confirming polls once a second
 * until the link exists or the request has ended, then opens a share chooser. Tapping a pack
 * compares the user's credits with the pack's cost, then either offers the credits store through
 * the host's delegate or confirms and asks the API helper to buy the pack.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.api.APIFreebiePackDetails;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * The host activity must implement StoreFreebiesFragmentDelegate; onAttach enforces this so the
 * credits-offer dialog can call the delegate.
 */
public class StoreFreebiesFragment extends Fragment {

    private static final String TAG =  LogUtils.makeLogTag("StoreFreebiesFragmnt");

    // UI Elements
    private SimpleDraweeView bannerImage;
    private LinearLayout packsLayout;
    private ProgressBar packsProgress;
    private TextView storeDescriptionText;
    private StoreFreebiesFragmentDelegate delegate;
    /**
     * Rows in layout order: index 0 is kept for the bonus offer and indexes 1 to 5 for packs, so
     * at most five packs are ever shown.
     */
    private List<CreditPackRow> packRows = new LinkedList<CreditPackRow> ();

    /**
     * Null until a Branch callback succeeds. It is reset to null at the start of every new
     * request, so a link from an earlier tap is never reused.
     */
    private String invitationUrl = null;
    /**
     * True from the start of requestInvitationUrl until its callback or exception. While it stays
     * true, displayFreebiesIntent keeps retrying instead of failing.
     */
    private boolean requestingInvitationUrl = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_store_freebies, container, false);

        // The cast requires the application class to be KaaveFaliApplication. getActivity is
        // non-null here because the view is only created while the fragment is attached.
        KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        Context context  = KaaveFaliApplication.getAppContextWrapper();

        bannerImage = rootView.findViewById(R.id.store_banner_imageview);
        packsLayout = rootView.findViewById(R.id.store_packs_layout);
        packsProgress = rootView.findViewById(R.id.store_packs_progress);
        storeDescriptionText = rootView.findViewById(R.id.store_description_text);

        // The list outlives the view. Without the clear, a second onCreateView would leave twelve
        // rows, and the first six would belong to the discarded view.
        packRows.clear();
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_1));
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_2));
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_3));
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_4));
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_5));
        packRows.add((CreditPackRow) rootView.findViewById(R.id.store_pack_row_6));

        storeDescriptionText.setText(context.getString(R.string.store_description));
        // The banner is hidden on every creation and is never shown by this fragment.
        bannerImage.setVisibility(View.GONE);

        //
        // Load freebie pack information
        //

        List<APIFreebiePackDetails> freebiePacks = app.getFreebiePacks();

        // With a null or empty cache, the rows stay hidden behind the spinner until something
        // outside this fragment calls setupList with the fetched packs.
        if (freebiePacks == null || freebiePacks.size() == 0) {
            packsProgress.setVisibility(View.VISIBLE);
            packsLayout.setVisibility(View.GONE);
            app.getAPIClientServiceHelper().getPacks(app);
        } else {
           setupList(freebiePacks);
        }

        //
        // Analytics
        //

        Tapjoy.trackEvent("Store", "Store_Freebies_Display", 1);

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            if (context instanceof StoreFreebiesFragmentDelegate) {
                delegate = (StoreFreebiesFragmentDelegate) context;
            } else {
                throw new ClassCastException(context.toString()
                        + " must implement StoreFreebiesFragmentDelegate");
            }
        } catch (ClassCastException e) {
            throw e;
        }
    }

    /**
     * Every row is hidden first, so a row from an earlier call that no longer has data stays
     * hidden. Pack i then goes to row i + 1. For example, with seven packs, rows 1 to 5 show packs
     * 0 to 4, and packs 5 and 6 are not shown.
     */
    public void setupList(List<APIFreebiePackDetails> freebiePacks) {

        packsProgress.setVisibility(View.GONE);

        packsLayout.setVisibility(View.VISIBLE);

        for (CreditPackRow r : packRows) {
            r.setVisibility(View.GONE);
        }

        // The application-level context is used here instead of getActivity(), so filling the rows
        // does not depend on the fragment being attached at that moment.
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        //
        // The first row holds the bonus freebies offer, when there is one.
        //

        CreditPackRow bonusRow = packRows.get(0);

        // When the bonus count is zero or negative, row 0 stays hidden from the loop above, and
        // its text and listener are left as they were.
        if (app.getBonusFreebiesForRequests() > 0) {
            // This row carries a product id rather than a pack id and opens the invite flow. Its
            // listener never reaches purchasePack.
            bonusRow.setProductId("bonusFreebiesForRequests");
            bonusRow.setPrice(context.getString(R.string.free_price_label));
            bonusRow.setName(context.getString(R.string.bonus_freebies_title));
            bonusRow.setDesc(context.getString(R.string.bonus_freebies_description));
            bonusRow.setVisibility(View.VISIBLE);
            bonusRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    askForFreebies();
                }
            });
        }

        for (int i = 0; i < freebiePacks.size(); i++) {

            // The offset skips row 0, which is reserved for the bonus offer even when that offer
            // is hidden.
            int rowIndex = i + 1;

            // The guard stops the list from indexing past the six rows when more than five packs
            // arrive.
            if (rowIndex < packRows.size()) {
                CreditPackRow row = packRows.get(rowIndex);

                APIFreebiePackDetails pack = freebiePacks.get(i);
                row.setPackId(pack.getId());
                row.setName(pack.getName());
                row.setDesc(pack.getDetails());

                // getCost must be an Integer for the int argument below to compile, so this test
                // fails only when the cost is null; that pack gets a blank price. Otherwise the
                // plural resource chooses its wording from the cost, for example 1 versus 3.
                if (pack.getCost() instanceof Integer) {
                    // A trailing newline is appended to the plural text before it is set as the
                    // row's price.
                    String price = context.getResources().getQuantityString(R.plurals.free_pack_n_frees, pack.getCost(), pack.getCost()) + "\n";
                    row.setPrice(price);
                } else {
                    row.setPrice("");
                }

                row.setVisibility(View.VISIBLE);

                // The listener reads the id back from the tapped row instead of capturing the
                // pack. purchasePack then looks it up again in the application's current cached
                // list.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Tapjoy.trackEvent("Store", "Store_Freebies_Pack_Tap", 1);
                        CreditPackRow cpr =  (CreditPackRow) v;
                        purchasePack(cpr.getPackId());
                    }
                });

                String productId = String.valueOf(pack.getId());

            }
        }
    }

    /**
     * The link request starts before the dialog opens, so Branch can build the link while the user
     * reads it. Only the confirm button is wired; dismissing the dialog otherwise leaves the
     * request running with no share.
     */
    private void askForFreebies() {

        requestInvitationUrl();

        new SweetAlertDialog(getActivity(), SweetAlertDialog.NORMAL_TYPE)
                .setContentText(getActivity().getString(R.string.text_ask_for_freebies))
                .setConfirmText(getActivity().getString(R.string.text_yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {

                        sDialog.dismiss();
                        // The link may still be pending at this point; displayFreebiesIntent
                        // handles the pending, ready and failed cases.
                        displayFreebiesIntent();
                    }
                })
                .show();
    }

    /**
     * Three outcomes: link ready means share it; request still running means check again in one
     * second; otherwise show an "unable to process" toast.
     */
    private void displayFreebiesIntent() {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        if (invitationUrl != null) {

            try {

                String message =  context.getString(R.string.text_invite_messaage);

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.text_invite_subject));
                // The shared text is the invite message, then a blank line, then the link.
                share.putExtra(Intent.EXTRA_TEXT, message + "\n\n" + invitationUrl );
                startActivity(Intent.createChooser(share, context.getString(R.string.find_kaave_friend)));

                // The server is told about the request link as soon as the chooser opens, whether
                // or not the user actually picks a target.
                app.getAPIClientServiceHelper().addFreebieRequestLink(app);

                Bundle params = new Bundle();
                params.putString("method", "Branch");
                KaaveAnalytics.getInstance(app).logEvent("invite", params);

            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
                // isAdded is checked because this code can run from a delayed retry after the
                // fragment has left its activity.
                if (isAdded()) {
                    Toast.makeText(getActivity(), context.getString(R.string.text_invite_unable_to_process), Toast.LENGTH_SHORT).show();
                }
            }
        } else {

            // Each retry calls this method again, so polling repeats every second until the Branch
            // callback or an exception clears the flag. The no-argument Handler posts to the
            // looper of the current thread, which is the UI thread here.
            if (requestingInvitationUrl) {
                // The link is still being created; try again shortly
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        displayFreebiesIntent();
                    }
                }, 1000);

            } else {
                // Reached when link creation failed, either through a BranchError or an exception
                // while building the request.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), context.getString(R.string.text_invite_unable_to_process), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


    /**
     * The URL is cleared and the flag set before the asynchronous call, so a confirm tap waits for
     * this request rather than sharing an older link. Each call adds a fresh upper-cased random
     * request token, which makes every invite link distinct, while the canonical id stays tied to
     * the installation id.
     */
    private void requestInvitationUrl() {

        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        Context context = KaaveFaliApplication.getAppContextWrapper();

        invitationUrl = null;
        requestingInvitationUrl = true;

        try {

            BranchUniversalObject buo = new BranchUniversalObject()
                    .setCanonicalIdentifier("invitations/" + app.getInstallationId())
                    .setTitle(getString(R.string.text_invite_subject))
                    .setContentDescription(getString(R.string.text_invite_messaage))
                    .setContentImageUrl(getString(R.string.kaavefali_banner_url))
                    .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PRIVATE)
                    .addContentMetadata("requesterToken", app.getInstallationId())
                    .addContentMetadata("requestToken", UUID.randomUUID().toString().toUpperCase());

            // The requester name is added only when it is neither null nor empty.
            if (app.getUserProfile().getName() != null && !app.getUserProfile().getName().isEmpty()) {
                buo.addContentMetadata("requesterName", app.getUserProfile().getName());
            }

            // The id is turned into a string by concatenating it with an empty string.
            if (app.getUserProfile().getId() != null) {
                buo.addContentMetadata("requesterId", "" + app.getUserProfile().getId());
            }

            LinkProperties lp = new LinkProperties()
                    .setChannel("android")
                    .setFeature("cups")
                    .setStage("1")
                    .addControlParameter("$desktop_url", getString(R.string.kaave_site_referer_1) + "?f=gft")
                    .addControlParameter("$always_deeplink", "true");

            buo.generateShortUrl(app, lp,
                    new Branch.BranchLinkCreateListener() {

                        @Override
                        public void onLinkCreate(String invitationUrlGen, BranchError error) {

                            // The flag is cleared on success and on error alike. After an error
                            // the URL stays null, so the next poll shows the failure toast instead
                            // of retrying.
                            requestingInvitationUrl = false;

                            if (error == null) {
                                invitationUrl = invitationUrlGen;
                            }
                        }
                    });

        } catch (Exception e) {
            // Clearing the flag here also stops a waiting displayFreebiesIntent from retrying
            // forever when the request could not even be started.
            requestingInvitationUrl = false;
            KaaveCrash.getInstance().log(e);
        }

    }

    /**
     * Packs are matched with equals on the boxed ids, so ids match by value, and the first pack
     * that matches is used.
     */
    private void purchasePack(final Long packId) {

        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        List<APIFreebiePackDetails>  freebiePacks = app.getFreebiePacks();

        Bundle params = new Bundle();
        params.putString("pack", String.valueOf(packId));
        KaaveAnalytics.getInstance(app).logEvent("freebiepacks_select", params);

        APIFreebiePackDetails freebiePackDetails = null;

        for (APIFreebiePackDetails fpd : freebiePacks) {
            if (fpd.getId().equals(packId)) {
                freebiePackDetails = fpd;
                break;
            }
        }

        //
        // Verify the user has enough credits to perform this activity
        //

        if (app.getUserProfile().getCredits() < freebiePackDetails.getCost()) {

            // A pack costs more than the user's credits. For example, with 2 credits and a cost of
            // 5, the credits-store offer appears; with 5 credits and a cost of 5, the purchase
            // confirmation appears instead.
            Tapjoy.trackEvent("Store", "Store_Freebies_Credit_Offer", 1);

            new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getActivity().getString(R.string.text_store_sorry))
                    .setContentText(getActivity().getString(R.string.text_store_not_enough_freebies))
                    .setConfirmText(getActivity().getString(R.string.text_credits_store_button))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            sDialog.dismiss();

                            Tapjoy.trackEvent("Store", "Store_Freebies_Credit_Offer_Confirm", 1);

                            // The delegate was set in onAttach from the host activity.
                            delegate.switchToCreditsStore();
                        }
                    })
                    .setCancelText(getActivity().getString(R.string.text_no))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            Tapjoy.trackEvent("Store", "Store_Freebies_Credit_Offer_Cancel", 1);

                            sDialog.dismiss();
                        }
                    })
                    .show();

        } else {
            // Phrase fills the {credits} and {pack} placeholders in the resource string to build
            // the confirmation text.
            Phrase phrase = Phrase.from(getActivity(), R.string.text_purchase_freebies);
            phrase.put("credits", freebiePackDetails.getCost().toString());
            phrase.put("pack", freebiePackDetails.getName());

            String purchaseFreebiesMessage = phrase.format().toString();

            new SweetAlertDialog(getActivity())
                    .setTitleText(getActivity().getString(R.string.reading_confirmation_title))
                    .setContentText(purchaseFreebiesMessage)
                    .setConfirmText(getActivity().getString(R.string.text_yes))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            sDialog.dismiss();

                            Tapjoy.trackEvent("Store", "Store_Freebies_Pack_Purchase_Confirm", 1);

                            // The purchase is requested only after confirmation. This fragment
                            // does not change the credit balance itself; that is left to the API
                            // helper.
                            app.getAPIClientServiceHelper().purchaseFreebies(packId, app);

                            Bundle params = new Bundle();
                            params.putString("pack", String.valueOf(packId));
                            KaaveAnalytics.getInstance(app).logEvent("freebiepacks_purchase", params);
                        }
                    })
                    .setCancelText(getActivity().getString(R.string.text_cancel))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {

                            Tapjoy.trackEvent("Store", "Store_Freebies_Pack_Purchase_Cancel", 1);
                            sDialog.dismiss();
                        }
                    })
                    .show();
        }

    }

    /**
     * Implemented by the host activity so this fragment can send the user to the credits store.
     */
    public interface StoreFreebiesFragmentDelegate {
        void switchToCreditsStore();
    }
}
