/*
 * Shows the profile, account and contact settings from the preferences XML, writes each stored
 * value into its row's summary, and pushes changes to the server. onCreate fills the summaries
 * once and registers the fragment as a listener on the default SharedPreferences.
 * onSharedPreferenceChanged then refreshes the summary for whichever key changed, and every key it
 * handles ends in a call to syncSettings. syncSettings waits one second on a timer thread before
 * syncing the user profile and sending it through the API helper. The account row starts a
 * Facebook login, or a confirmed logout, depending on whether the profile holds a Facebook id.
 */
package com.pelsalia.kaavefali.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.User;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.bostonandroid.datepreference.DatePreference;

public class PreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Rows looked up by key; onSharedPreferenceChanged looks each one up again before use, so
	 * these fields only hold the latest lookup.
	 */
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
	/**
	 * Birthdate summaries show a two-digit day and month, then a four-digit year, separated by
	 * dots.
	 */
	final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	@Override
	public void onCreate(Bundle savedInstanceState){
				
		super.onCreate(savedInstanceState);
		
		// Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        
        // Supplies the shared preferences, user profile and helpers used below; the cast fails
        // unless the application class is KaaveFaliApplication.
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(activity);
        // Registered here so that an edit in any row reaches onSharedPreferenceChanged below.
        prefs.registerOnSharedPreferenceChangeListener(this);
        prefsName = (EditTextPreference) findPreference("profileName");
		// findPreference gives null for a key missing from the XML, and instanceof is false for
		// null, so a missing row is skipped instead of crashing.
		if(prefsName instanceof EditTextPreference){
			// The summary falls back to the "not defined" text until a name is stored.
			prefsName.setSummary(app.getSharedPreferences().getString("profileName", activity.getString(R.string.prefs_summary_not_defined)));
		}
		prefsBirthdate = (DatePreference) findPreference("profileBirthdate");
		if(prefsBirthdate instanceof DatePreference){
			Calendar c;
			// The date is read before the contains check, but it is only shown when the key
			// actually exists; otherwise the placeholder text is used.
			c = DatePreference.getDateFor(app.getSharedPreferences(), "profileBirthdate");
			if(app.getSharedPreferences().contains("profileBirthdate")){
				prefsBirthdate.setSummary(sdf.format(c.getTime()));
			}else{
				prefsBirthdate.setSummary(activity.getString(R.string.prefs_summary_not_defined));
			}
			// The callback ignores the message and re-reads the saved date from the preferences.
			prefsBirthdate.setDateSetCallback(new Handler.Callback(){

				@Override
				public boolean handleMessage(Message msg) {
					
					Calendar c = DatePreference.getDateFor(app.getSharedPreferences(), "profileBirthdate");
					
					// Clamp the birth year so the user is between 13 and 100 years old
					int year = c.get(Calendar.YEAR);
					// Both bounds are birth years, not ages: with current year Y the accepted
					// range is Y−100 to Y−13 inclusive. A birth year of Y−5 is above Y−13, so it
					// becomes Y−13 and a toast is shown; Y−120 becomes Y−100.
					int youngestAge = Calendar.getInstance().get(Calendar.YEAR) - 13;
					int oldestAge = Calendar.getInstance().get(Calendar.YEAR) - 100;
					
					if(year > youngestAge){
						Toast.makeText(activity,
							activity.getString(R.string.text_over_13),
							Toast.LENGTH_LONG).
							show();
						
						c.set(Calendar.YEAR, youngestAge);
						// Only the year is replaced; the day and month that were picked are kept.
						prefsBirthdate.setDate(c);
						
					}else if(year < oldestAge){
						Toast.makeText(activity,
								activity.getString(R.string.text_below_100),
								Toast.LENGTH_LONG).
								show();
							
							c.set(Calendar.YEAR, oldestAge);
							prefsBirthdate.setDate(c);
					
					}else{
						// Only an in-range date is synced from here; a clamped date is written
						// back through setDate instead.
						syncSettings(app);
					}
					
					return true;
				}
				
			});
		}
		prefsGender = (ListPreference) findPreference("profileGender");
		if(prefsGender instanceof ListPreference){
			// A stored value must be the exact name of a User.Gender constant, or valueOf throws
			// IllegalArgumentException; null means nothing has been chosen yet.
			String value = app.getSharedPreferences().getString("profileGender", null);
			
			if(value == null){
				value = activity.getString(R.string.prefs_summary_please_select);
			}else{
				value = User.Gender.valueOf(value).getTranslation(activity);
			}
			
			prefsGender.setSummary(value);
		}
		prefsRelationship = (ListPreference) findPreference("profileRelationship");
		if(prefsRelationship instanceof ListPreference){
			String value = app.getSharedPreferences().getString("profileRelationship", null);
			if(value == null){
				value = activity.getString(R.string.prefs_summary_please_select);
			}else{
				value = User.Relationship.valueOf(value).getTranslation(activity);
			}
			prefsRelationship.setSummary(value);
		}
		facebookLogin = (CheckBoxPreference) findPreference("accountEmail");
		if(facebookLogin instanceof CheckBoxPreference){
			// A Long Facebook id marks a logged-in account. instanceof is false for null, so a
			// missing id shows an unchecked box and the login prompt.
			if(app.getUserProfile().getFacebookId() instanceof Long){
				facebookLogin.setChecked(true);
				facebookLogin.setSummary(app.getUserProfile().getEmail());	
			}else{
				facebookLogin.setChecked(false);
				facebookLogin.setSummary(activity.getString(R.string.prefs_summary_please_login));
			}
			
			// At click time the profile is checked, not the checkbox, to choose between logout and
			// login; returning true marks the click as handled.
			facebookLogin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					if(app.getUserProfile().getFacebookId() instanceof Long){
						facebookLogout();
					}else{
						facebookLogin();
					}
					return true;
				}
			});
		}
		contactEmail = (EditTextPreference) findPreference("contactEmail");
		if(contactEmail instanceof EditTextPreference){
			contactEmail.setSummary(app.getSharedPreferences().getString("contactEmail", activity.getString(R.string.prefs_summary_not_defined)));
		}
		
      
	}
	
	/**
	 * Each call creates its own Timer, whose thread runs the task once after 1000 ms and then
	 * cancels the timer so the thread ends. The profile sync and the updateSettings call therefore
	 * run off the main thread. Several calls within one second each schedule a separate sync.
	 */
	public void syncSettings(final KaaveFaliApplication app){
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
		// login reports whether a login started, and only then is the action bar spinner shown.
		// PreferencesPostHC requests that window feature and hides the spinner again on resume.
		KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		// start Facebook Login
		boolean loading = app.getFacebookHelper().login(activity);
		if(loading){
			activity.setSupportProgressBarIndeterminateVisibility(true);
		}
	}
	
	public void facebookLogout(){
		final AppCompatActivity activity = (AppCompatActivity)getActivity();
		// Logout only proceeds after the user confirms in a warning dialog; cancel just dismisses
		// the dialog.
		SweetAlertDialog pDialog = new SweetAlertDialog(activity, SweetAlertDialog.WARNING_TYPE);
        pDialog.setTitleText(activity.getString(R.string.dialog_title_logout))
        .setContentText(activity.getString(R.string.dialog_message_logout))
        .setConfirmText(activity.getString(R.string.dialog_button_okay))
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
            	sDialog.dismiss();
        		KaaveFaliApplication app = (KaaveFaliApplication)KaaveFaliApplication.getAppContext();
        		boolean attempt = app.getFacebookHelper().logout(activity);
				if(attempt){
					activity.setSupportProgressBarIndeterminateVisibility(true);
				}                
            }
        })
        .setCancelText(activity.getString(R.string.dialog_button_cancel))
        .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
           
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();                
            }
        })
        .show();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		
		// getActivity is null when the fragment is not attached; the whole update, including the
		// sync, is then skipped.
		if(activity != null){
			
			final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
			
			// Each handled key sets this; a key not listed in the switch leaves it false and
			// triggers no sync.
			boolean sync = false;
			
			String value;
			
			switch(key){
			case "profileName":
				prefsName = (EditTextPreference) findPreference("profileName");
				if(prefsName instanceof EditTextPreference){
					prefsName.setSummary(app.getSharedPreferences().getString("profileName", activity.getString(R.string.prefs_summary_not_defined)));
				}
				sync = true;
				break;
			case "profileBirthdate":
				prefsBirthdate = (DatePreference) findPreference("profileBirthdate");
				if(prefsBirthdate instanceof DatePreference){
					Calendar c = DatePreference.getDateFor(app.getSharedPreferences(), "profileBirthdate");
					if(app.getSharedPreferences().contains("profileBirthdate")){
						prefsBirthdate.setSummary(sdf.format(c.getTime()));
					}else{
						prefsBirthdate.setSummary(activity.getString(R.string.prefs_summary_not_defined));
					}
				}
				sync = true;
				break;
			case "profileGender":
				prefsGender = (ListPreference) findPreference("profileGender");
				if(prefsGender instanceof ListPreference){
					value = app.getSharedPreferences().getString("profileGender", null);
					
					if(value == null){
						value = activity.getString(R.string.prefs_summary_please_select);
					}else{
						value = User.Gender.valueOf(value).getTranslation(activity);
					}
					
					prefsGender.setSummary(value);
				}
				sync = true;
				break;	
			case "profileRelationship":
				prefsRelationship = (ListPreference) findPreference("profileRelationship");
				if(prefsRelationship instanceof ListPreference){
					value = app.getSharedPreferences().getString("profileRelationship", null);
					if(value == null){
						value = activity.getString(R.string.prefs_summary_please_select);
					}else{
						value = User.Relationship.valueOf(value).getTranslation(activity);
					}
					prefsRelationship.setSummary(value);
				}
				sync = true;
				break;
			case "accountEmail":
				facebookLogin = (CheckBoxPreference) findPreference("accountEmail");
				if(facebookLogin instanceof CheckBoxPreference){
					if(app.getUserProfile().getFacebookId() instanceof Long){
						facebookLogin.setChecked(true);
						facebookLogin.setSummary(app.getUserProfile().getEmail());
					}else{
						facebookLogin.setChecked(false);
						facebookLogin.setSummary(activity.getString(R.string.prefs_summary_please_login));
					}
				
				}
				sync = true;
				break;
			case "publishSubmissions":
                publishSubmissions = (CheckBoxPreference) findPreference("publishSubmissions");
				// Publish permissions are requested only when the box is checked; unchecking it
				// just syncs.
				if(publishSubmissions.isChecked()){
					app.getFacebookHelper().requestPublishPermissions(activity);
				}
                sync = true;
                break; 
			case "soundsEnabled":
				// Sounds have no summary to refresh, so the change is only synced.
				sync = true;
                break; 
			case "sendEmail":
				sendEmail = (CheckBoxPreference) findPreference("sendEmail");
				if(sendEmail.isChecked()){
					contactEmail = (EditTextPreference) findPreference("contactEmail");
					if(contactEmail instanceof EditTextPreference){
						app.getSharedPreferences().getString("contactEmail", null);
					}
				}
				sync = true;
				break;
			case "contactEmail":
				sendEmail = (CheckBoxPreference) findPreference("sendEmail");
				contactEmail = (EditTextPreference) findPreference("contactEmail");
				
				// Validation runs only while sending e-mail is enabled. Otherwise the address is
				// synced without checks and its summary is left unchanged.
				if(sendEmail.isChecked() && contactEmail instanceof EditTextPreference){
					value = app.getSharedPreferences().getString(key, null);
					String summary = activity.getString(R.string.prefs_summary_not_defined);
					// An empty or invalid address shows a toast and replaces the stored text with
					// an empty string, so the summary stays "not defined". For example, "abc"
					// fails the pattern and is cleared.
					if(!isValidEmail(value)){
						Toast.makeText(activity,
								activity.getString(R.string.toast_contact_missing_email),
								Toast.LENGTH_LONG).
								show();
						contactEmail.setText("");
					}else{
						summary = value;
					}
					contactEmail.setSummary(summary);
				}
				sync = true;
				break;
			}
			// One delayed sync for each handled change; see syncSettings.
			if(sync){
				syncSettings(app);
			}
		}
	}
	
	/**
	 * Returns false for null or empty input, which TextUtils.isEmpty catches before the platform
	 * e-mail pattern is applied.
	 */
	private static final boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
}
