/*
 * Shows the user's profile and app settings as a form, keeping the widgets and the application's
 * user profile in step in both directions. onCreateView binds the views and installs spinner
 * adapters and listeners, then updateFields copies the profile into the widgets. Each spinner
 * listener writes the chosen value into the profile and calls updateFields again; selectOnce and
 * the language position check stop that from looping. On detach, unless a logout was confirmed,
 * saveLocalSettings copies the text fields and switches into the profile, a changed language
 * clears cached content and starts Restart, and syncSettings sends the profile to the server on a
 * timer thread.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.pelsalia.kaavefali.KaaveAnalytics;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.HelpCategory;
import com.pelsalia.kaavefali.models.Notification;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.models.User.Job;
import com.pelsalia.kaavefali.models.User.Relationship;

import im.delight.android.languages.CustomLanguage;
import im.delight.android.languages.LanguageList;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Its adapters and listeners are field initializers, so they are built while the fragment is
 * constructed, before any view exists. Their KaaveFaliApplication calls run at that point too, so
 * the application context must already be available.
 */
public class SettingsFragment extends Fragment {
    /**
     * One formatter shared by the fragment and the date picker callback; each format call is
     * wrapped in synchronized because SimpleDateFormat keeps mutable state. A birth date of 5
     * March 1990 is shown as "05.03.1990".
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private SettingsFragmentDelegate delegate;
    /**
     * The view fields stay null until onCreateView binds them, so displayProgress and
     * displaySettings check for null first.
     */
    private LinearLayout settingsContainer;
    private RelativeLayout progressContainer;
    private EditText profileName;
    private EditText profileBirthdate;
    private Spinner profileGender;
    private Spinner profileRelationship;
    private Spinner profileJob;
    private Spinner settingLanguage;
    private SwitchCompat settingSounds;
    private SwitchCompat settingData;
    private SwitchCompat settingPublish;
    private SwitchCompat settingEmail;
    private EditText settingEmailAddress;
    private TextView loginDesc;
    private Button loginButton;
    private RelativeLayout dataSharingPermission;
    private Button submitButton;
    /**
     * Despite its name, this flag comes from getExtendedRelationshipTypeEnabled and decides
     * whether ONESIDED and SEPARATED appear in the relationship spinner. It is read both when the
     * relationship adapter is built and on every later adapter call.
     */
    private boolean extendedLanguagesEnabled = true;
    /**
     * Cleared only after a confirmed logout, so onDetach then neither copies the form into the
     * profile nor syncs it. The language is still restored in that case.
     */
    private boolean saveSettingsOnLeave = true;

    /**
     * Builds the form. Several listeners must be wired before updateFields runs, because
     * updateFields changes spinner selections, and those selections call back into the listeners.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.settings_main, container, false);
        // The cast needs the app's Application to be KaaveFaliApplication; this instance is
        // captured by the login button listener below.
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) getActivity().getApplicationContext();

        settingsContainer = rootView.findViewById(R.id.settings_container);
        progressContainer = rootView.findViewById(R.id.settings_progress);
        profileName = rootView.findViewById(R.id.settings_form_fullname);
        profileBirthdate = rootView.findViewById(R.id.settings_form_birthdate);
        profileGender = rootView.findViewById(R.id.settings_form_gender);
        profileRelationship = rootView.findViewById(R.id.relationship_select);
        profileJob = rootView.findViewById(R.id.job_select);
        settingLanguage = rootView.findViewById(R.id.settings_language);
        settingSounds = rootView.findViewById(R.id.settings_sounds);
        settingData = rootView.findViewById(R.id.settings_data);
        settingPublish = rootView.findViewById(R.id.settings_publish);
        settingEmail = rootView.findViewById(R.id.settings_email_send);
        settingEmailAddress = rootView.findViewById(R.id.settings_email_address);
        loginDesc = rootView.findViewById(R.id.settings_login_desc);
        loginButton = rootView.findViewById(R.id.login_logout);
        dataSharingPermission = rootView.findViewById(R.id.data_permission_container);
        submitButton = rootView.findViewById(R.id.submissions_history_button);

        // On the keyboard's Done action, focus leaves the name field after a 1000 ms delay and
        // moves to the container. Returning false still lets the default Done handling run.
        profileName.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    profileName.clearFocus();
                    settingsContainer.requestFocus();
                }, 1000);
            }
            return false;
        });
        // The same delayed focus hand-off as for the name field, applied to the contact email
        // field.
        settingEmailAddress.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    settingEmailAddress.clearFocus();
                    settingsContainer.requestFocus();
                }, 1000);
            }
            return false;
        });
        // Non-UP events fall through to default handling. The UP event is consumed; it opens the
        // picker directly if the field is already focused, otherwise it requests focus, which
        // opens the picker through the focus listener below.
        profileBirthdate.setOnTouchListener((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            if (profileBirthdate.hasFocus()) {
                displayDatePicker();
            } else {
                profileBirthdate.requestFocus();
            }
            return true;
        });
        // Opens the picker whenever the field gains focus. That covers the focus request made by
        // the touch listener above, and any other way focus reaches the field.
        profileBirthdate.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                displayDatePicker();
            }
        });
        // The adapters already exist as field initializers; attaching them here can make the
        // spinners report an initial selection to the listeners.
        profileRelationship.setAdapter(relationshipSpinnerAdapter);
        profileRelationship.setOnItemSelectedListener(relationshipSelectedListener);
        profileJob.setAdapter(jobSpinnerAdapter);
        profileJob.setOnItemSelectedListener(jobSelectedListener);
        profileGender.setAdapter(genderSpinnerAdapter);
        profileGender.setOnItemSelectedListener(genderSelectedListener);
        settingLanguage.setAdapter(languageSpinnerAdapter);
        settingLanguage.setOnItemSelectedListener(languageSelectedListener);

        // The logged-in state is checked at click time, not at creation. A logged-in user gets the
        // confirmation dialog; anyone else is sent to the delegate's login screen.
        loginButton.setOnClickListener(v -> {
            if (applicationContext.getUserProfile().isLoggedIn()) {
                logout();
            } else {
                delegate.switchToLogin();
            }
        });
        // This description text is set only once, here. updateFields later changes the button's
        // icon, text and background, but not this text.
        if (applicationContext.getUserProfile().isLoggedIn()) {
            loginDesc.setText(R.string.settings_logout_description);
        } else {
            loginDesc.setText(R.string.settings_login_description);
        }

        submitButton.setOnClickListener(v -> delegate.switchToSubmissionsList());

        // Must be set before updateFields, which uses it to fold extended relationship types back
        // to SINGLE.
        extendedLanguagesEnabled = applicationContext.getExtendedRelationshipTypeEnabled();
        updateFields();

        // Moves the initial focus to the container, so focus does not start on the birthdate
        // field, whose focus listener would open the picker.
        settingsContainer.requestFocus();
        return rootView;
    }

    /**
     * The host must implement SettingsFragmentDelegate; any other host makes attaching fail with
     * ClassCastException. The delegate is later used for navigation to login and to the
     * submissions list.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SettingsFragmentDelegate) {
            delegate = (SettingsFragmentDelegate) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement SettingsFragmentDelegate");
        }
    }

    /**
     * The languageSelectedListener changes the application's language as soon as a language is
     * picked. Here the profile is brought into line with it and the change is applied.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Captured before saving. It is both the value compared with the profile's language and
        // the language applied at the end of this method.
        final String prevLanguage = applicationContext.getActiveLanguageTranslated();
        if (saveSettingsOnLeave) {
            saveLocalSettings();
            // A difference means the user picked another language on this screen. The profile
            // takes the new value, then the TOS revision, stored notifications, help categories
            // and help timestamp are cleared before the Restart activity starts.
            if (!applicationContext.getUserProfile().getActiveLanguage().equals(prevLanguage)) {
                applicationContext.getUserProfile().setActiveLanguage(prevLanguage);
                applicationContext.setTOSRevision(null);
                Notification.deleteAll(applicationContext);
                HelpCategory.deleteAll(applicationContext);
                applicationContext.setHelpTimestamp(null);
                final Intent i = new Intent(getActivity(), Restart.class);
                startActivity(i);
            }

            //Sync settings with server
            syncSettings(applicationContext);

        }
        //Restore Active Language (cross-activity)
        CustomLanguage.setLanguage(applicationContext, prevLanguage, true);

    }

    /**
     * Sends the profile to the server once, 300 ms from now, on the Timer's own background thread
     * rather than the UI thread. fixIssues runs on the profile just before the update. The finally
     * block cancels the timer even if the update throws, which ends the timer's thread.
     */
    public void syncSettings(final KaaveFaliApplication app) {
        final Timer timer = new Timer();
        TimerTask logTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    app.getUserProfile().fixIssues(); //Fix any issues on profile before sync
                    app.getAPIClientServiceHelper().updateSettings(app.getUserProfile(), app);
                } finally {
                    timer.cancel();
                }
            }
        };

        timer.schedule(logTask, 300);
    }

    /**
     * Copies the user profile into every widget. For the three profile spinners, the position is
     * ordinal + 1, because position 0 holds the placeholder; this matches the adapter arrays only
     * while their order follows the enum declaration order. A null value selects the placeholder.
     * Calls made by the selection listeners come back here, which is why selections go through
     * selectOnce.
     */
    public void updateFields() {
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        profileName.setText(applicationContext.getUserProfile().getName());
        synchronized (sdf) {
            // A missing birth date gives an empty field instead of a formatted date.
            profileBirthdate.setText(applicationContext.getUserProfile().getBirthDate() != null ? sdf.format(applicationContext.getUserProfile().getBirthDate()) : "");
        }

        if (applicationContext.getUserProfile().getGender() != null) {
            selectOnce(profileGender, applicationContext.getUserProfile().getGender().ordinal() + 1);
        } else {
            profileGender.setSelection(0);
        }

        Relationship relationship = applicationContext.getUserProfile().getRelationship();
        //Extended relationship types fall back to single when they are disabled
        if (!extendedLanguagesEnabled && (relationship == Relationship.ONESIDED || relationship == Relationship.SEPARATED)) {
            relationship = Relationship.SINGLE;
        }

        // If the flag is off, a stored ONESIDED or SEPARATED is only shown as SINGLE; the profile
        // value is not changed here.
        if (relationship != null) {
            selectOnce(profileRelationship, relationship.ordinal() + 1);
        } else {
            profileRelationship.setSelection(0);
        }

        Job job = applicationContext.getUserProfile().getJob();

        if (job != null) {
            selectOnce(profileJob, job.ordinal() + 1);
        } else {
            profileJob.setSelection(0);
        }

        // The machine-readable and human-readable language lists are matched by index, both here
        // and in languageSelectedListener. If the active language is not in the list, the spinner
        // is left unchanged.
        String[] supportedMachineLanguages = LanguageList.getMachineReadable();
        for (int i = 0; i < supportedMachineLanguages.length; i++) {
            if (supportedMachineLanguages[i].equalsIgnoreCase(applicationContext.getActiveLanguage())) {
                // Selecting the language already shown would call onItemSelected, which calls this
                // method again.
                if (settingLanguage.getSelectedItemPosition() != i) settingLanguage.setSelection(i);
                break;
            }
        }

        settingSounds.setChecked(applicationContext.getUserProfile().getSoundsEnabled());
        // The switch shows permission, so it is the inverse of the profile's opt-out flag;
        // saveLocalSettings inverts it back.
        settingData.setChecked(!applicationContext.getUserProfile().getDataSharingOptOut());
        settingPublish.setChecked(applicationContext.getUserProfile().getPublishSubmissions());
        settingEmail.setChecked(applicationContext.getUserProfile().getSendEmail());
        settingEmailAddress.setText(applicationContext.getUserProfile().getContactEmail());


        //Adjust Login Button
        if (applicationContext.getUserProfile().isLoggedIn()) {
            // A logged-in user gets a logout icon, label and warning background; anyone else gets
            // the login style.
            loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_logout_variant_white_24px, 0, 0, 0);
            loginButton.setText(getString(R.string.actionLogout));
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_warn_filled));
        } else {
            //Non-logged-in, display login button
            loginButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_login_variant_white_24px, 0, 0, 0);
            loginButton.setText(getString(R.string.actionLogin));
            loginButton.setBackground(getResources().getDrawable(R.drawable.button_start_filled));
        }

        // The data sharing row is shown only once the application has recorded that the data
        // permission was requested.
        if (applicationContext.getDataPermissionRequested()) {
            dataSharingPermission.setVisibility(RelativeLayout.VISIBLE);
        } else {
            dataSharingPermission.setVisibility(RelativeLayout.GONE);
        }
    }

    /** As the language above: re-selecting the shown item would call its listener, which calls updateFields again. */
    private static void selectOnce(Spinner spinner, int position) {
        if (spinner.getSelectedItemPosition() != position) spinner.setSelection(position);
    }

    /**
     * Asks for confirmation before logging out. The profile is changed only on confirm, and only
     * if logoutUser returns true; then the progress view replaces the form, and saving on leave is
     * switched off so the logged-out profile is not overwritten or synced. Cancel just closes the
     * dialog.
     */
    public void logout() {
        SweetAlertDialog exitDialog = new SweetAlertDialog(
                getActivity(),
                SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getActivity().getString(R.string.logout_title))
                .setContentText(getActivity().getString(R.string.logout_description))
                .setConfirmText(getActivity().getString(R.string.generic_yes))
                .setConfirmClickListener(sweetAlertDialog -> {
                    sweetAlertDialog.dismiss();

                    final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    if (applicationContext.logoutUser())
                    {
                        displayProgress();
                        saveSettingsOnLeave = false;
                    }
                })
                .setCancelText(getActivity().getString(R.string.generic_no))
                .setCancelClickListener(sweetAlertDialog -> {
                    sweetAlertDialog.dismiss();
                });
        exitDialog.show();
    }

    /**
     * Copies only the text fields and switches into the profile. Birth date, gender, relationship,
     * job and language were already written to the profile when they were picked. The name is
     * trimmed; the email is stored exactly as typed.
     */
    public void saveLocalSettings() {
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) getActivity().getApplicationContext();

        applicationContext.getUserProfile().setName(profileName.getText().toString().trim());

        applicationContext.getUserProfile().setSoundsEnabled(settingSounds.isChecked());
        applicationContext.getUserProfile().setDataSharingOptOut(!settingData.isChecked());
        applicationContext.getUserProfile().setPublishSubmissions(settingPublish.isChecked());
        applicationContext.getUserProfile().setSendEmail(settingEmail.isChecked());
        applicationContext.getUserProfile().setContactEmail(settingEmailAddress.getText().toString());

        // Reports the data sharing switch as the string "true" or "false" under the
        // allow_personalized_ads user property.
        KaaveAnalytics.getInstance(applicationContext).setUserProperty("allow_personalized_ads", String.valueOf(settingData.isChecked()));
    }

    /**
     * Preselects the stored birth date. If none is stored, it preselects today's date moved back
     * 20 years. The picker's range has no lower bound, and its upper bound is today minus 13
     * years.
     */
    private void displayDatePicker() {
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        Calendar selectedDate = Calendar.getInstance();
        if (applicationContext.getUserProfile().getBirthDate() == null) {
            selectedDate = Calendar.getInstance();
            selectedDate.add(Calendar.YEAR, -20);
        } else {
            selectedDate.setTime(applicationContext.getUserProfile().getBirthDate());
        }

        Calendar minimumDate = Calendar.getInstance();
        // Despite its name, this is passed below as the latest selectable day, not the earliest.
        minimumDate.add(Calendar.YEAR, -13); //Prevent very recent and future birthdays

        CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment();
        cdp.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {

            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                // The callback checks the year again, since the picker range has no lower bound.
                // Only the year is compared. A year 10 years ago is above latestYear; a year 101
                // years ago is below earliestYear; a year 14 years ago is accepted.
                final int latestYear = Calendar.getInstance().get(Calendar.YEAR) - 13;
                final int earliestYear = Calendar.getInstance().get(Calendar.YEAR) - 100;

                Activity act = getActivity();
                // When the year is out of range, a toast is shown if the fragment is still
                // attached, and the picker's preselection moves to the boundary year with the same
                // month and day. The profile is not changed.
                if (year > latestYear) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.message_min_pick_bdate), Toast.LENGTH_LONG).show();
                    }

                    dialog.setPreselectedDate(latestYear, monthOfYear, dayOfMonth);
                } else if (year < earliestYear) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.message_max_pick_bdate), Toast.LENGTH_LONG).show();
                    }

                    dialog.setPreselectedDate(earliestYear, monthOfYear, dayOfMonth);
                } else {
                    // Starts from the current instant, so the hour, minute and second of the
                    // stored date are the time of picking. Only year, month and day come from the
                    // picker.
                    Calendar mbdate = Calendar.getInstance();
                    mbdate.set(Calendar.YEAR, year);
                    mbdate.set(Calendar.MONTH, monthOfYear);
                    mbdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    applicationContext.getUserProfile().setBirthDate(mbdate.getTime());
                    synchronized (sdf) {
                        profileBirthdate.setText(sdf.format(applicationContext.getUserProfile().getBirthDate()));
                    }

                    // Clearing focus matters: the next tap on the field then requests focus again,
                    // and the focus listener reopens the picker.
                    profileBirthdate.clearFocus();
                    settingsContainer.requestFocus();
                }
            }
        });

        cdp.setFirstDayOfWeek(Calendar.MONDAY);
        cdp.setPreselectedDate(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DAY_OF_MONTH));
        // A null start leaves earlier dates open; the end is today minus 13 years.
        cdp.setDateRange(null, new MonthAdapter.CalendarDay(minimumDate.getTimeInMillis()));
        // Falls back to empty button labels if the fragment is no longer attached to an activity.
        cdp.setDoneText(getActivity() != null ? getActivity().getString(R.string.generic_yes) : "");
        cdp.setCancelText(getActivity() != null ? getActivity().getString(R.string.generic_no) : "");

        //Set theme
        cdp.setThemeLight();

        // The picker is shown only while attached, because it needs the activity's fragment
        // manager.
        if (getActivity() != null) {
            cdp.show(getActivity().getSupportFragmentManager(), SettingsFragment.class.getSimpleName());
        }

    }

    /**
     * Relationship labels come from four arrays: gendered translations, with or without the
     * extended types. Position 0 in each array is the placeholder string. The profile's gender is
     * read on every call, so a FEMALE profile gets the false-flag translations and any other
     * gender, including none, gets the true-flag ones.
     */
    private SpinnerAdapter relationshipSpinnerAdapter = new BaseAdapter() {
        private TextView text;
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        //Based on user gender
        private String[] dataMale = {
                ctx.getString(R.string.settings_gender_type),
                Relationship.SINGLE.getTranslation(ctx, true),
                Relationship.MARRIED.getTranslation(ctx, true),
                Relationship.DIVORCED.getTranslation(ctx, true),
                Relationship.WIDOW.getTranslation(ctx, true),
                Relationship.INRELATIONSHIP.getTranslation(ctx, true),
                Relationship.ENGAGED.getTranslation(ctx, true)
        };

        private String[] dataFemale = {
                ctx.getString(R.string.settings_gender_type),
                Relationship.SINGLE.getTranslation(ctx, false),
                Relationship.MARRIED.getTranslation(ctx, false),
                Relationship.DIVORCED.getTranslation(ctx, false),
                Relationship.WIDOW.getTranslation(ctx, false),
                Relationship.INRELATIONSHIP.getTranslation(ctx, false),
                Relationship.ENGAGED.getTranslation(ctx, false)
        };

        private String[] dataMaleExtended = {
                ctx.getString(R.string.settings_gender_type),
                Relationship.SINGLE.getTranslation(ctx, true),
                Relationship.MARRIED.getTranslation(ctx, true),
                Relationship.DIVORCED.getTranslation(ctx, true),
                Relationship.WIDOW.getTranslation(ctx, true),
                Relationship.INRELATIONSHIP.getTranslation(ctx, true),
                Relationship.ENGAGED.getTranslation(ctx, true),
                Relationship.ONESIDED.getTranslation(ctx, true),
                Relationship.SEPARATED.getTranslation(ctx, true)
        };

        private String[] dataFemaleExtended = {
                ctx.getString(R.string.settings_gender_type),
                Relationship.SINGLE.getTranslation(ctx, false),
                Relationship.MARRIED.getTranslation(ctx, false),
                Relationship.DIVORCED.getTranslation(ctx, false),
                Relationship.WIDOW.getTranslation(ctx, false),
                Relationship.INRELATIONSHIP.getTranslation(ctx, false),
                Relationship.ENGAGED.getTranslation(ctx, false),
                Relationship.ONESIDED.getTranslation(ctx, false),
                Relationship.SEPARATED.getTranslation(ctx, false)
        };

        // Computed once while the fragment's field initializers run. The flag is still at its
        // initial true then, so the count is 9; later changes to the flag do not change it.
        private int count = extendedLanguagesEnabled ? dataMaleExtended.length : dataMale.length;

        public int getCount() {
            return count;
        }

        // Used by getSelectedItem in the selection listener, so the label returned here is what
        // that listener matches against the enum translations.
        public Object getItem(int i) {
            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                return extendedLanguagesEnabled ? dataFemaleExtended[i] : dataFemale[i];
            }
            return extendedLanguagesEnabled ? dataMaleExtended[i] : dataMale[i];
        }

        public long getItemId(int i) {
            return i;
        }

        // Inflates a view only when none is recycled and an activity is present. The text view is
        // kept in the shared field text.
        public View getView(int i, View view, ViewGroup viewgroup) {
            if (view == null) {
                if (getActivity() != null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.spinner_item_layout, viewgroup, false);
                }
            }

            text = view.findViewById(R.id.spinner_item_text);

            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                text.setText(extendedLanguagesEnabled ? dataFemaleExtended[i] : dataFemale[i]);
            } else {
                text.setText(extendedLanguagesEnabled ? dataMaleExtended[i] : dataMale[i]);
            }

            return view;
        }


        // The placeholder at position 0 cannot be picked.
        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }

        @Override
        public View getDropDownView(final int player, View row, ViewGroup parent) {
            // With the flag off, positions 7 and 8 (ONESIDED and SEPARATED) are hidden the same
            // way as the placeholder: an empty View set to GONE.
            if (player == 0 || (!extendedLanguagesEnabled && player > 6)) {
                //Hide the placeholder and disabled entries
                View emptyView = new View(getActivity());
                emptyView.setVisibility(View.GONE);
                return emptyView;
            }
            // A new row is inflated on every call; the recycled row is used only when no activity
            // is available.
            if (getActivity() != null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_item_layout_dropdown, parent, false);
            }

            text = row.findViewById(R.id.spinner_item_text);
            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                text.setText(extendedLanguagesEnabled ? dataFemaleExtended[player] : dataFemale[player]);
            } else {
                text.setText(extendedLanguagesEnabled ? dataMaleExtended[player] : dataMale[player]);
            }
            return row;
        }
    };

    /**
     * Maps the picked label back to the enum by comparing it with both gendered translations of
     * each value; the first match wins. A match is stored and updateFields runs. With no match the
     * relationship becomes null, and updateFields is not called. Position 0 is ignored.
     */
    private OnItemSelectedListener relationshipSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos > 0) {
                KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                for (Relationship entry : Relationship.values()) {
                    //Match either gendered translation
                    if (entry.getTranslation(getActivity(), true).equals(profileRelationship.getSelectedItem().toString())
                            || entry.getTranslation(getActivity(), false).equals(profileRelationship.getSelectedItem().toString())) {
                        applicationContext.getUserProfile().setRelationship(entry);
                        updateFields();
                        return;
                    }
                }
                applicationContext.getUserProfile().setRelationship(null);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Works like the relationship adapter, but with one gendered array pair and no extended
     * entries. That gives 5 positions, with the placeholder first.
     */
    private SpinnerAdapter jobSpinnerAdapter = new BaseAdapter() {
        private TextView text;
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        //Based on user gender
        private String[] dataMale = {
                ctx.getString(R.string.settings_gender_type),
                Job.EMPLOYED.getTranslation(ctx, true),
                Job.STUDYING.getTranslation(ctx, true),
                Job.LOOKINGFOR.getTranslation(ctx, true),
                Job.NOTINTERESTED.getTranslation(ctx, true),
        };

        private String[] dataFemale = {
                ctx.getString(R.string.settings_gender_type),
                Job.EMPLOYED.getTranslation(ctx, false),
                Job.STUDYING.getTranslation(ctx, false),
                Job.LOOKINGFOR.getTranslation(ctx, false),
                Job.NOTINTERESTED.getTranslation(ctx, false)
        };

        // Both arrays have 5 entries, so using the male array's length is correct for either
        // gender.
        private int count = dataMale.length;

        public int getCount() {
            return count;
        }

        public Object getItem(int i) {
            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                return dataFemale[i];
            }
            return dataMale[i];
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            if (view == null) {
                if (getActivity() != null) {
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    view = inflater.inflate(R.layout.spinner_item_layout, viewgroup, false);
                }
            }

            text = view.findViewById(R.id.spinner_item_text);

            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                text.setText(dataFemale[i]);
            } else {
                text.setText(dataMale[i]);
            }

            return view;
        }


        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }

        // Only the placeholder is hidden; every job is listed.
        @Override
        public View getDropDownView(final int player, View row, ViewGroup parent) {
            if (player == 0) {
                //Hide the placeholder entry
                View emptyView = new View(getActivity());
                emptyView.setVisibility(View.GONE);
                return emptyView;
            }
            if (getActivity() != null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_item_layout_dropdown, parent, false);
            }

            text = row.findViewById(R.id.spinner_item_text);
            if (User.Gender.FEMALE.equals(app.getUserProfile().getGender())) {
                text.setText(dataFemale[player]);
            } else {
                text.setText(dataMale[player]);
            }
            return row;
        }
    };

    /**
     * Same mapping as the relationship listener: the picked label is matched against both gendered
     * translations, then the job is stored and updateFields runs. With no match the job becomes
     * null. Position 0 is ignored.
     */
    private OnItemSelectedListener jobSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos > 0) {
                KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                for (Job entry : Job.values()) {
                    //Match either gendered translation
                    if (entry.getTranslation(getActivity(), true).equals(profileJob.getSelectedItem().toString())
                            || entry.getTranslation(getActivity(), false).equals(profileJob.getSelectedItem().toString())) {
                        applicationContext.getUserProfile().setJob(entry);
                        updateFields();
                        return;
                    }
                }
                applicationContext.getUserProfile().setJob(null);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Three fixed labels: the placeholder, MALE and FEMALE. They do not depend on the profile.
     */
    private SpinnerAdapter genderSpinnerAdapter = new BaseAdapter() {
        private TextView text;
        final KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        private String[] data = {
                ctx.getString(R.string.settings_gender_type),
                User.Gender.MALE.getTranslation(ctx),
                User.Gender.FEMALE.getTranslation(ctx)
        };

        private int count = data.length;

        public int getCount() {
            return count;
        }

        public Object getItem(int i) {
            return data[i];
        }

        public long getItemId(int i) {
            return i;
        }

        // May return null when the fragment is not added and no view is recycled; the text is set
        // only on a non-null view.
        public View getView(int i, View view, ViewGroup viewgroup) {
            if (SettingsFragment.this.isAdded()) {
                if (view == null) {
                    if (getActivity() != null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        view = inflater.inflate(R.layout.spinner_item_layout, viewgroup, false);
                    }
                }
            }

            if (view != null) {
                text = view.findViewById(R.id.spinner_item_text);
                text.setText(data[i]);
            }

            return view;
        }

        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }

        @Override
        public View getDropDownView(final int player, View row, ViewGroup parent) {
            if (player == 0) {
                //Hide the placeholder entry
                View emptyView = new View(getContext());
                emptyView.setVisibility(View.GONE);
                return emptyView;
            }
            if (getActivity() != null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_item_layout_dropdown, parent, false);
            }

            text = row.findViewById(R.id.spinner_item_text);
            text.setText(data[player]);
            return row;
        }
    };

    /**
     * Matches the picked label against each gender's single translation. Calling updateFields
     * after a match refreshes the other spinners, whose labels depend on gender. With no match the
     * gender becomes null.
     */
    private OnItemSelectedListener genderSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (pos > 0) {
                KaaveFaliApplication applicationContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                for (User.Gender entry : User.Gender.values()) {
                    if (entry.getTranslation(getActivity()).equals(profileGender.getSelectedItem().toString())) {
                        applicationContext.getUserProfile().setGender(entry);
                        updateFields();
                        return;
                    }
                }
                applicationContext.getUserProfile().setGender(null);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Lists every human-readable language, with no placeholder. Since isEnabled is not overridden,
     * every position can be picked.
     */
    private SpinnerAdapter languageSpinnerAdapter = new BaseAdapter() {
        private TextView text;

        private String[] data = LanguageList.getHumanReadable();

        private int count = data.length;

        public int getCount() {
            return count;
        }

        public Object getItem(int i) {
            return data[i];
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View view, ViewGroup viewgroup) {
            if (SettingsFragment.this.isAdded()) {
                if (view == null) {
                    if (getActivity() != null) {
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        view = inflater.inflate(R.layout.spinner_item_layout, viewgroup, false);
                    }
                }
            }

            if (view != null) {
                text = view.findViewById(R.id.spinner_item_text);
                text.setText(data[i]);
            }

            return view;
        }

        // Uses the no-hint dropdown layout, and no row is hidden, unlike the other spinners.
        public View getDropDownView(final int player, View row, ViewGroup parent) {
            if (getActivity() != null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.spinner_item_layout_dropdown_nohint, parent, false);
            }

            text = row.findViewById(R.id.spinner_item_text);
            text.setText(data[player]);
            return row;
        }
    };

    /**
     * Finds the picked label in the human-readable list, ignoring case, and sets the
     * machine-readable code at the same index as the application's active language. The profile is
     * updated and the language applied later, in onDetach. If no label matches, nothing changes.
     */
    private OnItemSelectedListener languageSelectedListener = new OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            String[] supportedMachineLanguages = LanguageList.getMachineReadable();
            String[] supportedHumanLanguages = LanguageList.getHumanReadable();
            for (int i = 0; i < supportedHumanLanguages.length; i++) {
                if (supportedHumanLanguages[i].equalsIgnoreCase(settingLanguage.getSelectedItem().toString())) {
                    app.setActiveLanguage(supportedMachineLanguages[i]);
                    updateFields();
                    return;
                }
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Swaps the form for the progress view. It does nothing before onCreateView has bound the
     * views.
     */
    public void displayProgress() {
        if (settingsContainer != null && progressContainer != null) {
            settingsContainer.setVisibility(LinearLayout.GONE);
            progressContainer.setVisibility(RelativeLayout.VISIBLE);
        }
    }

    /**
     * The reverse swap, with the same null guard.
     */
    public void displaySettings() {
        if (settingsContainer != null && progressContainer != null) {
            settingsContainer.setVisibility(LinearLayout.VISIBLE);
            progressContainer.setVisibility(RelativeLayout.GONE);
        }
    }

    /**
     * Navigation callbacks the host activity must provide; onAttach enforces this.
     */
    public interface SettingsFragmentDelegate {
        void switchToLogin();
        void switchToSubmissionsList();
    }
}
