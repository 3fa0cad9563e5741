package com.pelsalia.kaavefali.ui;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.jaltanex.mediation.AdMediatorConfig;
import com.jaltanex.mediation.listener.AdMediatorLaunchListener;
import com.mireto.api.CFMobile;
import com.pelsalia.kaavefali.AppPoll;
import com.pelsalia.kaavefali.FCMJobService;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.FirebaseHelper;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TapJoyHelper;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.api.APISubscriptionDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.delight.android.languages.CustomLanguage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Activity that owns one list fragment and one details slot, and acts as the delegate for every
 * fragment shown in that slot. The broadcast receivers below only touch the details slot when it
 * currently holds the matching fragment type; otherwise the broadcast is dropped.
 */
public class Submissions extends KaaveFaliActivity implements
		AddSubmissionFragment.AddSubmissionFragmentDelegate,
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
		InboxFragment.InboxFragmentDelegate{

    public static final String TAG = LogUtils.makeLogTag("Submissions");

    public Fragment detailsFragment;
    public SubmissionsFragment submissionsFragment;

    public BroadcastReceiver onAdClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				// A missing "placement" extra yields null, and switching on null throws; the catch
				// below records that instead of crashing the receiver.
				AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
				switch (placement) {
					case NOTIFICATION:
						if (submissionsFragment instanceof SubmissionsFragment) {
							submissionsFragment.invalidateNotification();
						}
						break;
					case CREDITS_STORE:
						KaaveFaliApplication context1 = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
						if (detailsFragment instanceof StoreCreditsFragment) {
							((StoreCreditsFragment) detailsFragment).setupList(context1.getCreditPacks());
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

    /**
     * Static, so the question id survives between showing the rewarded video and its completion
     * broadcast, and is shared by every instance of this activity.
     */
    public static Long videoDisplayedForQuestionId = null;

    public BroadcastReceiver onAdCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	try {
				AdMediator.AdPlacement placement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
				if (placement == AdMediator.AdPlacement.QUESTION_REWARDED) {
					KaaveFaliApplication context1 = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
					context1.addPayableQuestionId(videoDisplayedForQuestionId);
					// Cleared after crediting so a later completion broadcast does not credit the
					// same question again.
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
				if(details != null) {
					if (detailsFragment instanceof AddSubmissionFragment) {
						// Sponsorship details are stored only while the submission wizard is open;
						// a result that arrives on any other screen is discarded.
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
			if(detailsFragment instanceof AutoReadingOfferFragment){
				((AutoReadingOfferFragment)detailsFragment).setupViews();
			}
		}
	};

    public BroadcastReceiver onContactMessageAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean success = intent.getBooleanExtra("success", false);

			KaaveFaliApplication context1 = (KaaveFaliApplication) Submissions.this.getApplicationContext();

            if(success) {
				String messageId = intent.getStringExtra("messageId");
				switchToMessageDetails(messageId);
            }
            else{
				// On failure, messaging is re-displayed for the same submission before the toast.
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

			boolean purchaseSuccess = intent.getBooleanExtra("success", false);

			if(purchaseSuccess) {
				com.tapjoy.Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Confirm", 1L);
				KaaveFaliApplication context1 = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
				String productId = intent.getStringExtra("productId");
				for(APISubscriptionDetails details : context1.getSubscriptions()){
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

				// Both outcomes return to the submissions list; on success a toast is shown only
				// for a PLATINUM or GOLD product matched by id.
				switchToSubmissionsList();
			}
			else{
				com.tapjoy.Tapjoy.trackEvent("Subscriptions", "Subscription_Purchase_Cancel", 1L);
				Toast.makeText(Submissions.this, getString(R.string.failed_purchase), Toast.LENGTH_SHORT).show();
				switchToSubmissionsList();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Orientation is fixed before super.onCreate and setContentView so the layout is inflated
		// in the intended orientation.
		if(isPortraitOnly())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		KaaveFaliApplication context = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.app_name));

		// A copy is wrapped, so the stored PendingIntent does not hold the activity's own intent
		// object.
		Intent intent = new Intent(getIntent());
		PendingIntent pi = PendingIntent.getActivity(KaaveFaliApplication.getAppContext(), 0, intent, 0);
		context.setMainActivityIntent(pi);

		setContentView(R.layout.layout_tablet_submissions);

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

		boolean launchedByIntent = processIntent();

		// The poll is checked only on a plain launch, never when processIntent handled an incoming
		// intent, and only from API 21.
		if(!launchedByIntent && (Build.VERSION.SDK_INT) >= 21){
			AppPoll.checkThreshold(this);
		}

		// The details fragment is restored by matching its simple class name, so renaming a
		// fragment class stops it from being restored from older saved state. An unknown or
		// missing name leaves whatever setUpFragment showed.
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
                switchToLoyaltyCard(false);
            } else if (CustomReadingOfferFragment.class.getSimpleName().equals(fragmentName)) {
				// Bundle.getLong returns 0 when the key is absent, so the id is never null here.
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				Boolean customOnly = savedInstanceState.getBoolean("EXTRA_CUSTOM_ONLY", false);
				Boolean iapPayment = savedInstanceState.getBoolean("EXTRA_IAP_PAYMENT", false);
				String teller = savedInstanceState.getString("EXTRA_CUSTOM_READING_TELLER");
				switchToCustomReadingOffer(submissionId, customOnly, null, teller, iapPayment);
            } else if (CustomReadingReadingFragment.class.getSimpleName().equals(fragmentName) ||
                        CustomReadingWaitingFragment.class.getSimpleName().equals(fragmentName) ||
						CustomReadingInvalidFragment.class.getSimpleName().equals(fragmentName) ||
						CustomReadingReadyFragment.class.getSimpleName().equals(fragmentName)) {
				// All four custom reading states restore through the same call with the saved
				// teller.
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				String teller = savedInstanceState.getString("EXTRA_TELLER");
				switchToCustomReading(submissionId, false, teller);
            } else if (SubmissionDetailsFragment.class.getSimpleName().equals(fragmentName)) {
				Long submissionId = savedInstanceState.getLong("EXTRA_SUBMISSION_ID");
				if(submissionId != null){
					switchToSubmissionDetails(submissionId, false, null);
				}
			}else if (SubscriptionFragment.class.getSimpleName().equals(fragmentName)) {

				Boolean isTellerBusyFlag = savedInstanceState.getBoolean("TELLER_BUSY_FLAG", false);
				switchToSubscriptions(savedInstanceState.getString("TELLER_NAME"), isTellerBusyFlag);
			}
		}

		requestDataUsagePermission();

		startZennenixService();

		CFMobile.initialize(this.getApplicationContext(), "YOUR_CLOUDFLARE_MOBILE_KEY");

		//prefetch credit pack list
		context.getAPIClientServiceHelper().getPacks(this);

		// Ad setup runs 2000 ms later on the main looper, after onCreate has returned. With ARMS
		// enabled three placements are prefetched; otherwise only TapJoy connects. The
		// targeted-ads helper is set in both cases.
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
	 * Launches ARMS mediation with GDPR applicability and user consent both set to true, and uses
	 * the installation id as the ad user id. Launch success and failure are both ignored.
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

		com.jaltanex.mediation.AdMediator.getInstance()
				.setGdprApplicableListener(this.getApplicationContext(), aBoolean -> String.valueOf(aBoolean));

		KaaveFaliApplication context1 = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		com.jaltanex.mediation.AdMediator.getInstance().setUserId(context1.getInstallationId());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ad mediator cleanup runs after the activity's own teardown.
		AdMediator.getInstance().onDestroy();
	}

	/**
	 * Handlers are tried in order and the first one that claims the result ends the method:
	 * Facebook, then AppPoll, then the purchase helper of whichever fragment is in the details
	 * slot. Image picker results reach the Inbox and AddSubmission branches only if none of these
	 * claimed them.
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

		// For the credits store, the purchase helper gets the result first and the fragment's own
		// handler is tried only if the helper declines.
		if(detailsFragment instanceof StoreCreditsFragment) {
			if(((StoreCreditsFragment)detailsFragment).mHelper != null && ((StoreCreditsFragment)detailsFragment).mHelper.handleActivityResult(requestCode, resultCode, data)){
				return;
			}
		}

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

		if(detailsFragment instanceof InboxFragment) {
			// A cancelled pick or a null image list ends handling silently.
			if(resultCode != RESULT_OK) return;

			List<Image> images = ImagePicker.getImages(data);

			if (images == null) return;

			String.valueOf(images.size());

			KaaveFaliApplication context = (KaaveFaliApplication) getApplicationContext();

			if(!images.isEmpty()){

				// Only the first picked image is attached to the reply.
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
				// Name is unique per message and moment, e.g. message 42 gives
				// "att-42-<millis>.jpg".
				String fileName = "att-" + ((InboxFragment) detailsFragment).getMessageId() +
						"-" + System.currentTimeMillis() + ".jpg";

				if (bitmap != null) {
					try {
						FileOutputStream outputStream;

						// openFileOutput writes into getFilesDir, which is why the File below is
						// rebuilt from that directory and the same name. The JPEG quality is 60.
						outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);

						file = new File(context.getFilesDir().getPath(), fileName);
						// A file that was not actually written counts as a failure and leads to
						// the toast below instead of an upload.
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

        // Only one of the Inbox and AddSubmission branches can match, because the details slot
        // holds a single fragment.
        if(detailsFragment instanceof AddSubmissionFragment) {
			// A cancelled pick or a null image list ends handling here as well.
			if(resultCode != RESULT_OK) return;

			List<Image> images = ImagePicker.getImages(data);

			if (images == null) return;

			String.valueOf(images.size());

			// Exactly three picks are required, with the counter starting at 1, so
			// Submission.ImageType must have at least four constants or the index overflows. Each
			// pick that fails to decode shows its own toast while the others are still set.
			if(images.size() == 3) {
				// picked images fill the image types starting from the second one
				int counter = 1;
				for (Image image : images) {
					Submission.ImageType type = Submission.ImageType.values()[counter++];
					Uri imageUri = Uri.fromFile(new File(image.getPath()));
					Bitmap bitmap = null;
					try {
						bitmap = ImageUtils.readBitmap(imageUri, Submissions.this, 1024);
					} catch (Exception x) {
						x.getMessage();
						FirebaseCrashlytics.getInstance().recordException(x);
					}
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
}
