package com.pelsalia.kaavefali.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.zennenix.sdk.ZennenixSDK;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.ui.view.BadgedDrawerArrowDrawable;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the navigation drawer and swaps fragments in as their delegate. In landscape, detail
 * screens go into detailsContainer beside the list; in portrait they replace the content of
 * containerLayout.
 */
public class Submissions
		extends KaaveFaliActivity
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

	public enum DrawerItemType {
		PROFILE,
		INBOX,
		SUBMISSIONS,
		CREDIT_PACKS,
		FREEBIE_PACKS,
		SUBSCRIPTION,
		LOYALTY_CARD,
		SETTINGS,
		HELP,
		WEBLOGIN,
		ABOUT,
		RATE,
		SHARE,
		TOS
	}

	public DrawerLayout mDrawerLayout;
	public ListView mDrawerList;
	public ActionBarDrawerToggle mDrawerToggle;
	public View curtainView;
	public DrawerItemType activeDrawer;

	public SubmissionsFragment submissionsFragment;
	public Fragment detailsFragment;

	public FrameLayout containerLayout;
	public FrameLayout detailsContainer;

	public static String ACTION_KEY_SUBMISSION_DELETION = "actionSubmissionDeleted";
	public static String ACTION_KEY_CHECK_APP_RATER = "checkAppRater";

	/**
	 * Static, so the throttle state is shared by every instance of this activity and survives
	 * recreation within the process.
	 */
	public static boolean updatingData = false;
	public static long lastSubmissionsUpdate = 0;

	public static boolean updatingMessages = false;
	public static long lastMessagesUpdate = 0;

	public final void setUpNavigationDrawer() {
		curtainView = findViewById(R.id.curtainView);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// The drawer's own scrim is turned off because curtainView does the dimming.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary_dark));
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* Host activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description */
				R.string.drawer_close  /* "close drawer" description */
				) {

			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);
				curtainView.setVisibility(View.VISIBLE); // visible since slideOffset>0
				// Dims up to half opacity: slideOffset 1.0 (fully open) gives alpha 0.5, 0.4 gives
				// 0.2.
				curtainView.setAlpha(slideOffset * 0.5f);
			}

			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Hidden again so the curtain does not cover content once the drawer is shut.
				curtainView.setVisibility(View.GONE);
			}
		};

		BadgedDrawerArrowDrawable mDrawerArrowDrawable = new BadgedDrawerArrowDrawable(this);
		// The badge appears when at least one message is unread. updateMessages rebuilds the
		// drawer to refresh it.
		mDrawerArrowDrawable.setBadge(UserMessage.countUnread()>0);
		mDrawerToggle.setDrawerArrowDrawable(mDrawerArrowDrawable);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Posted so the toggle syncs after the layout has been laid out and any drawer state
		// restored.
		mDrawerLayout.post(new Runnable() {
			@Override
			public void run() {
				mDrawerToggle.syncState();
			}
		});

		// set up the drawer's list view with items and click listener

		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
		ArrayList<DrawerItem> dataList = new ArrayList<DrawerItem>();
		// The profile row has no icon resource (0) and no details text.
		dataList.add(new DrawerItem(0, "Profile", "", DrawerItemType.PROFILE));
		// Several entries depend on orientation mode or feature flags, so list positions shift.
		// Each DrawerItem carries its type for that reason.
		if( isPortraitOnly() )
			dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_mysubmissions), getString(R.string.drawer_mysubmissions_detail), DrawerItemType.SUBMISSIONS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_myinbox), getString(R.string.drawer_myinbox_detail), DrawerItemType.INBOX));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_store_credits), getString(R.string.drawer_store_credits_detail), DrawerItemType.CREDIT_PACKS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_store_freebies), getString(R.string.drawer_store_freebies_detail), DrawerItemType.FREEBIE_PACKS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, getString(R.string.drawer_subscription), getString(R.string.drawer_subscription_detail), DrawerItemType.SUBSCRIPTION));

		if( app.isCustomReadingsEnabled() ) {
			dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_loyaltycard), getString(R.string.drawer_loyaltycard_detail), DrawerItemType.LOYALTY_CARD));
		}

		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_settings), getString(R.string.drawer_settings_detail), DrawerItemType.SETTINGS));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_help), getString(R.string.drawer_help_detail), DrawerItemType.HELP));

		if( app.isWebLoginEnabled() )
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, getString(R.string.drawer_weblogin), getString(R.string.drawer_weblogin_detail), DrawerItemType.WEBLOGIN));

		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_about), getString(R.string.drawer_about_detail), DrawerItemType.ABOUT));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_rate), getString(R.string.drawer_rate_detail), DrawerItemType.RATE));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_share), getString(R.string.drawer_share_detail), DrawerItemType.SHARE));
		dataList.add(new DrawerItem(R.drawable.ic_menu_white_24dp, this.getString(R.string.drawer_tos), getString(R.string.drawer_tos_detail), DrawerItemType.TOS));

		DrawerItem[] drawerItemList = dataList.toArray(new DrawerItem[0]);

		DrawerItemCustomAdapter adapter = new DrawerItemCustomAdapter(this, R.layout.drawer_list_item,
		                                                              drawerItemList);

		// Set the adapter for the list view
		mDrawerList.setAdapter(adapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
	}


	/**
	 * One row of the navigation drawer list. Inner class, so each item holds a reference to the
	 * activity.
	 */
	public class DrawerItem {

		public String name;
		public String details;
		public int icon;
		public DrawerItemType type;

		public DrawerItem(int icon, String name, String details, DrawerItemType type) {
			this.icon = icon;
			this.name = name;
			this.details = details;
			this.type = type;
		}

	}

	@Override
	public void onNewIntent(Intent intent){

		// processIntent reads getIntent(), so the new intent must replace the old one for its
		// extras to be seen.
		setIntent(intent);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
				String permissions[], int[] grantResults) {
		// Each request code resumes the action that asked for the permission, but only if the
		// matching fragment is still shown. A denial shows a toast for 100 and 101, while 102 is
		// silently ignored.
		switch (requestCode) {
			case 100: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(detailsFragment instanceof AddSubmissionFragment){
						((AddSubmissionFragment)detailsFragment).takePictures();
					}
				} else {
					Toast.makeText(this, getString(R.string.add_submission_camera_permission), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 101: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (detailsFragment instanceof AddSubmissionFragment) {
						((AddSubmissionFragment) detailsFragment).selectPictures();
					} else if (detailsFragment instanceof InboxFragment) {
						((InboxFragment) detailsFragment).selectPicture();
					}
				} else {
					Toast.makeText(this, getString(R.string.inbox_attachment_storage_permission), Toast.LENGTH_LONG).show();
				}
				break;
			}
			case 102:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The grant is forwarded to the SDK before its service is started.
					ZennenixSDK.onRequestPermissionsResult(requestCode, permissions, grantResults);
					startZennenixService();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Activate the navigation drawer toggle
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true when something visible was shown, such as a toast, an alert or an app-rater
	 * prompt. Navigation switches leave the result false.
	 */
	public final boolean processIntent()
	{

		Bundle myBundle = getIntent().getExtras();
		boolean handled = false;

		if( myBundle instanceof Bundle ) {

			// Each handled key is removed from the intent so calling processIntent again does not
			// repeat the action.
			if(myBundle.containsKey(ACTION_KEY_SUBMISSION_DELETION)) {
				if(submissionsFragment != null)
				submissionsFragment.refreshAdapter();

				getIntent().removeExtra(ACTION_KEY_SUBMISSION_DELETION);
			}
			else if(myBundle.containsKey(ACTION_KEY_CHECK_APP_RATER)) {
				// The social prompt is checked only when the rater prompt did not fire.
				handled = AppRater.checkThreshold(this) || AppSocial.checkThreshold(this);
				getIntent().removeExtra(ACTION_KEY_CHECK_APP_RATER);
			}
			else if( myBundle.containsKey("EXTRA_DISPLAY_CREDIT_OFFERS") ) {
				switchToCreditPackOffer();
				getIntent().removeExtra("EXTRA_DISPLAY_CREDIT_OFFERS");
			}
			else if( myBundle.containsKey("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS") ) {
				// Opens subscriptions for a fixed teller name, with the teller not marked busy.
				switchToSubscriptions("falcibaci", false);
				getIntent().removeExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS");
			}
			else if( myBundle.containsKey("EXTRA_TOAST_MESSAGE") ) {
				String message = myBundle.getString("EXTRA_TOAST_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Submissions.this, message, Toast.LENGTH_LONG).show();
					handled = true;
				}
				getIntent().removeExtra("EXTRA_TOAST_MESSAGE");
			}
			else if( myBundle.containsKey("EXTRA_VISIT_APP") ) {
				final String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				final String visitApp = myBundle.getString("EXTRA_VISIT_APP");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_yes))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_VIEW,
											                          Uri.parse("market://details?id=" + visitApp));
									startActivity(intent);
								}
							})
							.setCancelText(getString(R.string.dialog_no))
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
							.show();

					handled = true;
				}

			}
			else if( myBundle.containsKey("EXTRA_VISIT_URL") ) {
				final String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				final String visitUrl = myBundle.getString("EXTRA_VISIT_URL");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_yes))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_VIEW,
											                          Uri.parse(visitUrl));
									startActivity(intent);
								}
							})
							.setCancelText(getString(R.string.dialog_no))
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sDialog) {
									sDialog.dismiss();
								}
							})
							.show();

					handled = true;
				}

			}
			else if( myBundle.containsKey("EXTRA_ALERT_MESSAGE") ) {
				String message = myBundle.getString("EXTRA_ALERT_MESSAGE");
				if (message != null && message.length() > 0) {
					new SweetAlertDialog(Submissions.this)
							.setContentText(message)
							.setConfirmText(getString(R.string.dialog_ok))
							.show();

					handled = true;
				}
				getIntent().removeExtra("EXTRA_ALERT_MESSAGE");
			}
			else if( myBundle.containsKey("EXTRA_CONFIG_CHANGE_ACTIVITY") ){

				String activity = myBundle.getString("EXTRA_CONFIG_CHANGE_ACTIVITY");
				Bundle extras = myBundle.getBundle("EXTRA_CONFIG_CHANGE_STATE");

				if( extras == null ){
					return false;
				}

				if (AddSubmission.class.getSimpleName().equals(activity)){
					switchToAddSubmission(false);
				}

				else if (CustomReading.class.getSimpleName().equals(activity)){
					switchToCustomReading(extras.getLong("EXTRA_SUBMISSION_ID"), false, extras.getString("EXTRA_TELLER"));
				}

				else if (CustomReadingOffer.class.getSimpleName().equals(activity)){
					Long submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
					Boolean customOnly = extras.getBoolean("EXTRA_CUSTOM_ONLY");
					Boolean iapPayment = extras.getBoolean("EXTRA_IAP_PAYMENT");
					String tip = extras.getString("EXTRA_CUSTOM_READING_TIP");
					String teller = extras.getString("EXTRA_CUSTOM_READING_TELLER");
					switchToCustomReadingOffer(submissionId, customOnly, tip, teller, iapPayment);
				}

				else if (Store.class.getSimpleName().equals(activity)){
					Boolean openFreebiesSection = extras.getBoolean("EXTRA_SECTION_FREEBIES");
					if (openFreebiesSection)
						switchToFreebiesStore();
					else
						switchToCreditsStore();
				}

				else if (SubmissionDetails.class.getSimpleName().equals(activity)){
					switchToSubmissionDetails(extras.getLong("EXTRA_SUBMISSION_ID"), false, null);
				}

				else if (Subscription.class.getSimpleName().equals(activity)){
					Boolean tellerBusy = extras.getBoolean("TELLER_BUSY_FLAG");
					switchToSubscriptions(extras.getString("TELLER_NAME"), tellerBusy);
				}

				else if (Settings.class.getSimpleName().equals(activity)){
					switchToSettings();
				}

				return false;

			}

		}

		return handled;

	}

	public void updateData(){

		KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		// Throttle: skip only while an update is flagged as running and the last one started under
		// 60 s ago. E.g. last start at t=0, a call at t=59 s returns early, a call at t=61 s runs
		// again.
		if( updatingData && lastSubmissionsUpdate >= System.currentTimeMillis()-60000 ){
			return;
		}

		updatingData = true;

		Long lastSubmission = null;
		List<Long> minimumIds = new LinkedList<>();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -7);
		try {

			QueryBuilder<Submission, Long> query = app.getDatabaseHelper().
					getSubmissionDataDao()
					.queryBuilder();
			query.where().isNull("deletionDate");
			query.orderBy("submissionDate", true);
			List<Submission> submissions = query.query();
			for (Submission submission : submissions) {
				lastSubmission = submission.getSubmissionDate();

				// minimumIds gets the ids of submissions dated within the last 7 days.
				// lastSubmission ends as the newest date, because the rows are sorted ascending.
				if(lastSubmission > c.getTimeInMillis()) {
					minimumIds.add(submission.getId());

				}
			}
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// With no stored submission, or if the query failed, fall back to fetching everything.
		if( lastSubmission != null ) {
			app.getAPIClientServiceHelper().updateSubmissions(lastSubmission, minimumIds, app);
		}
		else {
			app.getAPIClientServiceHelper().updateAllSubmissions(app);
		}

		lastSubmissionsUpdate = System.currentTimeMillis();

	}

	public void updateMessages(){

		final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		// Same 60 s throttle as updateData, with its own flag and timestamp.
		if( updatingMessages && lastMessagesUpdate >= System.currentTimeMillis()-60000 ){
			return;
		}

		updatingMessages = true;

		Long lastMessage = null;

		try {

			QueryBuilder<UserMessage, String> query = app.getDatabaseHelper().
					getUserMessageDataDao()
					.queryBuilder();
			query.where().isNull("dateDeleted");
			// Newest dateModified first, limited to one row, so lastMessage is the latest change
			// or null when the table is empty or the query fails.
			query.orderBy("dateModified", false);
			query.limit(1L);
			List<UserMessage> messages = query.query();
			for (UserMessage message : messages) {
				lastMessage = message.getDateModified();
			}
		} catch (SQLException e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		app.getAPIClient().getUserMessages(lastMessage, app, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {

				boolean complete = false;

				if(message != null) {
					// arg1 > 0 marks a completed fetch. Only then reload the inbox and rebuild the
					// drawer so the unread badge is recounted.
					if (message.arg1 > 0) {
						complete = true;
					}
					if (complete) {
						if (detailsFragment instanceof InboxFragment) {
							((InboxFragment) detailsFragment).loadMessages();
						}

						setUpNavigationDrawer();
					}
				}

				return complete;
			}
		});

		lastMessagesUpdate = System.currentTimeMillis();

	}

	@Override
	public void switchToCreditPackOffer() {

		// Cleared so no drawer entry stays marked as active while an offer is shown.
		activeDrawer = null;
		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

		// Landscape shows the offer in the details pane and prefers a pending offer from the
		// submission wizard. Otherwise it uses the generic "discount" offer with the app's packs.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			detailsFragment = new CreditPackOfferFragment();

			Bundle extras = new Bundle();
			if (storage.getCreditPackOffer() != null) {
				extras.putString("EXTRA_DISCOUNT_OFFER", storage.getCreditPackOffer());
				extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)storage.getDiscountedCreditPacks());
			}
			else{
				extras.putString("EXTRA_DISCOUNT_OFFER", "discount");
				extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)app.getDiscountedCreditPacks());
			}

			detailsFragment.setArguments(extras);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
			fragmentTransaction.commit();

			if(detailsFragment instanceof AddSubmissionFragment){
				((AddSubmissionFragment)detailsFragment).hideSubmit();
			}

			if (mDrawerList != null) {
				mDrawerList.invalidateViews();
			}

			return;
		}
		else {

			// Portrait always shows the generic discount offer in the main container and closes
			// the drawer over it.
			detailsFragment = new CreditPackOfferFragment();

			Bundle extras = new Bundle();
			extras.putString("EXTRA_DISCOUNT_OFFER", "discount");
			extras.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList)app.getDiscountedCreditPacks());

			detailsFragment.setArguments(extras);

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(containerLayout.getId(), detailsFragment);
			fragmentTransaction.commit();

			if (mDrawerLayout != null) {
				mDrawerLayout.closeDrawers();
			}

		}

	}

	public void switchToEmptyFragment() {

		activeDrawer = null;

		// Only a landscape layout with a details pane has anything to clear. In portrait only the
		// drawer state is reset.
		if (detailsContainer != null &&
				    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			detailsFragment = new EmptyFragment();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
			fragmentTransaction.commit();
		}

		// Redraws the drawer rows after activeDrawer changed.
		if( mDrawerList != null ){
			mDrawerList.invalidateViews();
		}

	}

	@Override
	public void switchToAutoReadingOffer() {
		activeDrawer = null;

		// This offer exists only in the landscape details pane. Elsewhere the call just clears
		// activeDrawer.
		if (detailsContainer == null ||
				    getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}

		detailsFragment = new AutoReadingOfferFragment();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(detailsContainer.getId(), detailsFragment);
		fragmentTransaction.commit();

		if(detailsFragment instanceof AddSubmissionFragment){
			((AddSubmissionFragment)detailsFragment).hideSubmit();
		}

		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		// The tip dialog appears only when the wizard holds a non-empty tip.
		if (storage.getAutoReadingTip() != null && storage.getAutoReadingTip().length() > 0) {
			new SweetAlertDialog(Submissions.this)
					.setTitleText(getString(R.string.add_submission_offers_subscription_title))
					.setContentText(storage.getAutoReadingTip())
					.setConfirmText(getString(R.string.dialog_ok))
					.show();
		}

		if( mDrawerList != null ){
			mDrawerList.invalidateViews();
		}

	}

}
