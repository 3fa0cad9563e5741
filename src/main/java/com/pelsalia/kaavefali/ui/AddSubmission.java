/*
 * Runs the submission wizard as one activity that swaps a single visible fragment into the content
 * container and reacts to results from a background API service. Wizard state lives in the
 * SubmissionWizardStorage singleton, which fragments, receivers and the post-send routing all read
 * and write. Sending happens in stages: sendSubmission starts the upload, the add-completed
 * broadcast triggers the image upload, and image-completed broadcasts drive progress until
 * postSubmissionProcess picks the next screen and resets storage. Receivers are registered in
 * onResume and removed in onPause, so results that arrive while the activity is paused are not
 * handled here.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.billing.IabHelper;
import com.pelsalia.kaavefali.HTTPHelper;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerRemoteConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tapjoy.Tapjoy;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements five fragment delegate interfaces, so each wizard fragment asks this activity to
 * switch screens, open stores or send the submission instead of navigating on its own.
 */
public class AddSubmission extends KaaveFaliActivity implements AddSubmissionFragment.AddSubmissionFragmentDelegate, TOSFragment.TOSFragmentDelegate, SelectTellerFragment.SelectTellerFragmentDelegate, AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate, CreditPackOfferFragment.CreditPackOfferFragmentDelegate {
	
	private static final String TAG = LogUtils.makeLogTag("AddSubmission");
	
    /**
     * The five fragment instances are created once in onCreate and reused, so a fragment that is
     * switched away and back keeps its fields, such as the billing helper that onActivityResult
     * reads.
     */
    AddSubmissionFragment addSubmissionFragment;
    SelectTellerFragment selectTellerFragment;
    AutoReadingOfferFragment autoReadingOfferFragment;
    CreditPackOfferFragment creditPackOfferFragment;
    TOSFragment tosFragment;
    
    
    @SuppressLint("SourceLockedOrientationActivity")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.add_submission));
        
        // Tablets are locked to portrait. On phones a landscape start is handed off to Submissions
        // instead, and the wizard itself never runs in landscape.
        if( getResources().getBoolean(R.bool.is_tablet) ) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
        	int orientation = this.getResources().getConfiguration().orientation;
        	if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                
                // The activity name and the saved state go to Submissions as extras, and CLEAR_TOP
                // brings an existing Submissions instance to the front rather than stacking a new
                // one.
                Intent intent = new Intent(this.getApplicationContext(), Submissions.class);
                intent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
                intent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	
				startActivity(intent);
				
		    	finish();
        		
            	// The early return skips fragment creation, so nothing below may run once finish()
            	// has been called.
            	return;
            }
        }
        
        // The action bar can be absent depending on the theme, hence the null check before
        // enabling the up arrow.
        if(getSupportActionBar() != null) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        addSubmissionFragment = new AddSubmissionFragment();
        selectTellerFragment = new SelectTellerFragment();
        autoReadingOfferFragment = new AutoReadingOfferFragment();
        creditPackOfferFragment = new CreditPackOfferFragment();
        tosFragment = new TOSFragment();
        
        // Shows the first wizard screen; the boolean is not read by switchToAddSubmission.
        switchToAddSubmission(true);
        
	    KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        KaaveAnalytics.getInstance(app).logEvent("submission_start", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the bar shows no menu items and only the
        // home/up arrow reaches onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation goes to the parent activity declared for this activity rather than
                // simply popping the back stack.
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
        
        // Each of the seven receivers registered here has a matching unregister call in onPause; a
        // receiver added here without one would stay registered after the activity is gone.
        IntentFilter filter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_COMPLETED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionSentNotice, filter);
    	
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.SUBMISSION_ADD_IMAGE_COMPLETED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onSubmissionImageSentNotice, filter);
    	
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onReadingRequestAdded, filter);
        
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.TOS_RETRIEVAL_COMPLETED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onTosRetrieved, filter);
    	
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.SPONSORSHIP_RETRIEVED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onSponsorshipRetrieved, filter);
    	
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.TELLERS_RETRIEVAL_COMPLETED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onTellerDetailsRetrieved, filter);
    	
        filter = new IntentFilter("com.kaavefali.localcast.APIClientService.GET_VIRTUAL_CUP_COMPLETED");
    	LocalBroadcastManager.getInstance(this).registerReceiver(onVirtualCupRetrievalCompleted, filter);
 		
   		// Submit is shown again on every resume because the offer and teller screens hide it when
   		// they take over the container.
   		addSubmissionFragment.showSubmit();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
	    
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionSentNotice);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onSubmissionImageSentNotice);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingRequestAdded);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onTosRetrieved);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onSponsorshipRetrieved);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onTellerDetailsRetrieved);
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(onVirtualCupRetrievalCompleted);
    }
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 100 resumes the camera path and 101 the album path. An empty grantResults array, as
		// happens when the request is interrupted, is treated the same as a denial.
		switch(requestCode) {
		case 100: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addSubmissionFragment.takePictures();
			} else {
				Toast.makeText(AddSubmission.this, getString(R.string.error_camera_permissions), Toast.LENGTH_LONG).show();
	    	}
			
	    	break;
		}
		
		case 101: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addSubmissionFragment.selectPictures();
			} else {
				Toast.makeText(AddSubmission.this, getString(R.string.error_sdcard_permissions), Toast.LENGTH_LONG).show();
	    	}
			
	    	break;
		}
		}
	}
	
    @Override
    public void switchToAutoReadingOffer() {
    	// Adds the fragment when the container is empty and replaces the current one otherwise;
    	// every switchTo method below uses this same pattern.
    	if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, autoReadingOfferFragment);
            ft.commit();
    	} else {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, autoReadingOfferFragment);
            ft.commit();
        }    		 
    	
    	addSubmissionFragment.hideSubmit();
    	
        SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
        // The auto-reading tip is shown every time this screen opens, because unlike the
        // custom-reading tip it is never cleared after display.
        String replyTip = storage.getAutoReadingTip();
        
        if(replyTip != null && replyTip.length() > 0) {
        	new SweetAlertDialog(this).setTitleText(getString(R.string.dialog_title_teller_info))
	    		.setContentText(replyTip)
	    		.setConfirmText(getString(R.string.dialog_go_ahead))
			    .show();	
        }
        
	    KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        KaaveAnalytics.getInstance(app).logEvent("reading_list", null);
    }
    
    @Override
    public void switchToCreditsStore() {
    	// Both store methods open Store in submitting mode and differ only in whether the freebies
    	// section is requested. The wizard is not finished, so Back returns to it.
    	Tapjoy.trackEvent("Submit", "Submission_Teller_Credit_Offer_Confirm", 1L);
    	
    	Intent intent = new Intent(AddSubmission.this, Store.class);
        intent.putExtra("EXTRA_SUBMITTING", true);
        intent.putExtra("EXTRA_SECTION_FREEBIES", false);
        
        startActivity(intent);
    }
    
    @Override
    public void switchToFreebiesStore() {
    	Tapjoy.trackEvent("Submit", "Submission_Teller_Freebie_Offer_Confirm", 1L);
    	
    	Intent intent = new Intent(AddSubmission.this, Store.class);
        intent.putExtra("EXTRA_SUBMITTING", true);
        intent.putExtra("EXTRA_SECTION_FREEBIES", true);
        
        startActivity(intent);
    }
    
    @Override
    public void switchToCreditPackOffer() {
        SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("EXTRA_DISCOUNT_OFFER", storage.getCreditPackOffer());
    	// The cast requires storage to hand back an ArrayList; any other List implementation would
    	// throw ClassCastException here.
    	bundle.putParcelableArrayList("EXTRA_DISCOUNTED_PACKS", (ArrayList<? extends Parcelable>) storage.getDiscountedCreditPacks());
		creditPackOfferFragment.setArguments(bundle);

		if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, creditPackOfferFragment);
            // commitAllowingStateLoss, unlike the other switches, does not throw when called after
            // the activity state has been saved, at the cost of the change being dropped if the
            // activity is later restored.
            ft.commitAllowingStateLoss();
    	} else {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, creditPackOfferFragment);
            ft.commitAllowingStateLoss();
    	}
		
    	addSubmissionFragment.hideSubmit();
    }
    
    /**
     * Intentionally does nothing; the delegate call is accepted but does not navigate.
     */
    @Override
    public void switchToSubmissionsList() {
    }
    
    @Override
    public void switchToSubmissionDetails(Long submissionId, boolean isNew, String displayTeller) {
    	// Finishing after startActivity keeps the wizard off the back stack, so Back from the
    	// details screen does not return to a completed wizard.
    	Intent intent = new Intent(this, SubmissionDetails.class);
    	intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
    	intent.putExtra("EXTRA_UPDATE_SUBMISSION", isNew);
    	intent.putExtra("EXTRA_DISPLAY_TELLER", displayTeller);
        startActivity(intent);
        
        finish();
    }
    
    /**
     * Not part of any delegate interface; it is only reached from onReadingRequestAdded when the
     * granted reading is in chat mode.
     */
    public void switchToChatReading(Long submissionId, String teller) {
    	Intent intent = new Intent(this, CustomReading.class);
    	intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
    	intent.putExtra("EXTRA_TELLER", teller);
        startActivity(intent);
        
        finish();
    }
    
    @Override
    public void switchToTellerSelection() {
    	// Tapjoy event and analytics are logged before the fragment switch, so they record each
    	// time the teller list is opened, including repeat visits.
    	Tapjoy.trackEvent("Submit", "Submission_Teller_List", 1L);
    	
    	KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        KaaveAnalytics.getInstance(app).logEvent("submission_details", null);
        
    	if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, selectTellerFragment);
            ft.commit();
    	} else {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, selectTellerFragment);
            ft.commit();
        }
    	
        SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
        
        String entertainmentTip = storage.getCustomReadingTip();
        String autoReadingTip = storage.getAutoReadingTip();
        
        // The custom-reading tip takes priority and is cleared after showing, so it appears once;
        // the auto-reading tip is the fallback and is not cleared.
        if(entertainmentTip != null && entertainmentTip.length() > 0) {
        	new SweetAlertDialog(this).setTitleText(getString(R.string.dialog_title_teller_info))
	    		.setContentText(entertainmentTip)
	    		.setConfirmText(getString(R.string.dialog_go_ahead))
			    .show();
        	
        	storage.setCustomReadingTip(null);
        } else if(autoReadingTip != null && autoReadingTip.length() > 0) {
        	new SweetAlertDialog(this).setTitleText(getString(R.string.dialog_title_teller_info))
	    		.setContentText(autoReadingTip)
	    		.setConfirmText(getString(R.string.dialog_go_ahead))
			    .show();
        }
    	
		addSubmissionFragment.hideSubmit();
    }
    
    @Override
    public void switchToAddSubmission(boolean fromSubmissions) {
    	if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, addSubmissionFragment);
            ft.commit();
    	} else {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, addSubmissionFragment);
            ft.commit();
        }    	
    }
    
	@Override
    public void switchToTOS(boolean retrievalNeeded) {
		// retrievalNeeded reaches TOSFragment as EXTRA_GET_CONFIRMATION; arguments are set on the
		// reused instance before it is added or swapped in.
		Bundle bundle = new Bundle();
		bundle.putBoolean("EXTRA_GET_CONFIRMATION", retrievalNeeded);
		tosFragment.setArguments(bundle);
    	
    	if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, tosFragment);
            ft.commit();
    	} else {
	        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, tosFragment);
            ft.commit();
        }    	
    }	
	
	@Override
	public void tosApproved() {
		// After the terms are approved, a non-empty teller list means the user still has to pick
		// one; with no tellers the submission goes straight out.
		if(SubmissionWizardStorage.getInstance().getTellers().size() > 0) {
			switchToTellerSelection();
		} else {
			sendSubmission();
		}
	}

    @Override
	public void requestNewReading(Long submissionId, String previousTeller, String entertainmentMode, String readingMode) {
    }
    
	@Override
	public void sendSubmission() {
	    // Reading the teller code can fail when no teller is set, so the exception is only logged
	    // and never stops the send below.
	    try {
	    	Tapjoy.trackEvent("Submit", "Send_Submission", SubmissionWizardStorage.getInstance().getTeller().getCode(), null);
	    } catch(Exception e) {
	        KaaveCrash.getInstance().log(e);
	    }
		 
		KaaveFaliApplication app = (KaaveFaliApplication) this.getApplicationContext();
		// Starts the first stage only; success or failure comes back as the
		// SUBMISSION_ADD_COMPLETED broadcast handled by onSubmissionSentNotice.
		app.getAPIClientServiceHelperRemote().addSubmission();

    	switchToAddSubmission(false);
    	// Progress uses a small scale: 0 when sending starts, 1 after the submission itself,
    	// imageCount + 1 per uploaded image, and -1 on any failure.
    	addSubmissionFragment.setProgress(0);
	}
    
	/**
	 * The second upload stage, started only after the submission itself has succeeded; results
	 * arrive as SUBMISSION_ADD_IMAGE_COMPLETED.
	 */
	public void sendSubmissionImages() {
		KaaveFaliApplication app = (KaaveFaliApplication) this.getApplicationContext();
		app.getAPIClientServiceHelperRemote().addSubmissionImages();
	}
	
	/**
	 * Called once the images are uploaded. It marks the submission complete, derives the routing
	 * flags from storage, picks the next activity, resets storage and leaves. When no intent is
	 * chosen the activity stays open and waits for the reading-request broadcast.
	 */
	protected void postSubmissionProcess() {
		Context localContext = KaaveFaliApplication.getAppContextWrapper();
	    KaaveFaliApplication app = (KaaveFaliApplication) this.getApplicationContext();

		SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		storage.completeSubmission();
		
		// customReading is true when the teller's mode for the chosen entertainment type and
		// reading mode is not automatic.
		boolean customReading = !storage.getTeller().getMode(storage.getEntertainmentType(), storage.getReadingMode()).getAuto();
		
		boolean entertainmentChat = (KaaveFaliApplication.ReadingMode.CHAT == storage.getReadingMode());
		boolean entertainmentCounsel = (EntertainmentType.COUNSEL == storage.getEntertainmentType());
		// Despite its name, tellerSubscriptionRequired is simply true for any subscription type
		// other than SILVER.
		boolean tellerSubscriptionRequired = !app.getUserProfile().getSubscriptionType().equals(KaaveFaliAPIClient.SubscriptionType.SILVER);
		boolean tellerFalcibaci = AppTeller.FALCIBACI == storage.getTeller();
		isPortraitOnly();
		
		AppTeller tellerbyCustomCode = AppTeller.determineType(storage.getCustomReadingTeller());
		// anotherAutoReading needs the custom-reading teller code to map to a known AppTeller
		// (determineType may return null) with readings enabled for the current entertainment
		// type.
		boolean anotherAutoReading =  (tellerbyCustomCode != null && tellerbyCustomCode.isReadingsEnabled(storage.getEntertainmentType()));
		
		// Interstitials are only shown on screens at least 600dp tall
		DisplayMetrics dm = localContext.getResources().getDisplayMetrics();
		// For example, 1920 px at density 3.0 gives 640 dp and qualifies, while 800 px at density
		// 1.5 gives about 533 dp and does not.
		float dpHeight = dm.heightPixels / dm.density;
		boolean interstitialEligibility = dpHeight >= 600.0F;

		Intent intent = null;
		
		// In chat mode a custom reading is requested directly when the submission is stored
		// locally; otherwise the user goes to the details or, for counsel, to the list. Non-chat
		// modes go through the offer, interstitial, subscription and busy-teller branches below.
		if(entertainmentChat) {
			if(customReading) {
				Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(storage.getSubmissionId());
				if(submission != null) {
					TellerManager manager = TellerManager.createManager(storage.getEntertainmentType(), storage.getTellers(), app.getIAPFormattedPrices());
					
			        // The BASE configuration decides the payment type. Only a CARD payment passes
			        // a card id and only a COIN payment passes a coin id; any other type sends
			        // both as null.
			        AppTellerRemoteConfig baseConfig = manager.fetchConfig(storage.getTeller(), storage.getReadingMode(), KaaveFaliApplication.ReadingExtra.BASE);
			        KaaveFaliApplication.PaymentType paymentType = manager.determinePaymentType(baseConfig);
			        String cardId = paymentType == KaaveFaliApplication.PaymentType.CARD ? baseConfig.getCardId() : null;
			        String coinId = paymentType == KaaveFaliApplication.PaymentType.COIN ? baseConfig.getCoinId() : null;
					
					// No intent is set on this path, so the activity does not finish here;
					// onReadingRequestAdded navigates once the request result is broadcast.
					app.getAPIClientServiceHelper().addReadingRequest(submission, null, null, storage.getTeller(), storage.getReadingMode(), cardId, coinId, false, app);
				} else {
					if(entertainmentCounsel) {
						// Counsel chat without a stored submission shows a toast and returns to
						// the submissions list instead of opening details.
						Toast.makeText(localContext, R.string.message_add_chat_questions, Toast.LENGTH_LONG).show();
						intent = new Intent(this, Submissions.class);
					} else {
						intent = new Intent(this, SubmissionDetails.class);
						intent.putExtra("EXTRA_SUBMISSION_ID", storage.getSubmissionId());
						intent.putExtra("EXTRA_UPDATE_SUBMISSION", true);
					}
				}
			} else {
				intent = new Intent(this, SubmissionDetails.class);
				intent.putExtra("EXTRA_SUBMISSION_ID", storage.getSubmissionId());
				intent.putExtra("EXTRA_UPDATE_SUBMISSION", true);
				intent.putExtra("EXTRA_DISPLAY_TELLER", storage.getTeller().getCode());
			}
		} else {
			if(customReading) {
				Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1L);
				
			    // A non-automatic teller outside chat always lands on the paid reading offer with
			    // EXTRA_CUSTOM_ONLY true, passing the current teller and the teller
			    // configurations.
			    intent = new Intent(this, CustomReadingOffer.class);
				intent.putExtra("EXTRA_SUBMISSION_ID", storage.getSubmissionId());
				intent.putExtra("EXTRA_CUSTOM_ONLY", true);
				intent.putExtra("EXTRA_IAP_PAYMENT", storage.isIapPayment());
				intent.putExtra("EXTRA_CUSTOM_READING_TELLER", storage.getTeller().getCode());
				intent.putExtra("EXTRA_TELLER_CONFIGS", (Serializable) storage.getTellers());	    	
			} else {
				// The interstitial needs all three: the FALCIBACI teller, a screen of at least 600
				// dp, and ads enabled in the app.
				if(tellerFalcibaci && interstitialEligibility && app.getAdsEnabled()) {
					Tapjoy.trackEvent("Submit", "Submission_Interstitial_Ad", 1L);
					
		    		intent = new Intent(this, Interstitial.class);
		    		intent.putExtra("EXTRA_SUBMISSION_ID", storage.getSubmissionId());
				} else {
					// The subscription offer needs FALCIBACI, a SILVER profile, a delay flag and a
					// submission id divisible by 5. For example id 15 passes the modulo test and
					// id 16 falls through to the next branch.
					if(tellerFalcibaci && ((storage.getSubmissionId() % 5 == 0) && !tellerSubscriptionRequired) && storage.getHasDelay()) {
						Tapjoy.trackEvent("Submit", "Submission_Subscription_Offer", 1L);
			    		
						Toast.makeText(localContext, R.string.message_busy_teller, Toast.LENGTH_SHORT).show();
		    			intent = new Intent(this, Subscription.class);
		    			intent.putExtra("TELLER_BUSY_FLAG", true);
					} else {
						// Every remaining branch shows the busy-teller toast. If another teller
						// can read automatically, the offer opens with that teller and its tip;
						// otherwise the user returns to the submissions list.
						if(anotherAutoReading) {
							Toast.makeText(localContext, R.string.message_busy_teller, Toast.LENGTH_SHORT).show();
				    		
							Tapjoy.trackEvent("Submit", "Submission_Premium_Reading_Offer", 1L);
							
						    intent = new Intent(this, CustomReadingOffer.class);
							intent.putExtra("EXTRA_SUBMISSION_ID", storage.getSubmissionId());
							intent.putExtra("EXTRA_CUSTOM_ONLY", false);
							intent.putExtra("EXTRA_IAP_PAYMENT", false);
							intent.putExtra("EXTRA_CUSTOM_READING_TIP", storage.getCustomReadingTip());
							intent.putExtra("EXTRA_CUSTOM_READING_TELLER", storage.getCustomReadingTeller());
							intent.putExtra("EXTRA_TELLER_CONFIGS", (Serializable) storage.getTellers());
						} else {
							Toast.makeText(localContext, R.string.message_busy_teller, Toast.LENGTH_SHORT).show();
							
					    	intent = new Intent(this, Submissions.class);
					    }
					}
				}
			}
		}
		
        // Every storage read used for routing, the extras and the reading request happens above
        // this line, so the reset must stay after them.
        storage.reset(app);
        
		if(intent != null) {
		    // From Jelly Bean on, the target is started with CLEAR_TOP; older versions use
		    // NavUtils.navigateUpTo. Both paths then finish the wizard.
		    if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
		        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 

		        startActivity(intent);
		    } else {
		        NavUtils.navigateUpTo(this, intent);
		    }
		    
		    finish();
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);

    	// The billing helpers of three fragments get the result first, and the first one that
    	// reports it handled ends processing. A helper is null while its fragment has not set one
    	// up.
    	IabHelper helper = autoReadingOfferFragment.mHelper;
        if (helper != null && helper.handleActivityResult(requestCode, resultCode, intent)) {
        	return;
        }

    	helper = creditPackOfferFragment.mHelper;
        if (helper != null && helper.handleActivityResult(requestCode, resultCode, intent)) {
        	return;
        }

    	helper = selectTellerFragment.mHelper;
        if (helper != null && helper.handleActivityResult(requestCode, resultCode, intent)) {
        	return;
        }

    	// Anything left with RESULT_OK is read as an image picker result; a null image list means
    	// the result did not come from the picker.
    	if (resultCode == RESULT_OK) {
            List<Image> images = ImagePicker.getImages(intent);
            if (images != null) {
                SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
                // Album photos replace any virtual cup, so its stored details are dropped before
                // the new pictures are set.
                storage.removeVirtualCupDetails();
                
                if(images.size() == 3) {
                	// The three selected pictures fill the image types after the first one
	                int index = 1;
	                
	            	for (Image img : images) {
		                // The index runs 1, 2, 3 for the three images, so values()[0] is never
		                // assigned here and ImageType needs at least four constants.
		                Submission.ImageType type = Submission.ImageType.values()[index++];
	            		
	            		Uri imageUri = Uri.fromFile(new File(img.getPath()));
				    	
	            		Bitmap tempImage = null;
    				    try {
    				    	// Each image is read with a limit of 1024; a null bitmap or a logged
    				    	// exception shows a toast for that image while the loop continues with
    				    	// the rest.
    				    	tempImage = ImageUtils.readBitmap(imageUri, this, 1024);
    				    } catch(Exception e) {
    				        KaaveCrash.getInstance().log(e);
    				    }

    				    if(tempImage == null) {
    			    		Toast.makeText(AddSubmission.this, getString(R.string.error_choosing_picture), Toast.LENGTH_SHORT).show();
    				    } else {
    				    	addSubmissionFragment.setPicture(tempImage, type);
    				    }
	            	}
		    		
	                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            	    Bundle bundle = new Bundle();
            	    // Analytics still logs the album source when some images failed to load.
            	    // Locale.US keeps the lowercase value the same on every device locale.
            	    bundle.putString("type", AddSubmissionFragment.PhotoSource.ALBUM.name().toLowerCase(Locale.US));
                    KaaveAnalytics.getInstance(app).logEvent("submission_assets", bundle);
            	} else {
	    			Toast.makeText(AddSubmission.this, getString(R.string.error_selecting_three_pic), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
	
    
    private BroadcastReceiver onSubmissionSentNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// A broadcast without the success extra counts as a failure because the default is
        	// false.
        	boolean sent = intent.getBooleanExtra("success", false);
        	
        	Context localContext = KaaveFaliApplication.getAppContextWrapper();
        	
        	if(sent) {
        		// Only a successful first stage starts the image upload, so images are never sent
        		// for a submission that failed to be created.
        		sendSubmissionImages();
        		
        		addSubmissionFragment.setProgress(1);
        	} else {
        		addSubmissionFragment.setProgress(-1);
        		
    			Toast.makeText(localContext, R.string.message_error_submitting, Toast.LENGTH_SHORT).show();
        	}
        }
    };

    private BroadcastReceiver onSubmissionImageSentNotice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean sent = intent.getBooleanExtra("success", false);
        	// The imageCount extra is read as the number of images uploaded so far; for example, a
        	// count of 3 sets progress to 4.
        	int imageType = intent.getIntExtra("imageCount", 0);
        	boolean isByteRangeInvalid = intent.getBooleanExtra("processInitiated", false);
        	
        	Context localContext = KaaveFaliApplication.getAppContextWrapper();
        	
        	if(sent) {
                addSubmissionFragment.setProgress(imageType + 1);
                
            	// Routing starts once three images are reported or the processInitiated flag, read
            	// as isByteRangeInvalid, is set; earlier broadcasts only advance the progress bar.
            	if(imageType >= 3 || isByteRangeInvalid) {
                	postSubmissionProcess();
            	}
        	} else {
        		addSubmissionFragment.setProgress(-1);
        		
    			Toast.makeText(localContext, R.string.message_error_submitting, Toast.LENGTH_SHORT).show();
        	}
        }
    };

    private BroadcastReceiver onReadingRequestAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean okay = intent.getBooleanExtra("success", false);
        	boolean notFound = intent.getBooleanExtra("notFound", false);
        	boolean offHours = intent.getBooleanExtra("offHours", false);
        	// The id defaults to 0 when the extra is missing, and that value is still passed to
        	// the details screen.
        	long submissionId = intent.getLongExtra("submissionId", 0);
        	
        	String previousTeller = intent.getStringExtra("requestedTeller");

        	String entertainmentType = intent.getStringExtra("entertainmentType");
        	String readingMode = intent.getStringExtra("readingMode");
        	
        	if(okay) {
        		// The reading mode string is compared with the enum name ignoring case, so "chat"
        		// and "CHAT" both lead to the chat screen.
        		if(KaaveFaliApplication.ReadingMode.CHAT.name().equalsIgnoreCase(readingMode)) {
        			switchToChatReading(submissionId, previousTeller);
        		} else {
        			switchToSubmissionDetails(submissionId, true, previousTeller);
        		}
        	} else {
            	// Failure toasts are checked in order: submission not found first, then a counsel
            	// session that is not ready, then a generic reading error. All three go to the
            	// details screen without a teller.
            	if(notFound) {
          			Toast.makeText(AddSubmission.this, getString(R.string.message_error_submission_not_found), Toast.LENGTH_LONG).show();
            	} else if(EntertainmentType.COUNSEL.name().equals(entertainmentType)) {
          			Toast.makeText(AddSubmission.this, getString(R.string.message_chat_session_not_ready), Toast.LENGTH_LONG).show();
            	} else {
          			Toast.makeText(AddSubmission.this, getString(R.string.message_error_submission_reading), Toast.LENGTH_LONG).show();
            	}

        		switchToSubmissionDetails(submissionId, true, null);
        	}
        }
    };
    
    private BroadcastReceiver onTosRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean okay = intent.getBooleanExtra("success", false);
        	
        	// The TOS text is stored only on success, but displayTos runs either way so the
        	// fragment always leaves its waiting state.
        	if(okay) {
        		String tos = intent.getStringExtra("tos");

        		KaaveFaliApplication app = (KaaveFaliApplication) AddSubmission.this.getApplicationContext();
        		app.setTOS(tos);
        	}
        	
        	tosFragment.displayTos(false);
        }
    };
    
    private BroadcastReceiver onSponsorshipRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean okay = intent.getBooleanExtra("success", false);
        	
        	if(okay) {
        		APISponsorshipDetails details = intent.getParcelableExtra("details");
        		
        		// Sponsorship is stored and shown only when the call succeeded and the details
        		// parcel is present; otherwise the form is left unchanged.
        		if(details != null) {
		            SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
		            storage.setSponsorshipDetails(details);
		            
        			addSubmissionFragment.displaySponsorship();
        		}
        	}
        }
    };
    
    private BroadcastReceiver onTellerDetailsRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean okay = intent.getBooleanExtra("success", false);
        	
        	if(okay) {
        		APIGetTellerDetailsResult result = intent.getParcelableExtra("result");
		        
		        SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
			    KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        		// The manager is built from the API tellers for the current entertainment type and
        		// the app's formatted in-app prices; a null manager is handled the same as a
        		// failed call.
        		TellerManager manager = TellerManager.createManagerFromAPI(storage.getEntertainmentType(), result.getTellers(), app.getIAPFormattedPrices());

        		if(manager != null) {
		            storage.setTellers(manager.getTellers());

			        // Only the form and the auto-reading offer react to new tellers; any other
			        // visible fragment ignores the update after storage is refreshed.
			        Fragment content = getSupportFragmentManager().findFragmentById(android.R.id.content);
			        if(content instanceof AddSubmissionFragment) {
        			    ((AddSubmissionFragment)content).displaySubmissionDetails();
			        } else if(content instanceof AutoReadingOfferFragment) {
			        	AutoReadingOfferFragment fragment = (AutoReadingOfferFragment)content;
			        	
			        	fragment.setTellers(result.getTellers());
				        fragment.setupViews();
			        }
        			
        			// Returning here skips the failure handling below, which must only run when
        			// the call failed or no manager could be built.
        			return;
        		}
        	}
        	
	        Fragment content = getSupportFragmentManager().findFragmentById(android.R.id.content);
	        if(content instanceof AddSubmissionFragment) {
	        	// Without teller data the form cannot continue, so the whole wizard closes, while
	        	// the auto-reading offer just clears its tellers and falls back to the form.
	        	AddSubmission.this.finish();
	        } else if(content instanceof AutoReadingOfferFragment) {
	        	AutoReadingOfferFragment fragment = (AutoReadingOfferFragment)content;
	        	
	        	fragment.setTellers(null);
	            switchToAddSubmission(false);
	        }
        }
    };
    
    private BroadcastReceiver onVirtualCupRetrievalCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	boolean okay = intent.getBooleanExtra("success", false);
        	
        	if(!okay) {
			    // On failure the virtual cup is dropped and the form refreshed, so the user can
			    // take or pick photos instead.
			    SubmissionWizardStorage.getInstance().removeVirtualCupDetails();
			    
        		addSubmissionFragment.displaySubmissionDetails();
        	} else {
			    KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
			    final SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
			    
			    // types and imageUrls are parallel arrays indexed by i, so their order must stay
			    // in step.
			    final Submission.ImageType[] types = {Submission.ImageType.CUP, Submission.ImageType.CUPB, Submission.ImageType.PLT};
			    final String[] imageUrls = {storage.getVirtualImageUrl(), storage.getVirtualImageUrlBack(), storage.getVirtualImageUrlPlate()};
			    
			    // A Set counts each image type once, so a repeated success for the same type
			    // cannot complete the cup early.
			    final Set<Submission.ImageType> complete = new HashSet<Submission.ImageType>();
			    
			    try {
				    for(int i=0; i<3; i++) {
				    	// Copying the type into a final local gives each download handler its own
				    	// type to store the result under.
				    	final Submission.ImageType type = types[i];
				    	HTTPHelper.getInstance().downloadFile(imageUrls[i], new AsyncHttpResponseHandler() {
				    		@Override
						    public void onProgress(long bytesWritten, long totalSize) {
				    		}

						    @Override
				    		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				    			try {
	        				    	// The downloaded image is decoded with a limit of 800 and a
	        				    	// 400 thumbnail is made; the full image is saved as a file and
	        				    	// the thumbnail is stored per type.
	        				    	Bitmap image = ImageUtils.readBitmapInByteArray(binaryData, 800);

	        				    	Bitmap thumb = ImageUtils.scaleBothDimensions(image, 400);
	    		    		    	
	            				    SubmissionWizardStorage.getInstance().setImageFile(app, type, image);
					                
	    		    		    	switch(type) {
			    		    		    case CUP:
			                    	    	SubmissionWizardStorage.getInstance().setImgCupThumb(thumb, AddSubmissionFragment.PhotoSource.VIRTUAL);
		                    	    	    break;
	    		    		    	
			    		    		    case CUPB:
			                    	    	SubmissionWizardStorage.getInstance().setImgCupBackThumb(thumb);
		                    	    	    break;
	    		    		    	
			    		    		    case PLT:
			                    	    	SubmissionWizardStorage.getInstance().setImgPlateThumb(thumb);
		                    	    	    break;
			    		    		    	
			    		    		    default:
			    		    		    	break;
	    		    		    	}
				                } catch(Exception e) {
					            	KaaveCrash.getInstance().log(e);
				                }
				    			
				    			
				    			// The type is marked complete outside the try, so a decode or
				    			// storage failure is logged yet still counts toward the three.
				    			complete.add(type);
				    			
				    			// Only the callback that completes the third distinct type logs
				    			// the analytics event and refreshes the form with the cup images.
				    			if(complete.size() == 3) {
				                	Bundle bundle = new Bundle();
				                	bundle.putString("type", AddSubmissionFragment.PhotoSource.VIRTUAL.name().toLowerCase(Locale.US));
				                    KaaveAnalytics.getInstance(app).logEvent("submission_assets", bundle);
				                    
					    		    addSubmissionFragment.displaySubmissionDetails();
					    			addSubmissionFragment.setCupImages();
				    			}
				    		}
				            
						    @Override
				    		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
					    		// A failed download refreshes the form but never adds its type, so
					    		// the three-image completion step does not run for this cup.
					    		addSubmissionFragment.displaySubmissionDetails();
				    		}
				        });
				    }
			    } catch(Exception e) {
	            	// An exception while starting the downloads is only logged; downloads already
	            	// started keep running with their handlers.
	            	KaaveCrash.getInstance().log(e);
			    }
        	}
        }
    };

}
