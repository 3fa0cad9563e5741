/*
 * Offers the user two discounted credit packs and buys the chosen one through in-app billing.
 * onCreateView reads the submission, the offer kind and the pack list from the arguments, binds
 * the views and starts billing setup. Once setup succeeds, checkProducts asks the store for prices
 * and setupViews redraws with them. With fewer than two packs, setupViews shows a spinner and
 * requests packs instead. A row tap opens a confirm dialog and then requestPurchase, and nextStep
 * or goBack routes the result through the host's delegate.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.api.APICreditPackDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGD;
import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;

public class CreditPackOfferFragment extends Fragment {

	private static final String TAG = LogUtils.makeLogTag("CreditPackOfferFrgmt");

	public TextView titleLabel;
	public TextView descLabel;
	public ImageView tellerImage;

	public LinearLayout creditPacksLayout;
	public RelativeLayout firstPackRow;
	public RelativeLayout secondPackRow;
	public RelativeLayout cancelRow;

	public TextView firstPackName;
	public TextView firstPackCost;
	public TextView secondPackName;
	public TextView secondPackCost;

	public ProgressBar progressBar;

	/**
	 * Host activity, cast in onAttach; every screen change this fragment makes goes through it.
	 */
	private CreditPackOfferFragmentDelegate delegate = null;
	IabHelper mHelper;
	/**
	 * Loaded from the database in onCreateView when arguments are present. When non-null, goBack
	 * and nextStep return to that submission's details instead of teller selection or the list.
	 */
	private Submission submission = null;

	// Inputs from Launcher
	private String discountOffer = null;

	// API Calls
	private List<APICreditPackDetails> discountedPacks = new LinkedList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();

		// Get the Item ID from the fragment arguments.
		Long submissionId = null;
		Bundle parameters = getArguments();
		if (parameters != null) {
			submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
		}

		if (submissionId != null) {
			submission =  app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
		}

		// Offer kind. "auto" or "discount" switches the teller image and description in
		// setupViews, and only "discount" sends goBack to the submissions list.
		discountOffer = getArguments() != null ?  getArguments().getString("EXTRA_DISCOUNT_OFFER") : null;

		// The empty default list is replaced only when the key exists, so this path never sets the
		// list to null.
		if (getArguments() != null && getArguments().containsKey("EXTRA_DISCOUNTED_PACKS")) {
			discountedPacks = getArguments().getParcelableArrayList("EXTRA_DISCOUNTED_PACKS");
		}

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_credit_pack_offer, container,false);

		creditPacksLayout = view.findViewById(R.id.credit_packs_layout);
		firstPackRow = view.findViewById(R.id.first_pack_row);
		secondPackRow = view.findViewById(R.id.second_pack_row);
		cancelRow = view.findViewById(R.id.cancel_pack_row);

		firstPackName = view.findViewById(R.id.first_pack_name);
		firstPackCost = view.findViewById(R.id.first_pack_cost);
		secondPackName = view.findViewById(R.id.second_pack_name);
		secondPackCost = view.findViewById(R.id.second_pack_cost);
		descLabel = view.findViewById(R.id.label_desc);
		titleLabel = view.findViewById(R.id.label_title);
		tellerImage = view.findViewById(R.id.vendor_image);
		progressBar = view.findViewById(R.id.progress_bar);

		mHelper = new IabHelper(app, "NOThiNG_tO_SEE_hERE");
		// Billing setup is asynchronous and its listener can run after onCreateView returns. So
		// setupViews below draws first from the argument packs, and checkProducts redraws once
		// prices arrive.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// Without billing the offer cannot be used, so the fragment navigates away at
				// once.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					LOGD(TAG, "Problem setting up in-app billing: " + result.getMessage());
					goBack();
				} else {
					checkProducts();
				}
			}
		});


		// First draw: either the spinner with a pack request, or both packs with whatever price
		// data they already carry.
		setupViews();

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			// The cast fails at attach time, so later delegate calls need no type checks.
			delegate = (CreditPackOfferFragmentDelegate) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement CreditPackOfferFragmentDelegate");
		}
	}

	/**
	 * Only replaces the list; it neither queries prices nor redraws, so checkProducts or
	 * setupViews has to follow for the new packs to appear.
	 */
	public void updateDiscountedPacks(List<APICreditPackDetails> packs) {
		discountedPacks = packs;
	}

	public void checkProducts() {
		// With nothing to price it returns without redrawing, leaving whatever setupViews last
		// displayed.
		if (discountedPacks.isEmpty()) {
			return;
		}

		List<String> productIds = new LinkedList<>();
		for (APICreditPackDetails pack : discountedPacks) {
			productIds.add(pack.getProductId());
		}
		try {
			// true asks for product details along with purchases, for the product id of every
			// offered pack.
			mHelper.queryInventoryAsync(true, productIds, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {
					// On failure the packs keep their earlier price data and the view is not
					// redrawn.
					if (result.isFailure()) {
						LOGD(TAG, "Inventory query failed: " + result.getMessage());
						KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
						return;
					}

					// This fetches additional details
					for (APICreditPackDetails pack : discountedPacks) {
						// Packs the store returned no details for are left unchanged.
						if (inv.hasDetails(pack.getProductId())) {
							SkuDetails details = inv.getSkuDetails(pack.getProductId());
							// We have the details, we can display the price
							long priceMicros = details.getPriceAmountMicros();
							// Store prices come in micros; e.g. 12990000 micros / 1000000 = 12.99,
							// stored together with the currency code and the store's formatted
							// string.
							double price = priceMicros / 1000000d;
							pack.setPriceDetails(price, details.getPriceCurrencyCode(), details.getPrice());
						}
					}

					// Redraw now that prices are filled. This also registers the row click
					// listeners again, replacing the earlier ones.
					setupViews();
				}
			});
		} catch (Exception e) {
			// Errors thrown while starting the query are logged and reported, not rethrown.
			LOGE(TAG, e.getMessage());
			KaaveCrash.getInstance().log(e);
		}
	}


	/**
	 * Renders one of two states. With fewer than two packs it shows the spinner and asks the API
	 * helper for packs. Otherwise it fills both rows, picks the teller art and text by offer kind,
	 * wires the rows and shows the options.
	 */
	private void setupViews() {
		KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();

		if (discountedPacks.size() < 2) {
			displayProgress();
			// The result of this request does not come back to this method; updateDiscountedPacks
			// is this fragment's entry point for a new list.
			appContext.getAPIClientServiceHelper().getPacks(appContext);
			return;
		}

		// Get the first/second packs and fill them accordingly
		if (getLesserPack() != null) {
			// Row 0 shows the pack with the fewest credits and row 1 the pack with the most,
			// whatever order the list has; selection uses the same lookups.
			firstPackName.setText(getLesserPack().getDetails());
			firstPackCost.setText(getLesserPack().getFormattedPrice());
		}

		if (getGreaterPack() != null) {
			secondPackName.setText(getGreaterPack().getDetails());
			secondPackCost.setText(getGreaterPack().getFormattedPrice());
		}

        // Both branches set the same title. Only the image and description change, with the "with
        // amount" description for the auto and discount offers.
        if ("auto".equals(discountOffer) || "discount".equals(discountOffer)) {
			tellerImage.setImageResource(R.drawable.ic_kaavefalcisi);
            titleLabel.setText(appContextWrapper.getString(R.string.discount_offer_warning));
            descLabel.setText(appContextWrapper.getString(R.string.discount_offer_desc_with_amount));
        } else {
			tellerImage.setImageResource(R.drawable.ic_falcibaci);
            titleLabel.setText(appContextWrapper.getString(R.string.discount_offer_warning));
            descLabel.setText(appContextWrapper.getString(R.string.discount_offer_desc));
        }

		firstPackRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Select", 1);
				selectedRowWithIndex(0);
			}
		});

		secondPackRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Select", 1);
				selectedRowWithIndex(1);
			}
		});

		cancelRow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Cancel", 1);
				selectedRowWithIndex(-1);
			}
		});

		displayOptions();
	}

	/**
	 * Linear scan for the fewest credits; an empty list gives null. The strict > keeps the first
	 * of equal minima; e.g. credits 10, 5, 5 return the first 5-credit pack.
	 */
	private APICreditPackDetails getLesserPack() {
		APICreditPackDetails details = null;
		for (APICreditPackDetails dynamicDetails : discountedPacks) {
			if (details == null || details.getCreditCount() > dynamicDetails.getCreditCount()) {
				details = dynamicDetails;
			}
		}
		return details;
	}

	/**
	 * Mirror of getLesserPack with a strict <, so the first of equal maxima wins. If every pack
	 * has the same count, both rows show the same pack.
	 */
	private APICreditPackDetails getGreaterPack() {
		APICreditPackDetails details = null;
		for (APICreditPackDetails dynamicDetails : discountedPacks) {
			if (details == null || details.getCreditCount() < dynamicDetails.getCreditCount()) {
				details = dynamicDetails;
			}
		}
		return details;
	}

	/**
	 * Swaps the spinner for the pack list. Each time it runs, including after a failed purchase,
	 * it also resets the submission wizard to the falcibaci teller in text mode.
	 */
	public void displayOptions() {
		progressBar.setVisibility(View.GONE);

		creditPacksLayout.setVisibility(View.VISIBLE);
		titleLabel.setVisibility(View.VISIBLE);
		descLabel.setVisibility(View.VISIBLE);

		// switch to falcibaci & normal mode
		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		storage.setTeller(AppTeller.FALCIBACI);
		storage.setReadingMode(KaaveFaliApplication.ReadingMode.TEXT);

	}

	/**
	 * Inverse of displayOptions: hides the pack list and labels behind the spinner and leaves the
	 * wizard state alone.
	 */
	public void displayProgress() {
		progressBar.setVisibility(View.VISIBLE);

		creditPacksLayout.setVisibility(View.GONE);
		titleLabel.setVisibility(View.GONE);
		descLabel.setVisibility(View.GONE);
	}

	@SuppressLint("StringFormatInvalid")
	private void selectedRowWithIndex(int index) {
		APICreditPackDetails pack = null;
		// Any index other than 0 or 1 leaves pack null; cancel passes -1.
		switch (index) {
			case 0:
				pack = getLesserPack();
				break;
			case 1:
				pack = getGreaterPack();
				break;
		}

		final APICreditPackDetails selectedPack = pack;
		// Cancel, an empty list or a pack without store price data all leave through goBack
		// instead of opening the dialog.
		if (selectedPack == null || selectedPack.getFormattedPrice() == null) {
			goBack();
			return;
		}

		Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();

		Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Purchase_Offer", 1);

		// The purchase starts only after the user confirms, and the dialog text includes the
		// store's formatted price.
		SweetAlertDialog purchaseAlert = new SweetAlertDialog(getActivity())
				.setTitleText(Phrase.from(appContextWrapper, R.string.dialog_title_please_confirm).format().toString())
				.setContentText(Phrase.from(appContextWrapper, R.string.dialog_desc_buy_credits).put("price", selectedPack.getFormattedPrice()).format().toString())
				.setConfirmText(Phrase.from(appContextWrapper, R.string.dialog_confirm_ok).format().toString())
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Purchase_Offer_Confirm", 1);
						// The spinner shows before the purchase flow starts; the purchase callback
						// restores the options on failure.
						displayProgress();
						requestPurchase(selectedPack.getProductId());
						sDialog.dismiss();
					}
				})
				.setCancelText(Phrase.from(appContextWrapper, R.string.dialog_confirm_cancel).format().toString())
				.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog dialog) {
						Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Purchase_Offer_Cancel", 1);
						// Cancelling only closes the dialog; the offer stays on screen.
						dialog.dismiss();
					}
				});
		purchaseAlert.show();
	}

	/**
	 * Launches the store purchase for one product id and routes the result. Failure shows a toast
	 * and restores the options; success moves on through nextStep.
	 */
	private void requestPurchase(String productId) {
		Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Purchase", 1);
		final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
		final Context appContextWrapper = KaaveFaliApplication.getAppContextWrapper();
		try {
			if (mHelper != null) {
				// Clears the helper's in-progress async marker, so the purchase can start even if
				// an earlier async call, such as the inventory query, is still marked as running.
				mHelper.flagEndAsync();
			}

			// 1000 is the request code for this flow. The last argument combines the installation
			// id with the current time in milliseconds.
			mHelper.launchPurchaseFlow(getActivity(), productId, 1000, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase)
				{
					if (result.isFailure()) {
						LOGD(TAG, "Error purchasing: " + result.getMessage());
						Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Purchase_Cancel", 1);
						Toast.makeText(getActivity(), Phrase.from(appContextWrapper, R.string.toast_purchase_cancelled).format(), Toast.LENGTH_SHORT).show();
						displayOptions();
						return;
					} else {
						Tapjoy.trackEvent("CreditPackOffer", "Credit_Pack_Offer_Confirm", 1);
						nextStep();
					}
				}
			}, app.getInstallationId() + new Date().getTime());
		} catch (Exception e) {
			// Errors from starting the flow are logged and reported, not rethrown.
			LOGE(TAG, e.getMessage());
			KaaveCrash.getInstance().log(e);
		}
	}

	/**
	 * Runs after a successful purchase. With a submission it returns to that submission's details;
	 * without one it goes to teller selection.
	 */
	private void nextStep() {
		if (submission instanceof Submission) {
			displayProgress();
			goBack();
		} else {
			delegate.switchToTellerSelection();
		}
	}

	private void goBack() {
		// A detached fragment has no host to navigate, so it stops here; billing callbacks can
		// arrive after detaching.
		if (getActivity() == null) {
			return;
		}

		// Go back to the details screen
		if (submission instanceof Submission) {

			delegate.switchToSubmissionDetails(submission.getId(), false, null);

		} else {
			// Without a submission, only the "discount" offer returns to the submissions list;
			// "auto" and any other value go to teller selection.
			if ("discount".equals(discountOffer)) {
				delegate.switchToSubmissionsList();
			} else {
				delegate.switchToTellerSelection();
			}
		}
	}

	/**
	 * Navigation the host activity must provide; onAttach rejects a host that lacks it.
	 */
	public interface CreditPackOfferFragmentDelegate {
		void switchToSubmissionDetails(Long submissionId, boolean fromMCY, String fromInstaTeller);
		void switchToSubmissionsList();
		void switchToTellerSelection();
	}
}
