/*
 * Hosts PreferencesFragment as the settings screen and handles the work around it: launch actions,
 * Facebook results and broadcasts, analytics sessions and language changes. onCreate styles the
 * action bar and, on first creation, runs the rate, share or support flow named by the launching
 * intent. It then places a new fragment into the content view. While the activity is resumed, two
 * local broadcast receivers react to login and logout completion: on success they leave the
 * screen, and on failure they show a toast. onPause applies the chosen language, resets
 * language-bound data when it changed, and schedules a settings sync.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.crashlytics.android.Crashlytics;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.GCMIntentService;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Notification;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.ralrolor.mobihelp.Mobihelp;
import com.google.analytics.tracking.android.EasyTracker;

import im.delight.android.languages.CustomLanguage;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.bostonandroid.datepreference.DatePreference;

public class PreferencesPostHC extends AppCompatActivity {
	
	EditTextPreference prefsName;
	DatePreference prefsBirthdate;
	ListPreference prefsGender;
	ListPreference prefsRelationship;
	CheckBoxPreference facebookLogin;
    CheckBoxPreference publishSubmissions;
    CheckBoxPreference soundsEnabled;
    CheckBoxPreference sendEmail;
    EditTextPreference contactEmail;
    
	private final String TAG = this.getClass().getSimpleName();
	final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Intent actions the activity can be started with; onCreate reacts to RATE, SHARE and CONTACT
	 * before showing the preferences.
	 */
	static final String ACTION_PREFS_RATE = "com.pelsalia.kaavefali.PREFS_RATE";
	static final String ACTION_PREFS_SHARE = "com.pelsalia.kaavefali.PREFS_SHARE";
	static final String ACTION_PREFS_USER = "com.pelsalia.kaavefali.PREFS_USER";
	static final String ACTION_PREFS_ACCOUNT = "com.pelsalia.kaavefali.PREFS_ACCOUNT";
	static final String ACTION_PREFS_TOS = "com.pelsalia.kaavefali.PREFS_TOS";
	static final String ACTION_PREFS_ABOUT = "com.pelsalia.kaavefali.PREFS_ABOUT";
	static final String ACTION_PREFS_CONTACT = "com.pelsalia.kaavefali.PREFS_CONTACT";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
				
		// Window features must be requested before content is added, so this comes before
		// super.onCreate. It enables the spinner that facebookLogin and facebookLogout turn on.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);
		
		BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(R.drawable.actionbar_background);
        // Repeats the bitmap across the action bar's width and extends its edge pixels vertically.
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        getSupportActionBar().setBackgroundDrawable(bg);
		
		// Only a fresh start reads the action. After recreation, such as on rotation,
		// savedInstanceState is non-null, so the market, share options or support screen is not
		// opened again.
		String action = savedInstanceState == null ? getIntent().getAction() : null;
		
		if(action != null && action.equals(ACTION_PREFS_RATE)){
			// An analytics failure is caught and sent to Crashlytics, and printed to the log only
			// outside production; it does not stop the rating flow.
			try{
				FlurryAgent.logEvent("Settings_Rate");
			}
			catch(Exception ex){
				if(!KaaveFaliApplication.IS_PRODUCTION){
	    			Log.e(TAG, ex.getMessage(), ex);
	    		}
				Crashlytics.logException(ex);
			}
			AppRater.displayMarket(PreferencesPostHC.this);
		}else if(action != null && action.equals(ACTION_PREFS_SHARE)){
			try{
				FlurryAgent.logEvent("Settings_Share");
			}
			catch(Exception ex){
				if(!KaaveFaliApplication.IS_PRODUCTION){
	    			Log.e(TAG, ex.getMessage(), ex);
	    		}
				Crashlytics.logException(ex);
			}
			AppTeller.displayOptions(PreferencesPostHC.this);
		}else if(action != null && action.equals(ACTION_PREFS_CONTACT)){
			KaaveFaliApplication app = (KaaveFaliApplication) getApplication();
			// Support receives the profile's contact e-mail and name, with the submission id
			// custom field left empty.
			Mobihelp.addCustomData("submissionid", "");
			Mobihelp.setUserEmail(app, app.getUserProfile().getContactEmail());
			Mobihelp.setUserFullName(app, app.getUserProfile().getName());
			Mobihelp.showSupport(PreferencesPostHC.this);
		}
		
		// Runs for every action, including none, so the settings list is always shown.
		getFragmentManager().beginTransaction().replace(android.R.id.content,new PreferencesFragment()).commit();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		KaaveFaliApplication app;
		
		switch(requestCode){
			
		// Only the Facebook authorization result goes to the helper; other request codes are
		// ignored after the super call.
		case Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE:
			app = (KaaveFaliApplication) getApplication();
			app.getFacebookHelper().onActivityResult(this, requestCode, resultCode, data);
			break;
		
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        // Up navigation returns to the parent activity declared for this one.
	        NavUtils.navigateUpFromSameTask(this);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
    public void onResume() {
		// Publishes this activity as the current one while it is in the foreground; onPause clears
		// it under the same lock.
		synchronized(GCMIntentService.CURRENTACTIVITYLOCK){
	    	GCMIntentService.currentActivity = PreferencesPostHC.this;
	    }
		super.onResume();
		// Clears any spinner left over from a login or logout started before the pause.
		setSupportProgressBarIndeterminateVisibility(false);
        IntentFilter facebookLoginFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
        // Registered here and unregistered in onPause, so completion broadcasts are only handled
        // while the screen is resumed.
        LocalBroadcastManager.getInstance(PreferencesPostHC.this).registerReceiver(onFacebookLoggedIn, facebookLoginFilter);
        
        IntentFilter facebookLogoutFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGOUT_COMPLETED");
        LocalBroadcastManager.getInstance(PreferencesPostHC.this).registerReceiver(onFacebookLoggedOut, facebookLogoutFilter);
		
	}
	
	@Override
    public void onPause() {
		synchronized(GCMIntentService.CURRENTACTIVITYLOCK){
	    	GCMIntentService.currentActivity = null;
	    }
		super.onPause();
		LocalBroadcastManager.getInstance(PreferencesPostHC.this).unregisterReceiver(onFacebookLoggedIn);
        LocalBroadcastManager.getInstance(PreferencesPostHC.this).unregisterReceiver(onFacebookLoggedOut);
        
        final KaaveFaliApplication app = (KaaveFaliApplication) getApplication();
        // The default is an empty string when no language has been chosen.
        final String value = app.getSharedPreferences().getString("activeLanguage", "");
        // A changed language resets the TOS revision, deletes all stored notifications and
        // reinitialises the help SDK, all before the new value is stored on the profile; an
        // unchanged language skips these steps.
        if(!app.getUserProfile().getActiveLanguage().equals(value)){
        	app.setTOSRevision(null);
        	Notification.deleteAll(app);
        	app.initMobiHelp();
        }
        
        app.getUserProfile().setActiveLanguage(value);
		// Every pause schedules a sync, even when no setting changed.
		syncSettings(app);
		CustomLanguage.setLanguage(PreferencesPostHC.this, value, true);
    }
	
	  @Override
	  public void onStart() {
	    super.onStart();
	    // Analytics sessions open here and close in onStop, so the two calls must stay paired.
	    FlurryAgent.onStartSession(this);
	    // Get an Analytics tracker to report app starts & uncaught exceptions etc.
	    EasyTracker.getInstance().activityStart(PreferencesPostHC.this);
	  }

	  @Override
	  public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	    // Stop the analytics tracking
	    EasyTracker.getInstance().activityStop(PreferencesPostHC.this);
	  }
	
	public void syncSettings(final KaaveFaliApplication app){
		// Same one-shot sync as in PreferencesFragment: a new timer per call, run once after one
		// second, then cancelled.
		final Timer timer = new Timer();
		final TimerTask doAsyncUpdateSettings = new TimerTask() {
        	
			public void run() {
        		//Sync User Profile
        		app.getUserProfile().syncUserProfile();
        		app.getAPIClientServiceHelper().updateSettings(app.getUserProfile(), app);
        		timer.cancel();
            }
        };
        
        //Sync after 1 seconds
        timer.schedule(doAsyncUpdateSettings, 1000);
	}
	
	public void facebookLogin(){
		KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
		
		// start Facebook Login
		boolean loading = app.getFacebookHelper().login(PreferencesPostHC.this);
		if(loading){
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void facebookLogout(){
		
		// Same confirmed logout as in the fragment, with this activity as context; after
		// confirmation, the spinner is shown only if a logout attempt began.
		SweetAlertDialog pDialog = new SweetAlertDialog(PreferencesPostHC.this, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(getString(R.string.dialog_title_logout))
        .setContentText(getString(R.string.dialog_message_logout))
        .setConfirmText(getString(R.string.dialog_button_okay))
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
            	sDialog.dismiss();
        		KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        		boolean attempt = app.getFacebookHelper().logout(PreferencesPostHC.this);
				if(attempt){
					setSupportProgressBarIndeterminateVisibility(true);
				}                
            }
        })
        .setCancelText(getString(R.string.dialog_button_cancel))
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
           
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();                
            }
        })
        .show();

	}
	
	/**
	 * The "success" extra defaults to false, so a broadcast without it counts as a failed logout.
	 */
	private BroadcastReceiver onFacebookLoggedOut = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
		      
			  setSupportProgressBarIndeterminateVisibility(false);
			  
		      boolean success = intent.getBooleanExtra("success", false);
		      
		      if(success){
		    	  // On success the help SDK's user data is cleared and the screen is left for its
		    	  // parent.
		    	  Mobihelp.clearUserData(PreferencesPostHC.this);
		    	  NavUtils.navigateUpFromSameTask(PreferencesPostHC.this);
		      }else{
		    	  Toast.makeText(PreferencesPostHC.this,
							getString(R.string.toast_facebook_logout_failed),
							Toast.LENGTH_SHORT).
							show();
		      }
		   }
	};
	
	/**
	 * On a successful login, publish permissions are requested before leaving the screen. A
	 * failure, or a missing "success" extra, shows a toast and keeps the screen open.
	 */
	private BroadcastReceiver onFacebookLoggedIn = new BroadcastReceiver() {
		   @Override
		   public void onReceive(Context context, Intent intent) {
			  
		      boolean success = intent.getBooleanExtra("success", false);
		      
		      KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
		      
		      if(success){
		    	  app.getFacebookHelper().requestPublishPermissions(PreferencesPostHC.this);
		    	  NavUtils.navigateUpFromSameTask(PreferencesPostHC.this);
		      }else{
		    	  Toast.makeText(PreferencesPostHC.this,
							getString(R.string.toast_facebook_login_failed),
							Toast.LENGTH_SHORT).
							show();
		      }
		   }
	};
}
