/*
 * Shows one stored submission, loaded from the local database by the id passed in the fragment
 * arguments. The screen has its images in a pager, the requester's profile fields, rows for the
 * main submission's auto reading and its children's readings, offer buttons for other tellers,
 * custom-teller buttons and an optional sponsored image. updateViews rebuilds all of it from the
 * database each time it runs: at the end of onCreateView, after billing price details arrive and
 * after a question purchase ends. Reading rows call back through AutoReadingRowDelegate. Those
 * calls either open share, help or email dialogs here, or pass navigation to the host activity
 * through the delegate captured in onAttach. The billing helper is created in onCreateView and
 * disposed in onDestroyView, so purchase and price calls only work between those two points.
 */
package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelsalia.kaavefali.R;
import com.pelsalia.billing.IabHelper;
import com.pelsalia.billing.IabResult;
import com.pelsalia.billing.Inventory;
import com.pelsalia.billing.Purchase;
import com.pelsalia.billing.SkuDetails;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TargetedAdsHelper;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfigMode;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.ui.view.WrapContentDraweeView;
import com.pelsalia.kaavefali.utils.IntentUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment that also serves as the delegate for every AutoReadingRow it fills, so row actions such
 * as share, email, answer and boost come back to its overridden methods.
 */
public class SubmissionDetailsFragment
extends Fragment
implements AutoReadingRow.AutoReadingRowDelegate
{

	private static final String TAG = LogUtils.makeLogTag("SubmissionDetailsFmt");

    /**
     * Read from the "EXTRA_SUBMISSION_ID" argument in onCreateView; while it is null, updateViews
     * returns without touching any view.
     */
    private Long mainSubmissionId;
	/**
	 * Reloaded from the database on every updateViews; it stays null until the first successful
	 * load, so deleteSubmission and switchToCustomReading do nothing before then.
	 */
	private Submission mainSubmission;
	/**
	 * Set by displaySharingOptions and displayEmailOptions, so SharingOption.takeAction works on
	 * the row the user tapped, which may be a child rather than the main submission.
	 */
	private Submission selectedSubmission;

	/**
	 * Makes sure the "reading_view" analytics event is logged once per fragment instance, even
	 * though updateViews runs many times.
	 */
	private boolean readingEventSent;

	/**
	 * Host activity, captured in onAttach; onAttach throws when the context does not implement the
	 * interface, so the field is non-null once the fragment is attached.
	 */
	private SubmissionDetailsFragmentDelegate delegate;

	private TextView submissionName;
	private TextView submissionDate;
	private ViewPager imagesPager;
	private UnderlinePageIndicator imagesPageIndicator;
	private TellerButton autoReadingButton;
	private TellerButton lalezarReadingButton;
	private TellerButton isabelReadingButton;
	private TellerButton zalihaReadingButton;
	private TellerButton lorenzoReadingButton;
	/**
	 * Four rows looked up in onCreateView; slot 0 always holds the main submission and later slots
	 * hold its children in getChildren order.
	 */
	private AutoReadingRow[] autoReadingRows;
	private ImageButton deleteSubmission;

	private RelativeLayout submissionImageLayout;
	private LinearLayout submissionUserLayout;
	private LinearLayout submissionReadingLayout;
	private LinearLayout submissionButtonsLayout;
	private RelativeLayout submissionProgressLayout;

    private TextView submissionDetailsAge;
    private ImageView submissionDetailsAgeImage;
    private TextView submissionDetailsRelationship;
    private ImageView submissionDetailsRelationshipImage;
    private TextView submissionDetailsGender;
    private ImageView submissionDetailsGenderImage;
    private TextView submissionDetailsJob;
    private ImageView submissionDetailsJobImage;

	private WrapContentDraweeView adImage;
	/**
	 * Time in milliseconds of the last sponsored impression URL call, used to throttle repeat
	 * calls across redraws.
	 */
	private long lastSponsorshipImpression = 0;

	/**
	 * Filled in onCreateView; its order is both the order shown in the share dialog and the index
	 * that onItemClick uses to pick the option.
	 */
	private final List<SharingOption> availableSharingOptions = new LinkedList<>();
	private ListAdapter sharingOptionsAdapter;

	public static enum SharingPlatform {
		FACEBOOK,
		MESSENGER,
		TWITTER,
		WHATSAPP,
		INSTAGRAM,
		SNAPCHAT,
		LINK,
		EMAIL;
	}

	/**
	 * One entry in the share dialog: sharingOptionsAdapter draws name and icon, and takeAction
	 * performs the share for the platform.
	 */
	public class SharingOption {

		private SharingPlatform platform;
		private String name;
		private int icon;

		public SharingOption(SharingPlatform platform, String name, int icon) {
			this.platform = platform;
			this.name = name;
			this.icon = icon;
		}

		/**
		 * Logs a "reading_share" event, then branches on the platform. The FACEBOOK, MESSENGER,
		 * SNAPCHAT and INSTAGRAM branches only use the found client intent to check that the app
		 * is installed, and then open the reading card screen. TWITTER and WHATSAPP put formatted
		 * text with the submission URL into the found intent and launch it through a chooser. LINK
		 * and EMAIL build their own ACTION_SEND intent. Each successful path reports the platform
		 * to the server with addReadingShare.
		 */
		public void takeAction() {
			KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
			Submission submission = getSelectedSubmission();
			final Activity activity = getActivity();

			KaaveAnalytics.getInstance(application).logEvent("reading_share", null);

			switch (platform) {
				case FACEBOOK:
					// The FACEBOOK branch is the only one that requires the submission to have at
					// least one reading before doing anything.
					if ((submission instanceof Submission) && (submission.getReadings().size() > 0)) {
						Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Facebook", 1L);

						Intent intent = IntentUtils.findFacebookClient(application);
						if (intent == null) {
							if (activity != null)
								Toast.makeText(activity, activity.getString(R.string.helpers_facebook_integration_error), Toast.LENGTH_SHORT).show();
						} else {
							// The found intent is not launched here; switchToReadingCard opens the
							// card screen for this submission instead.
							switchToReadingCard(submission);
							application.getAPIClientServiceHelper().addReadingShare("facebook", submission.getRequestedTeller(), application);
						}
					}
					break;
				case MESSENGER:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Messenger", 1L);

					Intent intent = IntentUtils.findMessengerAppClient(application);
					if (intent == null) {
						if (activity != null)
							Toast.makeText(activity, activity.getString(R.string.helpers_messenger_integration_error), Toast.LENGTH_SHORT).show();
					} else {
						switchToReadingCard(submission);
						application.getAPIClientServiceHelper().addReadingShare("messenger", submission.getRequestedTeller(), application);
					}
					break;
				case TWITTER:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Twitter", 1L);

					intent = IntentUtils.findTwitterClient(application, false);
					if (intent == null) {
						if (activity != null)
							Toast.makeText(activity, activity.getString(R.string.helpers_twitter_integration_error), Toast.LENGTH_SHORT).show();
					} else {
						// Phrase fills the {url} key in the string resource with the submission
						// URL, and format() yields the final tweet text.
						final Phrase tweetPhrase = Phrase.from(activity, R.string.sharing_reading_twitter_body);
						tweetPhrase.put("url", submission.getUrl());
						intent.putExtra(Intent.EXTRA_TEXT, tweetPhrase.format().toString());
						try {
							// The share is recorded only if the chooser starts; an
							// ActivityNotFoundException skips addReadingShare and shows the
							// integration error toast.
							startActivity(Intent.createChooser(intent, activity.getString(R.string.sharing_select_using)));
							application.getAPIClientServiceHelper().addReadingShare("twitter", submission.getRequestedTeller(), application);
						} catch (android.content.ActivityNotFoundException e) {
							if (activity != null)
								Toast.makeText(activity, activity.getString(R.string.helpers_twitter_integration_error), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case WHATSAPP:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "WhatsApp", 1L);

					intent = IntentUtils.findWhatsAppClient(application);
					if (intent == null) {
						if (activity != null)
							Toast.makeText(activity, activity.getString(R.string.helpers_whatsapp_integration_error), Toast.LENGTH_SHORT).show();
					} else {
						final Phrase emailPhrase = Phrase.from(activity, R.string.sharing_reading_whatsapp_body);
						emailPhrase.put("url", submission.getUrl());
						intent.putExtra(Intent.EXTRA_TEXT, emailPhrase.format().toString());
						try {
							startActivity(Intent.createChooser(intent, activity.getString(R.string.sharing_select_using)));
							application.getAPIClientServiceHelper().addReadingShare("whatsapp", submission.getRequestedTeller(), application);
						} catch (android.content.ActivityNotFoundException e) {
							if (activity != null)
								Toast.makeText(activity, activity.getString(R.string.helpers_whatsapp_integration_error), Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case SNAPCHAT:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Snapchat", 1L);

					intent = IntentUtils.findSnapchatClient(application);
					if (intent == null) {
						if (activity != null)
							Toast.makeText(activity, activity.getString(R.string.helpers_snapchat_integration_error), Toast.LENGTH_SHORT).show();
					} else {
						switchToReadingCard(submission);
						application.getAPIClientServiceHelper().addReadingShare("snapchat", submission.getRequestedTeller(), application);
					}
					break;
				case INSTAGRAM:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Instagram", 1L);

					intent = IntentUtils.findInstagramClient(application);
					if (intent == null) {
						if (activity != null)
							Toast.makeText(activity, activity.getString(R.string.helpers_instagram_integration_error), Toast.LENGTH_SHORT).show();
					} else {
						switchToReadingCard(submission);
						application.getAPIClientServiceHelper().addReadingShare("instagram", submission.getRequestedTeller(), application);
					}
					break;
				// Builds plain-text content as subject, a blank line, then the URL; for subject
				// "S" and URL "u" the text is "S\n\nu".
				case LINK:
					try {
						if (activity != null) {
							final String subject = activity.getString(R.string.sharing_reading_subject);

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + submission.getUrl());
							startActivity(Intent.createChooser(intent, activity.getString(R.string.profile_share_string)));
						}
						// Sits outside the activity null check, so the share is recorded even when
						// no chooser was shown.
						application.getAPIClientServiceHelper().addReadingShare("link", submission.getRequestedTeller(), application);
					} catch (Exception e1) {
						KaaveCrash.getInstance().log(e1);
						Toast.makeText(activity, activity.getString(R.string.submission_share_all_failed), Toast.LENGTH_SHORT).show();
					}
					break;
					// The message/rfc822 type limits the chooser to apps that handle email;
					// subject and body text come from the submission's entertainment type.
					case EMAIL:
						if (submission != null) {
							Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Share", submission.getRequestedTeller(), "Email", 1L);

							final String bodyText = submission.getEntertainmentType().getSharingReadingBodyText(submission.getUrl());

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("message/rfc822");
							intent.putExtra(Intent.EXTRA_SUBJECT, submission.getEntertainmentType().getSharingReadingSubjectText());
							intent.putExtra(Intent.EXTRA_TEXT, bodyText);
							try {
								startActivity(Intent.createChooser(intent, activity.getString(R.string.submission_share_email_modal_title)));
								application.getAPIClientServiceHelper().addReadingShare("email", submission.getRequestedTeller(), application);
							} catch (android.content.ActivityNotFoundException ex) {
								Toast.makeText(activity, activity.getString(R.string.submission_share_email_modal_error), Toast.LENGTH_SHORT).show();
							}
						}
						break;
			}
		}

	};

	private final List<HelpOption> availableHelpOptions = new LinkedList<>();
	private ListAdapter helpOptionsAdapter;

	public static enum HelpItem {
		LIKED, PROBLEM;
	}

	/**
	 * One entry in the help dialog, drawn by helpOptionsAdapter and run by displayHelpOptions.
	 */
	public class HelpOption {

		private HelpItem item;
		private String name;
		private int icon;

		public HelpOption(HelpItem item, String name, int icon) {
			this.item = item;
			this.name = name;
			this.icon = icon;
		}

		/**
		 * LIKED opens the app store page through AppRater. PROBLEM asks the host to open the
		 * contact help screen for the main submission id, not the selected row's id.
		 */
		public void takeAction() {
			final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

			switch (item) {
				case LIKED:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Help_Happy_Tap", 1L);

					AppRater.displayMarket(getActivity());
					break;
				case PROBLEM:
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Help_Problem_Tap", 1L);

					delegate.switchToHelpForContact(mainSubmissionId);
					break;
			}
		}

	};

	/**
	 * Request code passed to launchPurchaseFlow for question purchases.
	 */
	private final Integer QUESTION_PURCHASE_REQUEST_CODE = 2085;
	/**
	 * Billing helper; null before onCreateView and after onDestroyView.
	 */
	IabHelper mHelper;

	/**
	 * Binds views, wires listeners, builds the share and help option lists and their adapters, and
	 * starts billing setup. It then calls updateViews once for the first render.
	 */
	@Override
	public View onCreateView(
			final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_submission_details, container, false);

		submissionName = (TextView) rootView.findViewById(R.id.submission_name);
		submissionDate = (TextView) rootView.findViewById(R.id.submission_date);
		imagesPager = (ViewPager) rootView.findViewById(R.id.imagesPager);
		imagesPageIndicator = (UnderlinePageIndicator) rootView.findViewById(R.id.imagesPageIndicator);
		autoReadingButton = (TellerButton) rootView.findViewById(R.id.submissionAutoReading);
		lalezarReadingButton = (TellerButton) rootView.findViewById(R.id.submissionAutoLalezarOffer);
		isabelReadingButton = (TellerButton) rootView.findViewById(R.id.submissionIsabelReading);
		zalihaReadingButton = (TellerButton) rootView.findViewById(R.id.submissionZalihaReading);
		lorenzoReadingButton = (TellerButton) rootView.findViewById(R.id.submissionLorenzoReading);
		deleteSubmission = (ImageButton) rootView.findViewById(R.id.submissionDeleteButton);

		submissionImageLayout = (RelativeLayout) rootView.findViewById(R.id.submissionImageLayout);
		submissionUserLayout = (LinearLayout) rootView.findViewById(R.id.submissionUserLayout);
		submissionReadingLayout = (LinearLayout) rootView.findViewById(R.id.submissionReadingLayout);
		submissionButtonsLayout = (LinearLayout) rootView.findViewById(R.id.submissionButtonsLayout);
		submissionProgressLayout = (RelativeLayout) rootView.findViewById(R.id.submissionProgressLayout);

        submissionDetailsAge = (TextView) rootView.findViewById(R.id.submissionDetailsAge);
        submissionDetailsAgeImage = (ImageView) rootView.findViewById(R.id.submissionDetailsAgeImage);
        submissionDetailsRelationship = (TextView) rootView.findViewById(R.id.submissionDetailsRelationship);
        submissionDetailsRelationshipImage = (ImageView) rootView.findViewById(R.id.submissionDetailsRelationshipImage);
        submissionDetailsGender = (TextView) rootView.findViewById(R.id.submissionDetailsGender);
        submissionDetailsGenderImage = (ImageView) rootView.findViewById(R.id.submissionDetailsGenderImage);
        submissionDetailsJob = (TextView) rootView.findViewById(R.id.submissionDetailsJob);
        submissionDetailsJobImage = (ImageView) rootView.findViewById(R.id.submissionDetailsJobImage);

		adImage = (WrapContentDraweeView) rootView.findViewById(R.id.submissionAdImage);

		autoReadingRows = new AutoReadingRow[] {
				(AutoReadingRow) rootView.findViewById(R.id.submissionAutoReading_0),
				(AutoReadingRow) rootView.findViewById(R.id.submissionAutoReading_1),
				(AutoReadingRow) rootView.findViewById(R.id.submissionAutoReading_2),
				(AutoReadingRow) rootView.findViewById(R.id.submissionAutoReading_3),
		};
		for (AutoReadingRow row : autoReadingRows) {
			// A row tap only leads somewhere when the row's submission is in CHAT reading mode; it
			// then opens that chat for the row's own submission id and teller.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AutoReadingRow row = (AutoReadingRow) view;
					if ((row.getSubmission() != null) && (row.getSubmission().getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT)) {
						delegate.switchToChatReading(row.getSubmission().getId(), row.getSubmission().getRequestedTeller());
					}
				}
			});
		}

		// Registers the reading layout and the name label so a long press opens this fragment's
		// context menu.
		registerForContextMenu(submissionReadingLayout);
		registerForContextMenu(submissionName);

		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		Context appContext = KaaveFaliApplication.getAppContextWrapper();
		// With no arguments, mainSubmissionId stays null and updateViews never draws; if the
		// bundle lacks the key, getLong yields 0.
		if (getArguments() != null) {
			mainSubmissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
		}

		// This button passes the literal code "isabel", while the two buttons below take their
		// codes from AppTeller.
		isabelReadingButton.setOnClickListener(v -> switchToCustomReading("isabel"));

		zalihaReadingButton.setOnClickListener(v -> switchToCustomReading(AppTeller.ZALIHA.getCode()));

		lorenzoReadingButton.setOnClickListener(v -> switchToCustomReading(AppTeller.LORENZO.getCode()));

		deleteSubmission.setOnClickListener(v -> deleteSubmission());

		// Cleared before refilling because onCreateView can run again on the same instance after
		// its view is destroyed; without this, options would be duplicated.
		availableSharingOptions.clear();
		availableSharingOptions.add(new SharingOption(SharingPlatform.FACEBOOK, appContext.getString(R.string.submission_share_facebook), R.drawable.ic_share_facebook));
		availableSharingOptions.add(new SharingOption(SharingPlatform.MESSENGER, appContext.getString(R.string.submission_share_messenger), R.drawable.ic_share_messenger));
		availableSharingOptions.add(new SharingOption(SharingPlatform.TWITTER, appContext.getString(R.string.submission_share_twitter), R.drawable.ic_share_twitter));
		availableSharingOptions.add(new SharingOption(SharingPlatform.WHATSAPP, appContext.getString(R.string.submission_share_whatsapp), R.drawable.ic_share_whatsapp));
		availableSharingOptions.add(new SharingOption(SharingPlatform.INSTAGRAM, appContext.getString(R.string.submission_share_instagram), R.drawable.ic_share_instagram));
		availableSharingOptions.add(new SharingOption(SharingPlatform.SNAPCHAT, appContext.getString(R.string.submission_share_snapchat), R.drawable.ic_share_snapchat));
		availableSharingOptions.add(new SharingOption(SharingPlatform.LINK, appContext.getString(R.string.submission_share_link), R.drawable.ic_share_link));
		availableSharingOptions.add(new SharingOption(SharingPlatform.EMAIL, appContext.getString(R.string.submission_share_email), R.drawable.ic_share_email));

		availableHelpOptions.clear();
		availableHelpOptions.add(new HelpOption(HelpItem.LIKED, appContext.getString(R.string.submission_help_liked), R.drawable.ic_happy));
		availableHelpOptions.add(new HelpOption(HelpItem.PROBLEM, appContext.getString(R.string.submission_help_problem), R.drawable.ic_unhappy));

		// The adapter gets an array copy only for its count, while getView reads
		// availableSharingOptions by position, so both must keep the same order. A custom row
		// layout with an icon replaces the framework item layout named in the constructor.
		sharingOptionsAdapter = new ArrayAdapter<SharingOption>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, availableSharingOptions.toArray(new SharingOption[availableSharingOptions.size()])) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if ((convertView == null) && (getActivity() != null))
					convertView = getActivity().getLayoutInflater().inflate(R.layout.select_dialog_item, parent, false);

				TextView textView = (TextView) convertView.findViewById(R.id.select_dialog_item_text);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.select_dialog_item_image);

				SharingOption option = availableSharingOptions.get(position);
				textView.setText(option.name);
				imageView.setImageResource(option.icon);
				return convertView;
			}
		};

		// Same pattern as the sharing adapter: the count comes from the array copy, and the name
		// and icon come from availableHelpOptions by position.
		helpOptionsAdapter = new ArrayAdapter<HelpOption>(getActivity(), android.R.layout.select_dialog_item, android.R.id.text1, availableHelpOptions.toArray(new HelpOption[availableHelpOptions.size()])) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if ((convertView == null) && (getActivity() != null))
					convertView = getActivity().getLayoutInflater().inflate(R.layout.select_dialog_item, parent, false);

				TextView textView = (TextView) convertView.findViewById(R.id.select_dialog_item_text);
				ImageView imageView = (ImageView) convertView.findViewById(R.id.select_dialog_item_image);

				HelpOption option = availableHelpOptions.get(position);
				textView.setText(option.name);
				imageView.setImageResource(option.icon);
				return convertView;
			}
		};

		// Setup runs asynchronously; only on success does checkProducts fetch missing coin prices,
		// and a failed setup leaves prices unfilled without any message.
		mHelper = new IabHelper(application, "NOThiNG_tO_SEE_hERE");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}
				checkProducts();
			}
		});

		// The first render happens before billing setup reports back; checkProducts redraws later
		// if prices arrive.
		updateViews();

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Disposes the billing helper, logging any failure, and drops view references. Because
		// submissionName becomes null, any later updateViews call, such as a late billing
		// callback, returns at its guard instead of touching released views.
		super.onDestroyView();

		if (mHelper != null) {
			try {
				mHelper.dispose();
			} catch (Exception e) {
				KaaveCrash.getInstance().log(e);
			}
			mHelper = null;
		}

		submissionName = null;
		submissionDate = null;
		autoReadingButton = null;
		lalezarReadingButton = null;
		isabelReadingButton = null;
		zalihaReadingButton = null;
		lorenzoReadingButton = null;
		deleteSubmission = null;

		// Slots are cleared one by one, but the array itself is kept and refilled on the next
		// onCreateView.
		for (int index = 0; index < autoReadingRows.length; index++) {
			autoReadingRows[index] = null;
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (activity instanceof SubmissionDetailsFragmentDelegate) {
			delegate = (SubmissionDetailsFragmentDelegate) activity;
		}
		else {
			throw new ClassCastException(activity.toString() + " must implement SubmissionDetailsFragmentDelegate");
		}
	}

	public Submission getSelectedSubmission() {
		return selectedSubmission;
	}

	public Long getSubmissionId() {
		return mainSubmissionId;
	}

	/**
	 * Collects the ids of coin products whose formatted price is still null, asks the billing
	 * helper for their SKU details, and writes prices back into the shared product objects. It
	 * returns at once when there are no products or every product already has a price. Example: a
	 * SKU priced at 4990000 micros is stored as 4.99, together with its currency code and display
	 * string.
	 */
	public void checkProducts() {
		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		if (application.getCoinProducts().isEmpty())
			return;

		List<String> missingDetailsProducts = new LinkedList<String>();
		for (APICoinDetails product : application.getCoinProducts()) {
			if (product.getFormattedPrice() == null)
				missingDetailsProducts.add(product.getProductId());
		}

		if (missingDetailsProducts.isEmpty())
			return;

		try {
			// The first argument asks the helper for SKU details along with the owned items; the
			// listener runs when the query completes.
			mHelper.queryInventoryAsync(true, missingDetailsProducts, new IabHelper.QueryInventoryFinishedListener() {
				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
					// Is it a failure?
					if (result.isFailure()) {
						KaaveCrash.getInstance().log("Inventory query failed: " + result.getMessage());
						return;
					}

					// Redraws only if at least one product actually received details, which avoids
					// a needless full rebuild.
					boolean hasDetails = false;
					for (APICoinDetails product : application.getCoinProducts()) {
						if (inventory.hasDetails(product.getProductId())) {
							SkuDetails details = inventory.getSkuDetails(product.getProductId());
							product.setPriceDetails(((double) details.getPriceAmountMicros()) / 1000000d, details.getPriceCurrencyCode(), details.getPrice());
							hasDetails = true;
						}
					}

					if (hasDetails)
						updateViews();
				}
			});
		}
		catch (Exception e) {
			KaaveCrash.getInstance().log(e);
		}
	}

	/**
	 * Starts an in-app purchase for a question. On success with a null answerIndex, the question
	 * is marked payable in the application and the screen redraws. On success with an index, the
	 * answer is picked and sent as an IAP payment. On failure or cancel, a toast is shown and the
	 * screen redraws.
	 */
	public void requestQuestionPurchase(
			final Long submissionId, final Long questionId, final Integer answerIndex,
			final String productId
	) {
		Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Question_Purchase", 1L);

		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		final Context ctx = KaaveFaliApplication.getAppContextWrapper();

		try {
			// flagEndAsync clears the helper's in-progress flag so a new purchase flow can start
			// even if an earlier async call never reported completion.
			if (mHelper != null) mHelper.flagEndAsync();

			mHelper.launchPurchaseFlow(getActivity(), productId, QUESTION_PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					if (result.isSuccess()) {
						Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Question_Purchase_Confirm", 1L);

						if (answerIndex == null) {
							application.addPayableQuestionId(questionId);
							updateViews();
						}
						else {
							pickAnswer(submissionId, questionId, answerIndex, Question.QuestionPaymentType.IAP);
						}
					}
					else {
						Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Question_Purchase_Cancel", 1L);

						Phrase phrase = Phrase.from(ctx, R.string.question_purchase_failed);
						Toast.makeText(getActivity(), phrase.format(), Toast.LENGTH_SHORT).show();

						updateViews();
					}
				}
			}, application.getInstallationId() + new Date().getTime());
		} catch (Exception e) {
			KaaveCrash.getInstance().log(e);
		}
	}

	/* Helper functions
	 **********************************************************************************************/

	public void updateViews() {

		// Skips the work when the fragment has no activity, has no submission id, or its views are
		// released (submissionName is null after onDestroyView).
		if (!(getActivity() instanceof Activity) || (mainSubmissionId == null) || (submissionName == null))
			return;

		final KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplicationContext();
		final Context ctx = KaaveFaliApplication.getAppContextWrapper();
		// Always reloads from the database, so each redraw reflects the latest synced state of the
		// submission and its children.
		mainSubmission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(mainSubmissionId);

		if (mainSubmission == null)
			return;

		// Determine if we're within the 15-day threshold
		Calendar dateThreshold = Calendar.getInstance();
		// isWithinThreshold holds for submissions made in the last 15 days counting back from now;
		// isToday holds only for submissions made since local midnight.
		dateThreshold.add(Calendar.DAY_OF_YEAR, -15);
		boolean isWithinThreshold = (mainSubmission.getSubmissionDate() >= dateThreshold.getTimeInMillis());
		Calendar startOfToday = Calendar.getInstance();
		startOfToday.set(Calendar.HOUR_OF_DAY, 0);
		startOfToday.set(Calendar.MINUTE, 0);
		startOfToday.set(Calendar.SECOND, 0);
		startOfToday.set(Calendar.MILLISECOND, 0);
		boolean isToday = (mainSubmission.getSubmissionDate() >= startOfToday.getTimeInMillis());

		// Sets the system resources locale to the stored "activeLanguage", using "en" when none is
		// stored, before any strings are resolved below.
		Configuration config = new Configuration(Resources.getSystem().getConfiguration());
		String language = application.getSharedPreferences().getString("activeLanguage", "en"); // default is english
		config.locale = new Locale(language);
		Resources.getSystem().updateConfiguration(config,null);

		final EntertainmentType entertainmentType = mainSubmission.getEntertainmentType();
		submissionName.setText(mainSubmission.getName());
		// A minimum resolution of 0 lets the relative string use the finest unit available, and
		// FORMAT_ABBREV_MONTH shortens month names.
		submissionDate.setText(DateUtils.getRelativeTimeSpanString(mainSubmission.getSubmissionDate(), new Date().getTime(), 0L, DateUtils.FORMAT_ABBREV_MONTH));

        // The age is computed at the submission date, not today, so it matches the reading it was
        // made for.
        if ((mainSubmission.getSubmissionDate() != null) && (mainSubmission.getBirthdate() != null))
            submissionDetailsAge.setText("" + com.pelsalia.kaavefali.utils.DateUtils.getAge(mainSubmission.getBirthdate(), new Date(mainSubmission.getSubmissionDate())));
        else
            submissionDetailsAge.setText("-");
        // Tints each profile icon opaque white whether or not its value is shown.
        submissionDetailsAgeImage.setColorFilter(Color.argb(255, 255, 255, 255));

        if (mainSubmission.getRelationship() != null)
            submissionDetailsRelationship.setText(mainSubmission.getRelationship().getTranslation(ctx, (mainSubmission.getGender() == User.Gender.MALE)));
        else
            submissionDetailsRelationship.setText("-");
        submissionDetailsRelationshipImage.setColorFilter(Color.argb(255, 255, 255, 255));

        if (mainSubmission.getGender() != null)
            submissionDetailsGender.setText(mainSubmission.getGender().getTranslation(ctx));
        else
            submissionDetailsGender.setText("-");
        submissionDetailsGenderImage.setColorFilter(Color.argb(255, 255, 255, 255));

        if (mainSubmission.getJob() != null)
            submissionDetailsJob.setText(mainSubmission.getJob().getTranslation(ctx, (mainSubmission.getGender() == User.Gender.MALE)));
        else
            submissionDetailsJob.setText("-");
        submissionDetailsJobImage.setColorFilter(Color.argb(255, 255, 255, 255));

		List<String> imageUrls = new LinkedList<>();
		for (Submission.ImageType imageType : Submission.ImageType.values()) {
			String imageUrl = null;
			switch (imageType) {
				case CUP:
				case CUPB:
				case PLT:
					String imagePath = mainSubmission.getFullImagePath(application, imageType).getAbsolutePath();
					if ((new File(imagePath)).exists())
						imageUrl = "file://" + imagePath;
					else {
						imageUrl = mainSubmission.getImageURL(imageType);
						if ((imageUrl == null) || imageUrl.isEmpty()) imageUrl = null;
					}

					if (imageUrl != null) imageUrls.add(imageUrl);
					break;
				default:
					continue;
			}
		}

		// With no images at all, the pager is hidden rather than shown empty.
		if (imageUrls.isEmpty())
			imagesPager.setVisibility(View.GONE);
		else {
			imagesPager.setVisibility(View.VISIBLE);
			imagesPager.setAdapter(new ImagesAdapter(imageUrls));
			imagesPageIndicator.setViewPager(imagesPager);
			imagesPageIndicator.setFades(false);
		}

		// Everything is hidden first because updateViews runs repeatedly, and a button shown by an
		// earlier pass must not stay visible if its condition no longer holds.
		autoReadingButton.setVisibility(View.GONE);
		lalezarReadingButton.setVisibility(View.GONE);
		isabelReadingButton.setVisibility(View.GONE);
		zalihaReadingButton.setVisibility(View.GONE);
		lorenzoReadingButton.setVisibility(View.GONE);
		for (AutoReadingRow row : autoReadingRows) {
			row.setVisibility(View.GONE);
		}

		// autoReadingsFinished decides whether the delete button shows; readingsFinished is
		// reported in the "reading_view" analytics event.
		boolean autoReadingsFinished = true;
		boolean readingsFinished = true;

		// A tri-state result: when it is null, the error is logged and the whole reading section
		// is skipped, so both flags stay true and the delete button shows.
		Boolean hasAutoTeller = AppTeller.determineType(mainSubmission.getRequestedTeller()).isAutoTeller(mainSubmission.getEntertainmentType(), mainSubmission.getReadingMode());

		if (hasAutoTeller == null) {
			KaaveCrash.getInstance().log(new Exception("Could not determine if main submission has auto teller for "
					+ mainSubmission.getId() + "/" + mainSubmission.getRequestedTeller() + "/"
					+ mainSubmission.getEntertainmentType() + "/" + mainSubmission.getReadingMode()));
		} else {
			if (hasAutoTeller) {
				int autoReadingCounter = 0;
				List<String> displayedTellers = new LinkedList<>();

				displayedTellers.add(mainSubmission.getRequestedTeller());
				// The main submission always fills row 0 for auto-teller submissions, whether or
				// not it is valid.
				autoReadingRows[autoReadingCounter].setSubmission(mainSubmission, application, SubmissionDetailsFragment.this);
				autoReadingRows[autoReadingCounter].setVisibility(View.VISIBLE);

				// For an invalid submission only row 0 is shown: no ad, children or offers.
				// Forcing isWithinThreshold false means custom-teller buttons appear only where a
				// request already exists.
				if (!mainSubmission.isValid()) {
					Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Display_Invalid", 1L);
					// Invalid submissions only show custom tellers that already have a request
					isWithinThreshold = false;
				} else {
					// Hidden by default on every valid redraw; the branches below reveal the image
					// only when an unexpired ad exists and the persona rules allow it.
					adImage.setVisibility(View.GONE);

					if (mainSubmission.doesAdExist() && !mainSubmission.isAdExpired()) {
						// The "gulumser" persona shows its ad only while that feature is enabled,
						// and tapping it opens GulumserCameraWizard. A null persona shows a
						// sponsored image. Any other persona shows no ad.
						if ("gulumser".equalsIgnoreCase(mainSubmission.getTellerPersona())) {
							if (application.isGulumserEnabled()) {
								adImage.setVisibility(View.VISIBLE);
								adImage.setImageURI(Uri.parse(mainSubmission.getAdImageUrl()));

								if (AdMediator.getInstance().getTargetedAdsHelper() != null) {
									AdMediator.getInstance().getTargetedAdsHelper().logImpression(mainSubmission.getAdId());
									AdMediator.getInstance().getTargetedAdsHelper().syncAds();
								}

								adImage.setOnClickListener(v -> {
									// The feature flag is checked again at tap time, since it may
									// change after the image was shown.
									if (application.isGulumserEnabled()) {
										startActivity(new Intent(getActivity(), GulumserCameraWizard.class).putExtra("EXTRA_SUBMISSION_ID", mainSubmissionId));
									}
								});
							}
						} else if (mainSubmission.getTellerPersona() == null) {
							adImage.setVisibility(View.VISIBLE);
							adImage.setImageURI(Uri.parse(mainSubmission.getAdImageUrl()));

							if (mainSubmission.getAdImpressionUrl() != null) {
								// Throttles the impression URL to one call per 3000 ms across
								// redraws; with calls at 0 and 2000 ms only the first is sent, and
								// one at 3500 ms would be sent.
								if ((System.currentTimeMillis() - lastSponsorshipImpression) > 3000) {
									new TargetedAdsHelper.CallImpressionUrlTask(null)
											.execute(mainSubmission.getAdImpressionUrl());
									lastSponsorshipImpression = System.currentTimeMillis();
								}
							}

							if (AdMediator.getInstance().getTargetedAdsHelper() != null) {
								AdMediator.getInstance().getTargetedAdsHelper().logImpression(mainSubmission.getAdId());
								AdMediator.getInstance().getTargetedAdsHelper().syncAds();
							}

							// The click handler is attached only for a non-empty click URL, which
							// opens in a viewer through ACTION_VIEW.
							if ((mainSubmission.getAdClickUrl() != null) && !mainSubmission.getAdClickUrl().isEmpty()) {
								final String adClickUrl = mainSubmission.getAdClickUrl();
								adImage.setOnClickListener(view -> {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl)));
								});
							}
						}
					}

					// Finished means the main submission has an auto reading with non-empty text;
					// the loop below ANDs in the same test for each child.
					autoReadingsFinished = (mainSubmission.getAutoReading() != null) && (mainSubmission.getAutoReading().getTelling().length() > 0);

					for (Submission child : mainSubmission.getChildren()) {
						// The counter starts at 0 for the main submission, so the n-th child goes
						// to row n.
						autoReadingCounter += 1;
						autoReadingRows[autoReadingCounter].setSubmission(child, application, SubmissionDetailsFragment.this);
						autoReadingRows[autoReadingCounter].setVisibility(View.VISIBLE);
						displayedTellers.add(child.getRequestedTeller());
						autoReadingsFinished = autoReadingsFinished && (child.getAutoReading() != null) && (child.getAutoReading().getTelling().length() > 0);
					}

					if (autoReadingsFinished) {
						Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Display_Ready", 1L);
					} else {
						Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Display_Progress", 1L);
					}

					autoReadingButton.setVisibility(View.GONE);
					lalezarReadingButton.setVisibility(View.GONE);

					// Offers for extra tellers appear only on the day the submission was made.
					if (isToday) {
						List<String> teller = new LinkedList<>();
						// MELEKABLA is checked first and JASMINE second; each is added only if it
						// is not already displayed and readings are enabled for this entertainment
						// type. Two entries give one combined button, and one entry gives that
						// teller's own button.
						if (!displayedTellers.contains(AppTeller.MELEKABLA.getCode()) && AppTeller.MELEKABLA.isReadingsEnabled(entertainmentType)) teller.add(AppTeller.MELEKABLA.getCode());
						if (!displayedTellers.contains(AppTeller.JASMINE.getCode()) && AppTeller.JASMINE.isReadingsEnabled(entertainmentType)) teller.add(AppTeller.JASMINE.getCode());
						if (teller.size() > 0) {
							if (teller.size() == 2) {
								autoReadingButton.prepareButton(R.drawable.button_melekabla, R.string.profile_offer_other_tellers);
							} else {
								if (teller.get(0).equalsIgnoreCase(AppTeller.MELEKABLA.getCode())) {
									autoReadingButton.prepareButton(R.drawable.button_melekabla_1_big, R.string.profile_offer_melek_abla);
								} else {
									autoReadingButton.prepareButton(R.drawable.button_jasmine_1_big, R.string.profile_offer_jasmine);
								}
							}

							autoReadingButton.setClickable(true);
							autoReadingButton.setVisibility(View.VISIBLE);
							// The lambda keeps the teller list built in this pass and hands it to
							// the host as an array.
							autoReadingButton.setOnClickListener(view -> {
								Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Extra_Tap", 1L);

								delegate.switchToAutoReadingOffer(mainSubmission.getId(), teller.toArray(new String[0]));
							});
						}

						// LALEZAR gets its own button instead of joining the combined offer, using
						// the teller's waiting image.
						if (!displayedTellers.contains(AppTeller.LALEZAR.getCode()) && AppTeller.LALEZAR.isReadingsEnabled(entertainmentType)) {
							int imageId = AppTeller.LALEZAR.getImageId(mainSubmission.getEntertainmentType(), AppTellerLocalConfig.TellerState.WAITING);
							int textId = R.string.profile_offer_lalezar;

							lalezarReadingButton.prepareButton(imageId, textId);
							lalezarReadingButton.setClickable(true);
							lalezarReadingButton.setVisibility(View.VISIBLE);
							lalezarReadingButton.setOnClickListener(view -> {
								Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Extra_Tap", 1L);

								delegate.switchToAutoReadingOffer(mainSubmission.getId(), new String [] { AppTeller.LALEZAR.getCode() });
							});
						}
					}

					// readingsFinished copies the auto status only for valid auto-teller
					// submissions; the custom-request loop can still set it false.
					readingsFinished = autoReadingsFinished;
				}
			} else {
				// Non-auto-teller submissions start out with the delete button hidden.
				autoReadingsFinished = false;
			}

			// Submissions older than 24 hours may be deleted regardless of auto readings, though
			// an in-progress custom request below can set the flag false again.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			if (mainSubmission.getSubmissionDate() < calendar.getTimeInMillis())
				autoReadingsFinished = true;

			// LinkedHashMap keeps the ISABEL, ZALIHA, LORENZO order while the buttons are filled.
			Map<AppTeller, TellerButton> customButtons = new LinkedHashMap<>();
			customButtons.put(AppTeller.ISABEL, isabelReadingButton);
			customButtons.put(AppTeller.ZALIHA, zalihaReadingButton);
			customButtons.put(AppTeller.LORENZO, lorenzoReadingButton);

			for (AppTeller teller : customButtons.keySet()) {
				TellerButton button = customButtons.get(teller);

				ReadingRequest customRequest = mainSubmission.getCustomRequest(teller);
				// A button shows when a request already exists for that teller, or when the
				// submission is within 15 days and the teller is enabled. It starts with the
				// waiting image and text.
				if ((customRequest != null) || (isWithinThreshold && teller.isReadingsEnabled(entertainmentType))) {

					button.setVisibility(View.VISIBLE);
					button.setClickable(true);

					AppTellerLocalConfigMode tellerMode = teller.getMode(entertainmentType, teller.getDefaultReadingMode(entertainmentType));
					int imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.WAITING);
					int textId = teller.getStringResourceId(tellerMode.getCustomReadingWaitingDescriptionId());

					if (customRequest != null) {
						// States: an invalid request gives FAILED. A chat that is missing or not
						// ended gives READING and marks the readings unfinished, while an ended
						// chat gives READING with the ready-chat text. A non-chat request with a
						// reading gives TELLING, and one without a reading gives READING and marks
						// the readings unfinished.
						if (!customRequest.isValid()) {
							imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.FAILED);
							textId = teller.getStringResourceId(tellerMode.getCustomReadingFailedDescriptionId());
						} else {
							if (customRequest.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT) {
								ReadingChat readingChat = customRequest.getReadingChat();
								if ((readingChat == null) || !readingChat.isEnded()) {
									imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.READING);
									textId = teller.getStringResourceId(tellerMode.getCustomReadingReadingChatDescriptionId());
									readingsFinished = false;
									autoReadingsFinished = false;
								} else {
									imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.READING);
									textId = teller.getStringResourceId(tellerMode.getCustomReadingReadyChatDescriptionId());
								}
							} else {
								if (customRequest.getReading() != null) {
									imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.TELLING);
									textId = teller.getStringResourceId(tellerMode.getCustomReadingReadyDescriptionId());
								} else {
									imageId = teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.READING);
									textId = teller.getStringResourceId(tellerMode.getCustomReadingReadingDescriptionId());
									readingsFinished = false;
									autoReadingsFinished = false;
								}
							}
						}
					}

					// If the button cannot be prepared with the chosen image and text, it is
					// hidden and the error logged, instead of failing the whole redraw.
					try {
						button.prepareButton(imageId, textId);
					} catch (Exception e) {
						button.setVisibility(View.GONE);
						KaaveCrash.getInstance().log(e);
					}
				}
			}

			if (!readingEventSent) {
				readingEventSent = true;

				Bundle params = new Bundle();
				params.putBoolean("completed", readingsFinished);
				KaaveAnalytics.getInstance(application).logEvent("reading_view", params);
			}
		}

		// The delete button follows autoReadingsFinished as it stands after the auto-reading, age
		// and custom-request checks above.
		if (autoReadingsFinished)
			deleteSubmission.setVisibility(View.VISIBLE);
		else
			deleteSubmission.setVisibility(View.GONE);

		// Switches from the progress layout back to the content layouts, undoing displayProgress
		// from reloadSubmission or displayBoostVideo.
		displaySubmission();
	}

	/**
	 * Passes the delete to the host; it does nothing before the first successful load.
	 */
	public void deleteSubmission() {
		if (mainSubmission != null)
			delegate.deleteSubmission(mainSubmission.getId());
	}

	/**
	 * Shows a title-less custom dialog listing the help options; a tap runs that option's action
	 * and then closes the dialog.
	 */
	public void displayHelpOptions() {
		final Activity activity = getActivity();
		if (activity != null) {
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(activity.getString(R.string.submission_help_confirm));

			ListView listView = (ListView) dialog.findViewById(R.id.content_list);
			listView.setAdapter(helpOptionsAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					availableHelpOptions.get(position).takeAction();
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	/**
	 * Gathers the main id plus the ids of its children from the database and asks the service
	 * helper to refresh them all. It then shows the progress layout until a later updateViews.
	 * Needs an attached activity, since it casts getActivity's application context.
	 */
	public void reloadSubmission() {
		final KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplicationContext();

		List<Long> submissions = new LinkedList<Long>();
		if (mainSubmissionId != null) {
			submissions.add(mainSubmissionId);

			Submission submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(mainSubmissionId);
			if (submission instanceof Submission) {
				for (Submission child : submission.getChildren()) {
					submissions.add(child.getId());
				}
			}
		}

		application.getAPIClientServiceHelper().updateSubmissions(submissions.toArray(new Long[0]), application);
		displayProgress();

		// Sets the updateSubmission flag on the host when the host is a SubmissionDetails
		// activity.
		if (getActivity() instanceof SubmissionDetails) {
			((SubmissionDetails) getActivity()).updateSubmission = true;
		}
	}

	/**
	 * Prompts for an email address, pre-filled with the submission's current one. OK sends the
	 * trimmed text to the server, and Cancel sends null. Both buttons hide the keyboard first, and
	 * both act on the row's submission rather than the main one.
	 */
	@Override
	public void displayEmailOptions(final Submission submission) {
		selectedSubmission = submission;

		final Activity activity = getActivity();
		if (!(activity instanceof Activity))
			return;

		final EditText input = new EditText(activity);
		input.setTextColor(ContextCompat.getColor(activity, R.color.kaave_primary));
		input.setSingleLine();
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setText(submission.getEmailAddress());

		FrameLayout container = new FrameLayout(activity);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		params.rightMargin = activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
		input.setLayoutParams(params);
		container.addView(input);

		// ContextThemeWrapper gives the dialog the AppCompat light dialog theme regardless of the
		// activity's theme.
		new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog))
				.setTitle(getActivity().getString(R.string.submission_email_confirm))
				.setMessage(getActivity().getString(R.string.submission_email_hint))
				.setView(container)
				.setPositiveButton(getActivity().getString(R.string.profile_ok_string), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						Editable value = input.getText();
						final KaaveFaliApplication application = (KaaveFaliApplication) activity.getApplicationContext();
						application
								.getAPIClientServiceHelper()
								.updateSubmissionEmail(submission.getId(), value.toString().trim(), application);
					}
				 })
				.setNegativeButton(getActivity().getString(R.string.profile_cancel_string), new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int whichButton) {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						final KaaveFaliApplication application = (KaaveFaliApplication) activity.getApplicationContext();
						application
								.getAPIClientServiceHelper()
								.updateSubmissionEmail(submission.getId(), null, application);
					}
				 })
				.show();
	}

	@Override
	public void switchToSubscriptions(boolean animated) {
		// Forwards to the host with the fixed entry source "falcibaci".
		delegate.switchToSubscriptions("falcibaci", animated);
	}

	@Override
	public void switchToReadingCard(Submission submission) {
		Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Card", 1L);

		// Opens ReadingCard for the given submission's id; the platform share branches use this
		// same path.
		Intent intent = new Intent(getActivity(), ReadingCard.class);
		intent.putExtra("EXTRA_SUBMISSION_ID", submission.getId());
		startActivity(intent);
	}

	@Override
	public void switchToChatReading(Submission submission) {
		delegate.switchToChatReading(submission.getId(), submission.getRequestedTeller());
	}

	/**
	 * Same dialog pattern as the help options; the tapped position indexes
	 * availableSharingOptions, and selectedSubmission tells takeAction which submission to share.
	 */
	@Override
	public void displaySharingOptions(Submission submission) {
		this.selectedSubmission = submission;

		final Activity activity = getActivity();
		if (activity != null) {
			final Dialog dialog = new Dialog(activity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);
			TextView title = (TextView) dialog.findViewById(R.id.title);
			title.setText(activity.getString(R.string.submission_share_confirm));

			ListView listView = (ListView) dialog.findViewById(R.id.content_list);
			listView.setAdapter(sharingOptionsAdapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					availableSharingOptions.get(position).takeAction();
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	@Override
	public void checkAnswer(final Long submissionId, final Long questionId, final Question.QuestionPaymentType paymentId) {
		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		switch (paymentId) {
			case VIDEO:
				if (!application.isQuestionPayable(questionId)) {
					delegate.displayVideoAd(questionId);
					return;
				}
				break;
		}
		application
				.getAPIClientServiceHelperRemote()
				.checkQuestionAnswer(submissionId, questionId, paymentId);
	}

	@Override
	public void pickAnswer(final Long submissionId, final Long questionId, final Integer answerIndex, final Question.QuestionPaymentType paymentId) {
		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		switch (paymentId) {
			case VIDEO:
				if (!application.isQuestionPayable(questionId)) {
					delegate.displayVideoAd(questionId);
					return;
				}
				break;
		}
		application
				.getAPIClientServiceHelperRemote()
				.pickQuestionAnswer(submissionId, questionId, answerIndex, paymentId);
	}

	/**
	 * Content and progress layouts are mutually exclusive: this shows the content layouts and
	 * hides the progress layout, and displayProgress does the reverse.
	 */
	public void displaySubmission() {
		submissionImageLayout.setVisibility(View.VISIBLE);
		submissionUserLayout.setVisibility(View.VISIBLE);
		submissionReadingLayout.setVisibility(View.VISIBLE);
		submissionButtonsLayout.setVisibility(View.VISIBLE);
		submissionProgressLayout.setVisibility(View.GONE);
	}

	public void displayProgress() {
		submissionImageLayout.setVisibility(View.GONE);
		submissionUserLayout.setVisibility(View.GONE);
		submissionReadingLayout.setVisibility(View.GONE);
		submissionButtonsLayout.setVisibility(View.GONE);
		submissionProgressLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens the custom reading screen for the main submission without animation; it does nothing
	 * before the first load.
	 */
	public void switchToCustomReading(final String tellerId) {
		if (mainSubmission != null)
			delegate.switchToCustomReading(mainSubmission.getId(), false, tellerId);
	}

	/**
	 * Pager adapter with one page per image URL; each page is an image view that loads its URI,
	 * local file or remote.
	 */
	class ImagesAdapter extends PagerAdapter {

		private List<String> mUrls;

		public ImagesAdapter(List<String> urls) {
			mUrls = urls;
		}

		@Override
		public int getCount() {
			return mUrls.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Without an activity no page is inflated, and the container itself is returned as the
			// page key.
			if (getActivity() == null)
				return container;

			final LayoutInflater inflater = getActivity().getLayoutInflater();
			View view = inflater.inflate(R.layout.item_image, container, false);
			SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.submissionImage);

			Uri uri = Uri.parse(mUrls.get(position));
			draweeView.setImageURI(uri);

			((ViewPager) container).addView(view, 0);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key returned by instantiateItem is the page view itself, so an identity check
			// matches a page to its key.
			return view == ((View) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}

	@Override
	public boolean displayBoostVideo(final Submission submission) {
		// Shows the boost ad only when one is available and actually shows; it then switches to
		// the progress layout and returns true, and otherwise returns false.
		if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.BOOST) != null) {
			if (AdMediator.getInstance().showAd(getActivity(), AdMediator.AdPlacement.BOOST)) {
				displayProgress();
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the service helper to boost the main submission by its id.
	 */
	public void boostSubmission() {
		final KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
		application.getAPIClientServiceHelper().boostSubmission(mainSubmissionId, application);
	}

	/* Interface delegate related
	 **********************************************************************************************/

	public interface SubmissionDetailsFragmentDelegate {
		void switchToHelpForContact(Long submissionId);
		/**
		 * enterSource is a tag naming where the subscription screen was opened from.
		 */
		void switchToSubscriptions(String enterSource, boolean animated);
		void switchToCustomReading(Long submissionId, boolean animated, String tellerId);
		void switchToChatReading(Long submissionId, String tellerId);
		/**
		 * tellers holds the codes of the teller offers to show, built in updateViews.
		 */
		void switchToAutoReadingOffer(Long submissionId, String[] tellers);
		void deleteSubmission(Long submissionId);
		/**
		 * Called by checkAnswer and pickAnswer when a VIDEO-paid question is not yet payable.
		 */
		void displayVideoAd(Long questionId);
	}

}
