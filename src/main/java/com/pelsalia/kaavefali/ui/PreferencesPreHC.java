/*
 * Builds an old-style settings screen whose content depends on the launching intent's action. Some
 * actions inflate profile or account preference XML, some open the About or TOS activity, the
 * market rating, the share options or the support screen, and the default inflates the app
 * settings below API 11. After that, onCreate looks up each known preference key and, when it
 * exists, fills its summary from shared preferences or the user profile and attaches a listener
 * that updates the summary and calls syncSettings. syncSettings pushes the profile to the service
 * one second later on a timer thread. onResume and onPause register and unregister receivers for
 * Facebook login and logout results, and onPause also applies the chosen language and syncs.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.pelsalia.kaavefali.models.User;
import com.flurry.android.FlurryAgent;
import com.ralrolor.mobihelp.Mobihelp;
import com.google.analytics.tracking.android.EasyTracker;

import im.delight.android.languages.CustomLanguage;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.bostonandroid.datepreference.DatePreference;

// this activity is for 2.3 below
public class PreferencesPreHC extends PreferenceActivity {

    /**
     * Intent actions compared in onCreate to choose what the screen shows or does; a null or
     * unknown action falls through to the default branch.
     */
    static final String ACTION_PREFS_USER = "com.pelsalia.kaavefali.PREFS_USER";

    static final String ACTION_PREFS_ACCOUNT = "com.pelsalia.kaavefali.PREFS_ACCOUNT";

    static final String ACTION_PREFS_ABOUT = "com.pelsalia.kaavefali.PREFS_ABOUT";

    static final String ACTION_PREFS_TOS = "com.pelsalia.kaavefali.PREFS_TOS";

    static final String ACTION_PREFS_RATE = "com.pelsalia.kaavefali.PREFS_RATE";

    static final String ACTION_PREFS_SHARE = "com.pelsalia.kaavefali.PREFS_SHARE";

    static final String ACTION_PREFS_CONTACT = "com.pelsalia.kaavefali.PREFS_CONTACT";

    /**
     * Log tag taken from the runtime class name, so a subclass would log under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Each preference field is assigned in onCreate by findPreference and stays null when the
     * inflated XML has no such key; the listeners read the preference back through these fields.
     */
    CheckBoxPreference facebookLogin;
    EditTextPreference prefsName;
    DatePreference prefsBirthdate;
    ListPreference prefsGender;
    ListPreference prefsRelationship;

    CheckBoxPreference publishSubmissions;
    CheckBoxPreference soundsEnabled;
    
    CheckBoxPreference sendEmail;
    EditTextPreference contactEmail;

    /**
     * Birthdate summary format, day.month.year with leading zeros, e.g. the 5th day of the 3rd
     * month of year Y shows as "05.03.Y"; used only on the UI thread in onCreate.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // for circular progress bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature has to be requested before super.onCreate and before any content is
        // added, which is why it comes first.
        super.onCreate(savedInstanceState);

        // Sets the action bar background bitmap to repeat horizontally and stretch its edge pixels
        // vertically.
        BitmapDrawable bg = (BitmapDrawable) getResources().getDrawable(
                R.drawable.actionbar_background);
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);

        // Every branch tests for null first because an intent started without an action returns
        // null here.
        String action = this.getIntent().getAction();
        if (action != null && action.equals(ACTION_PREFS_USER)) {
            addPreferencesFromResource(R.xml.pref_user);
        } else if (action != null && action.equals(ACTION_PREFS_ACCOUNT)) {
            addPreferencesFromResource(R.xml.pref_account);
        } else if (action != null && action.equals(ACTION_PREFS_ABOUT)) {
            // The About and TOS branches add no preferences, so findPreference below finds none of
            // the keys and every setup block is skipped.
            Intent startActivity = new Intent(this, About.class);
            this.startActivity(startActivity);
        } else if (action != null && action.equals(ACTION_PREFS_RATE)) {
            // Unlike the default branch, rate and share inflate the legacy headers and app screen
            // on any API level, then open their dialog on top of that screen.
            addPreferencesFromResource(R.xml.preference_headers_legacy);
            addPreferencesFromResource(R.xml.pref_app);
            // Analytics failures are logged to logcat only in non-production builds and reported
            // to Crashlytics, so they never stop the market page from opening.
            try {
                FlurryAgent.logEvent("Settings_Rate");
            } catch (Exception ex) {
                if (!KaaveFaliApplication.IS_PRODUCTION) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                Crashlytics.logException(ex);
            }
            AppRater.displayMarket(this);
        } else if (action != null && action.equals(ACTION_PREFS_SHARE)) {
            addPreferencesFromResource(R.xml.preference_headers_legacy);
            addPreferencesFromResource(R.xml.pref_app);
            try {
                FlurryAgent.logEvent("Settings_Share");
            } catch (Exception ex) {
                if (!KaaveFaliApplication.IS_PRODUCTION) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
                Crashlytics.logException(ex);
            }
            AppTeller.displayOptions(this);
        } else if (action != null && action.equals(ACTION_PREFS_TOS)) {
            Intent startActivity = new Intent(this, TOS.class);
            this.startActivity(startActivity);
        } else if (action != null && action.equals(ACTION_PREFS_CONTACT)) {
            final KaaveFaliApplication app = (KaaveFaliApplication)this.getApplication();
            Mobihelp.addCustomData("submissionid", "");
            // The support screen is prefilled with the profile's contact email and name before it
            // is shown; no preferences are inflated in this branch.
            Mobihelp.setUserEmail(app, app.getUserProfile().getContactEmail());
            Mobihelp.setUserFullName(app, app.getUserProfile().getName());
            Mobihelp.showSupport(this);
        } else {
            // On API 11 and above nothing is inflated here, so the screen stays empty and none of
            // the setup blocks below run.
            if (Build.VERSION.SDK_INT < 11) {
                addPreferencesFromResource(R.xml.preference_headers_legacy);
                addPreferencesFromResource(R.xml.pref_app);
            }
        }

        final KaaveFaliApplication app = (KaaveFaliApplication) this
                .getApplicationContext();

        // The instanceof checks double as null checks: findPreference returns null when the key is
        // absent from the inflated XML, and instanceof is false for null.
        prefsName = (EditTextPreference) findPreference("profileName");
        if (prefsName instanceof EditTextPreference) {
            // Summary shows the stored name, or the not-defined text when no name is stored yet.
            prefsName.setSummary(app.getSharedPreferences().getString(
                    "profileName",
                    getString(R.string.prefs_summary_not_defined)));

            prefsName
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {

                            // Returning true lets the preference store the new value; the summary
                            // is set from newValue directly because the stored value is not
                            // written until after this returns.
                            prefsName.setSummary((String) newValue);
                            PreferencesPreHC.this.syncSettings(app);
                            return true;
                        }
                    });
        }

        prefsBirthdate = (DatePreference) findPreference("profileBirthdate");
        if (prefsBirthdate instanceof DatePreference) {
            Calendar userBirthdate = DatePreference.getDateFor(
                    app.getSharedPreferences(), "profileBirthdate");
            
            // The date is only formatted when the key is actually stored; otherwise the summary
            // shows the not-defined text.
            if (app.getSharedPreferences().contains("profileBirthdate")) {
                prefsBirthdate.setSummary(sdf.format(userBirthdate.getTime()));
            } else {
                prefsBirthdate.setSummary(getString(R.string.prefs_summary_not_defined));
            }
            

            // Runs after the user picks a date; it rereads the stored date rather than taking it
            // from the message.
            prefsBirthdate.setDateSetCallback(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Calendar userBirthdate = DatePreference.getDateFor(
                            app.getSharedPreferences(), "profileBirthdate");
                    int selectedYear = userBirthdate.get(Calendar.YEAR);
                    // With current year Y the allowed birth years run from Y-100 to Y-13; a pick
                    // of Y-10 becomes Y-13 and a pick of Y-105 becomes Y-100, keeping day and
                    // month.
                    int maxYear = Calendar.getInstance().get(
                            Calendar.YEAR) - 13;
                    int minYear = Calendar.getInstance().get(
                            Calendar.YEAR) - 100;

                    // Out-of-range years are clamped and written back with setDate after a toast;
                    // only the in-range branch calls syncSettings itself.
                    if (selectedYear > maxYear) {
                        Toast.makeText(
                                PreferencesPreHC.this,
                                PreferencesPreHC.this
                                        .getString(R.string.text_over_13),
                                Toast.LENGTH_LONG).show();
                        userBirthdate.set(Calendar.YEAR, maxYear);
                        prefsBirthdate.setDate(userBirthdate);
                    } else if (selectedYear < minYear) {
                        Toast.makeText(
                                PreferencesPreHC.this,
                                PreferencesPreHC.this
                                        .getString(R.string.text_below_100),
                                Toast.LENGTH_LONG).show();
                        userBirthdate.set(Calendar.YEAR, minYear);
                        prefsBirthdate.setDate(userBirthdate);
                    } else {
                        PreferencesPreHC.this.syncSettings(app);
                    }
                    return true;
                }
            });
        }

        prefsGender = (ListPreference) findPreference("profileGender");
        if (prefsGender instanceof ListPreference) {
            // Gender is stored as an enum constant name and shown as its translated label; valueOf
            // throws IllegalArgumentException if the stored name matches no constant.
            String gender = app.getSharedPreferences().getString(
                    "profileGender", null);
            if (gender == null) {
                gender = getString(R.string.prefs_summary_please_select);
            } else {
                gender = User.Gender.valueOf(gender).getTranslation(this);
            }
            prefsGender.setSummary(gender);

            prefsGender
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            

                            // newValue is the list entry value, which must also be a Gender
                            // constant name for valueOf to succeed.
                            prefsGender
                                    .setSummary(User.Gender.valueOf(
                                            ((String) newValue))
                                            .getTranslation(PreferencesPreHC.this));

                            PreferencesPreHC.this.syncSettings(app);

                            return true;
                        }
                    });
        }

        prefsRelationship = (ListPreference) findPreference("profileRelationship");
        if (prefsRelationship instanceof ListPreference) {
            // Stored and shown the same way as gender, as a Relationship constant name mapped to
            // its translated label.
            String relationship = app.getSharedPreferences().getString(
                    "profileRelationship", null);
            if (relationship == null) {
                relationship = getString(R.string.prefs_summary_please_select);
            } else {
                relationship = User.Relationship.valueOf(relationship)
                        .getTranslation(this);
            }
            prefsRelationship.setSummary(relationship);

            prefsRelationship
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            

                            prefsRelationship.setSummary(User.Relationship
                                    .valueOf(((String) newValue))
                                    .getTranslation(PreferencesPreHC.this));

                            PreferencesPreHC.this.syncSettings(app);

                            return true;
                        }
                    });
        }

        // The "accountEmail" checkbox stands for the Facebook login and is checked only when the
        // profile holds a Facebook ID; instanceof Long is false for a null ID.
        facebookLogin = (CheckBoxPreference) findPreference("accountEmail");
        if (facebookLogin instanceof CheckBoxPreference) {
            if (app.getUserProfile().getFacebookId() instanceof Long) {
                facebookLogin.setChecked(true);
                facebookLogin.setSummary(app.getUserProfile().getEmail());
            } else {
                facebookLogin.setChecked(false);
                facebookLogin
                        .setSummary(getString(R.string.prefs_summary_please_login));
            }

            // CheckBoxPreference toggles itself before calling this listener, so isChecked holds
            // the state the user asked for: checked means log in, unchecked means log out.
            facebookLogin
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            if (facebookLogin.isChecked()) {
                                facebookLogin();
                            } else {
                                facebookLogout();
                            }
                            
                            // Reverts the toggle so the box keeps its old state; the login and
                            // logout receivers leave the screen on success instead.
                            facebookLogin.setChecked(!facebookLogin.isChecked());
                            return true;
                        }
                    });
        }

        publishSubmissions = (CheckBoxPreference) findPreference("publishSubmissions");
        if (publishSubmissions instanceof CheckBoxPreference) {
            // Initial state comes from the user profile, not from the preference's stored value.
            publishSubmissions.setChecked(app.getUserProfile()
                    .getPublishSubmissions());

            publishSubmissions
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            
                            // Turning publishing on first asks Facebook for publish permissions;
                            // turning it off only syncs.
                            Boolean publish = ((Boolean) newValue).booleanValue();
                            if (publish) {
                                app.getFacebookHelper().requestPublishPermissions(PreferencesPreHC.this);
                            }
                            PreferencesPreHC.this.syncSettings(app);
                            
                            return true;
                        }
                    });
        }
        
        soundsEnabled = (CheckBoxPreference) findPreference("soundsEnabled");
        if (soundsEnabled instanceof CheckBoxPreference) {
            // Falls back to the box's current state when the key is not in the application's
            // shared preferences.
            soundsEnabled.setChecked(app.getSharedPreferences().getBoolean(
                    "soundsEnabled", soundsEnabled.isChecked()));

            soundsEnabled
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            // Only syncs; the checkbox stores its own new value after this returns
                            // true.
                            PreferencesPreHC.this.syncSettings(app);
                            return true;
                        }
                    });
        }
        
        sendEmail = (CheckBoxPreference) findPreference("sendEmail");
        if (sendEmail instanceof CheckBoxPreference) {
            // Initial state comes from the user profile rather than shared preferences.
            sendEmail.setChecked(app.getUserProfile()
                    .getSendEmail());

            sendEmail
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            PreferencesPreHC.this.syncSettings(app);
                            return true;
                        }
                    });
        }

        contactEmail = (EditTextPreference) findPreference("contactEmail");
        if (contactEmail instanceof EditTextPreference) {
            // Summary shows the stored contact email, or the not-defined text when none is stored.
            contactEmail.setSummary(app.getSharedPreferences().getString(
                    "contactEmail",
                    getString(R.string.prefs_summary_not_defined)));

            contactEmail
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            
                            // Like the name field, the summary takes newValue because the stored
                            // value is written only after this returns true.
                            contactEmail.setSummary((String) newValue);
                            PreferencesPreHC.this.syncSettings(app);
                            return true;
                        }
                    });
        }
        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only this request code is forwarded to the Facebook helper; all other results stop after
        // the super call.
        switch (requestCode) {

        // Facebook login request code
        case 64206:
            final KaaveFaliApplication app = (KaaveFaliApplication) this
                    .getApplication();
            app.getFacebookHelper().onActivityResult(this,
                    requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button goes up to the parent activity; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
        case android.R.id.home: {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Registers this screen as the current activity under the shared lock; onPause clears it
        // under the same lock.
        synchronized (GCMIntentService.CURRENTACTIVITYLOCK) {
            GCMIntentService.currentActivity = this;
        }

        super.onResume();

        /*
         * register localcast receivers
         */
        // facebook callback
        IntentFilter loginFilter = new IntentFilter(
                "com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
        // The receivers are registered here and unregistered in onPause, so login and logout
        // results are only handled while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.onFacebookLoggedIn, loginFilter);

        IntentFilter logoutFilter = new IntentFilter(
                "com.kaavefali.localcast.APIClientService.USER_LOGOUT_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                this.onFacebookLoggedOut, logoutFilter);

    }

    @Override
    public void onPause() {
        synchronized (GCMIntentService.CURRENTACTIVITYLOCK) {
            GCMIntentService.currentActivity = null;
        }

        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                this.onFacebookLoggedIn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                this.onFacebookLoggedOut);

        final KaaveFaliApplication app = (KaaveFaliApplication) this
                .getApplication();
        
        // Language stored by the preference screen; an empty default means an unset value is still
        // compared and applied.
        String language = app.getSharedPreferences().getString("activeLanguage", "");
        
        // kill TOS as the active language is changed
        if (!app.getUserProfile().getActiveLanguage().equals(language)) {
            // A language change also reinitializes the support SDK and deletes all stored
            // notifications.
            app.setTOSRevision(null);
            app.initMobiHelp();   
            Notification.deleteAll(app);
        }
        // The profile language is always overwritten and synced, so every pause of this screen
        // triggers a sync even with no changes.
        app.getUserProfile().setActiveLanguage(language);
        
        syncSettings(app);

        // Applies the chosen language to this activity after the profile has been updated.
        CustomLanguage.setLanguage(this,language, true);

    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Analytics sessions begin here and end in onStop, paired across the visible lifetime.
        FlurryAgent.onStartSession(this);
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Each call starts a new Timer thread, which ends after the sync, and runs the sync one second
     * later, off the UI thread.
     * The change listeners call this before they return true, and the preference stores the new
     * value only after that. The delay lets the sync run after the value is stored.
     */
    public void syncSettings(final KaaveFaliApplication app) {
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // sync to service
                app.getUserProfile().syncUserProfile();
                app.getAPIClientServiceHelper()
                        .updateSettings(app.getUserProfile(), app);
                // Cancelling ends the timer thread after its single run; new Timer() starts a
                // non-daemon thread that would otherwise stay alive.
                timer.cancel();
            }
        };
        // One-shot run after 1000 ms, giving the preference time to store the value the listener
        // has just accepted.
        timer.schedule(timerTask, 1000);

    }

    /**
     * Call this method for Facebook login.
     */
    public void facebookLogin() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication
                .getAppContext();
        if (app.getFacebookHelper().login(this))
            ;
    }

    /**
     * Call this method for Facebook logout.
     */
    public void facebookLogout() {

        
        (new SweetAlertDialog(this,
                SweetAlertDialog.WARNING_TYPE)).setTitleText(
                                getString(R.string.dialog_title_logout)).setContentText(
                                getString(R.string.dialog_message_logout))
                .setConfirmText(getString(R.string.dialog_button_okay))
                .setConfirmClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                // Logout happens only after the user confirms in the warning
                                // dialog; cancelling just dismisses it.
                                sweetAlertDialog.dismiss();

                                KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication
                                        .getAppContext();
                                app.getFacebookHelper().logout(PreferencesPreHC.this);

                            }
                        })
                .setCancelText(getString(R.string.dialog_button_cancel))
                .setCancelClickListener(
                        new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                            }
                        }).show();
    }

    /**
     * handle facebook logout callback
     */
    private BroadcastReceiver onFacebookLoggedOut = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as failure because the default is false.
            boolean success = intent.getBooleanExtra("success", false);
            
            final KaaveFaliApplication app = (KaaveFaliApplication)getApplicationContext();

            if (success) {

                // On success the screen leaves for its parent, so it is rebuilt with the new login
                // state next time.
                NavUtils.navigateUpFromSameTask(PreferencesPreHC.this);

            } else {
                Toast.makeText(PreferencesPreHC.this,
                        getString(R.string.toast_facebook_logout_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * handle facebook login callback
     */
    private BroadcastReceiver onFacebookLoggedIn = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean success = intent.getBooleanExtra("success", false);

            final KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();

            if (success) {

                // After a successful login, publish permissions are requested before the screen
                // navigates up.
                app.getFacebookHelper().requestPublishPermissions(PreferencesPreHC.this);

                NavUtils.navigateUpFromSameTask(PreferencesPreHC.this);

            } else {

                Toast.makeText(PreferencesPreHC.this,
                        getString(R.string.toast_facebook_login_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

}
