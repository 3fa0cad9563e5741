/*
 * Runs the form a user fills in before asking for a reading. When more than one entertainment type
 * is offered, it first shows a type picker. It then collects cup photos (coffee only), name,
 * birthdate, gender, relationship and job into the wizard storage from
 * SubmissionWizardStorage.getInstance(). On submit it validates these and tells the host activity,
 * through AddSubmissionFragmentDelegate, which screen comes next. onCreateView wires views and
 * listeners, and onResume rebuilds the visible state from storage and the saved user profile.
 * Teller lists, sponsorship details and virtual cups are requested asynchronously, and the public
 * display, progress and picture methods let outside code push results back into the form.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;
import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.pelsalia.kaavefali.APIClientServiceHelperRemote;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClientRemote;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.SubmissionWizardStorage;
import com.pelsalia.kaavefali.UserProfile;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.ads.TargetedAdsHelper;
import com.pelsalia.kaavefali.api.APISponsorshipDetails;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.models.User.Gender;
import com.pelsalia.kaavefali.models.User.Job;
import com.pelsalia.kaavefali.models.User.Relationship;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.tellers.TellerManager;
import com.pelsalia.kaavefali.ui.view.WrapContentDraweeView;
import com.pelsalia.kaavefali.utils.DateUtils;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/**
 * Listeners and spinner adapters are instance fields, so they share the view references, the
 * storage and the per-spinner flags declared below. The first profile edit made by the user clears
 * the other profile fields once, through resetProfileFieldsIfNeeded.
 */
public class AddSubmissionFragment extends Fragment {
    private final static String TAG = LogUtils.makeLogTag("AddSubmissionFrgmnt");

    /**
     * onAttach rejects any host that does not implement this. After validation passes, each
     * successful tap on the submit button calls one of these methods, chosen from the
     * terms-of-service state, the teller list and any active offers.
     */
    public interface AddSubmissionFragmentDelegate {
        /**
         * The submit listener in this fragment always passes true here, after it has already
         * stored the validated profile values.
         */
        void switchToTOS(boolean sendAfter);
        void switchToAutoReadingOffer();
        void switchToTellerSelection();
        void switchToCreditPackOffer();
        void sendSubmission();
    }

    /**
     * Each constant maps to one action in PhotoSourceOption.takeAction. ALBUM is also the source
     * value passed when a front cup thumbnail is stored in setPicture.
     */
    public enum PhotoSource {
        CAMERA, ALBUM, VIRTUAL
    }

    /**
     * Lets resetProfileFieldsIfNeeded know which field the user just edited, so that field is
     * spared while every other field is cleared.
     */
    enum ProfileField {
        NAME, BIRTHDATE, GENDER, RELATIONSHIP, JOB
    }

    LinearLayout counselTypeContainer;
    LinearLayout coffeeTypeContainer;
    ScrollView entertainmentTypeScroll;

    ScrollView submissionDetailsScroll;

    /**
     * Stays false while onResume and updateFields fill the form from stored values. Those
     * programmatic selections still reach the selection listeners, but the reset is skipped until
     * a focus change or spinner touch sets this to true.
     */
    boolean userInteractionStarted = false;

    RelativeLayout addSubmissionFormLayout;
    LinearLayout imagesLayout;
    LinearLayout virtualCupDescRow;
    TextView addSubmissionDescText;
    EditText txtName;
    EditText txtBirthdate;
    Spinner spnGender;
    Spinner spnRelationship;
    Spinner spnJob;
    Button btnSubmit;
    WrapContentDraweeView adImage;
    ProgressBar indeterminateProgress;

    LinearLayout imagesContainer;
    Button cupImageButton;
    ImageView cupImage;
    Button cupBackImageButton;
    ImageView cupBackImage;
    Button plateImageButton;
    ImageView plateImage;

    ProgressBar addSubmissionProgress;

    private AddSubmissionFragmentDelegate delegate;
    SubmissionWizardStorage storage;
    Submission.ImageType selectedImageType;
    /**
     * When false, displayPhotoSources opens the gallery directly and skips the source dialog. It
     * starts as true and nothing in this class changes it.
     */
    boolean useCamera = true;

    /**
     * Rebuilt in onCreateView in the fixed order camera, album, virtual. The dialog adapter and
     * its click handler both index into this same list, so row positions and actions always line
     * up.
     */
    private final List<PhotoSourceOption> availablePhotoSources = new LinkedList<>();
    private ListAdapter photoSourceOptionsAdapter;

    /**
     * One-shot latch. Once the reset has run, later edits keep every other field as it is.
     */
    boolean profileDetailsChanged = false;
    /**
     * Used by the three spinner adapters to inflate rows. It is assigned only when an activity is
     * present during onCreateView.
     */
    private LayoutInflater mInflator;

    /**
     * Wall-clock time in milliseconds of the last impression URL call. The starting value of 0
     * lets the first display always fire, and later displays within 3000 ms are skipped.
     */
    private long lastSponsorshipImpression = 0;

    @SuppressLint("UnsupportedChromeOsCameraSystemFeature")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_add_submission, container, false);

        if (getActivity() != null) {
            mInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        entertainmentTypeScroll = view.findViewById(R.id.entertainmentTypeScroll);
        coffeeTypeContainer = view.findViewById(R.id.coffeTypeContainer);
        counselTypeContainer = view.findViewById(R.id.counselTypeContainer);

        submissionDetailsScroll = view.findViewById(R.id.submissionDetailsScroll);
        imagesContainer = view.findViewById(R.id.imagesContainer);

        txtName = view.findViewById(R.id.txtName);
        txtBirthdate = view.findViewById(R.id.txtBirthdate);
        spnGender = view.findViewById(R.id.spnGender);
        spnRelationship = view.findViewById(R.id.spnRelationship);
        spnJob = view.findViewById(R.id.spnJob);
        cupImageButton = view.findViewById(R.id.cupImageButton);
        cupBackImageButton = view.findViewById(R.id.cupBackImageButton);
        plateImageButton = view.findViewById(R.id.plateImageButton);
        cupImage = view.findViewById(R.id.cupImage);
        cupBackImage = view.findViewById(R.id.cupBackImage);
        plateImage = view.findViewById(R.id.plateImage);

        btnSubmit = view.findViewById(R.id.btnSubmit);
        addSubmissionProgress = view.findViewById(R.id.addSubmissionProgress);
        addSubmissionFormLayout = view.findViewById(R.id.addSubmissionFormLayout);
        imagesLayout = view.findViewById(R.id.imagesLayout);
        virtualCupDescRow = view.findViewById(R.id.virtualCupDescRow);
        addSubmissionDescText = view.findViewById(R.id.addSubmissionDescText);
        adImage = view.findViewById(R.id.adImage);

        indeterminateProgress = view.findViewById(R.id.indeterminateProgress);

        // Acts only when the field loses focus, which is when typing is treated as finished. The
        // reset runs before setName, so whatever resetProfile clears, the name typed here is
        // written back afterwards.
        txtName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus == false) {
                    Tapjoy.trackEvent("Submit", "Submission_Name_Entry", 1);
                    userInteractionStarted = true;
                    resetProfileFieldsIfNeeded(ProfileField.NAME);
                    storage.setName(txtName.getText().toString());
                }
            }
        });

        txtBirthdate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and move events return false and go on to the EditText unchanged. Only the
                // finger lift is consumed, so the text field never handles the tap itself.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Asking for focus here sends the tap to the focus listener below, which opens the
                // date picker.
                txtBirthdate.requestFocus();

                return true;
            }
        });

        txtBirthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The picker opens on gaining focus. onDateSet and onResume clear focus again, so
                // the next tap gains focus anew and reopens the picker.
                if (hasFocus) {
                    userInteractionStarted = true;
                    displayDatePicker();
                    hideKeyboard();
                }
            }
        });

        // Each spinner gets an adapter, a selection listener that writes to storage, and a touch
        // listener that marks it as touched. Until a spinner is touched or restored from storage,
        // its collapsed row shows the placeholder label.
        spnGender.setAdapter(genderSpinnerAdapter);
        spnGender.setOnItemSelectedListener(genderSelectedListener);
        spnGender.setOnTouchListener(genderSpinnerTouchListener);

        spnRelationship.setAdapter(relationshipSpinnerAdapter);
        spnRelationship.setOnItemSelectedListener(relationshipSelectedListener);
        spnRelationship.setOnTouchListener(relationshipSpinnerTouchListener);

        spnJob.setAdapter(jobSpinnerAdapter);
        spnJob.setOnItemSelectedListener(jobSelectedListener);
        spnJob.setOnTouchListener(jobSpinnerTouchListener);

        // One listener serves all three slots. It records which image the next photo belongs to in
        // selectedImageType and then offers the photo sources.
        final View.OnClickListener photoButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.cupImageButton) {
                    selectedImageType = Submission.ImageType.CUP;
                } else if (v.getId() == R.id.cupBackImageButton) {
                    selectedImageType = Submission.ImageType.CUPB;
                } else if (v.getId() == R.id.plateImageButton) {
                    selectedImageType = Submission.ImageType.PLT;
                }
                Tapjoy.trackEvent("Submit", "Submission_Photo_Tap", 1);
                displayPhotoSources();
            }
        };
        cupImageButton.setOnClickListener(photoButtonClickListener);
        cupBackImageButton.setOnClickListener(photoButtonClickListener);
        plateImageButton.setOnClickListener(photoButtonClickListener);
        registerForContextMenu(cupImageButton);
        registerForContextMenu(cupBackImageButton);
        registerForContextMenu(plateImageButton);

        // The application object provides the user profile, feature flags and API helpers. The
        // context wrapper from getAppContextWrapper is used only to resolve strings.
        final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();
        final UserProfile userProfile = app.getUserProfile();

        // The fragment keeps this reference for its whole lifetime. displaySponsorship and
        // setPicture look the storage up again through getInstance instead of using this field.
        storage = SubmissionWizardStorage.getInstance();

        final View.OnClickListener entertainmentTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the tapped container's tag as an index into EntertainmentType.values(), so
                // a tag of "0" selects the first constant. A tag that is not a number would throw
                // NumberFormatException here.
                storage.setEntertainmentType(EntertainmentType.values()[Integer.parseInt((String) v.getTag())]);

                KaaveCrash.getInstance().log("Set entertainment type on user selection: " + storage.getEntertainmentType());

                // The coffee type shows the three photo slots and the counsel type hides them.
                // Each type also sets its own description and button label.
                switch(storage.getEntertainmentType()) {
                    case COFFEE:
                        imagesContainer.setVisibility(View.VISIBLE);
                        addSubmissionDescText.setText(R.string.desc_sumbit_coffetype);
                        btnSubmit.setText(ctx.getString(R.string.interpret_coffee_lbl));
                        break;
                    case COUNSEL:
                        imagesContainer.setVisibility(View.GONE);
                        addSubmissionDescText.setText(R.string.desc_sumbit_counseltype);
                        btnSubmit.setText(ctx.getString(R.string.interpret_counsel_lbl));
                        break;
                }

                entertainmentTypeScroll.setVisibility(View.GONE);
                submissionDetailsScroll.setVisibility(View.VISIBLE);

                // retrieveTellers immediately hides the details scroll that was just made visible
                // and shows the progress bar instead, until displaySubmissionDetails is called.
                // The sponsorship request runs alongside it.
                retrieveTellers();
                retrieveSponsorshipDetails();
            }
        };

        coffeeTypeContainer.setOnClickListener(entertainmentTypeClickListener);
        counselTypeContainer.setOnClickListener(entertainmentTypeClickListener);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();

                // Copied again here because the user may tap submit while still typing in the name
                // field, before its focus-loss handler has saved the text.
                storage.setName(txtName.getText().toString());

                EntertainmentType type = storage.getEntertainmentType();

                // A missing type is filled in by guessing coffee only when at most one type is
                // offered. With several types available, the type stays unset.
                if (type == null) {
                    KaaveCrash.getInstance().log("Entertainment type is null and available entertainment type count: " + app.getEntertainmentTypes().size());
                    if (app.getEntertainmentTypes().size() <= 1) {
                        storage.setEntertainmentType(EntertainmentType.COFFEE);
                        KaaveCrash.getInstance().log("Set entertainment type by guessing: " + storage.getEntertainmentType());
                    }
                }

                switch(storage.getEntertainmentType()) {
                    case COFFEE:
                        // The coffee type needs all three thumbnails. If any slot is still empty,
                        // one toast is shown and nothing else happens.
                        if (storage.getImgCupThumb() == null
                            || storage.getImgCupBackThumb() == null
                            || storage.getImgPlateThumb() == null) {

                            if (act != null) {
                                Toast.makeText(act, act.getString(R.string.captureallpics), Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                        break;
                    default:
                        break;
                }

                // The trim rejects names made only of spaces: "   " trims to a length of 0.
                if (storage.getName() == null
                    || storage.getName().trim().length() == 0) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.enterValidName), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // The checks run in a fixed order: photos, name, birthdate, age, gender,
                // relationship, job. Each one stops at the first failure with a single toast, so
                // the user fixes one problem at a time.
                if (storage.getBirthdate() == null) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.selectBirthdate), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // For example, a birthdate twelve years ago gives an age of 12, which is below 13,
                // so the youNeed13YrOld toast is shown and the submission stops here.
                int age = DateUtils.getAge(storage.getBirthdate().getTime());
                if (age < 13) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.youNeed13YrOld), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (storage.getGender() == null) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.selectGender), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (storage.getRelationship() == null) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.pleaseSelectRelationship), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                if (storage.getJob() == null) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.pleaseSelectCareer), Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // The wizard values are copied into the saved profile only if at least one profile
                // field is missing there. An already complete profile is not overwritten by what
                // was entered in this form.
                if (userProfile.getName() == null
                        || userProfile.getName().isEmpty()
                        || userProfile.getBirthDate() == null
                        || userProfile.getRelationship() == null
                        || userProfile.getJob() == null
                        || userProfile.getGender() == null) {
                    userProfile.setName(storage.getName());
                    userProfile.setBirthDate(storage.getBirthdate().getTime());
                    userProfile.setGender(storage.getGender());
                    userProfile.setRelationship(storage.getRelationship());
                    userProfile.setJob(storage.getJob());
                    userProfile.syncSharedPrefs();
                }

                // The same default applies to both coffee and counsel.
                if (storage.getTeller() == null) {
                    // No teller selected yet, default to FALCIBACI with a text reading
                    switch(storage.getEntertainmentType()) {
                        case COFFEE:
                        case COUNSEL:
                            storage.setTeller(AppTeller.FALCIBACI);
                            storage.setReadingMode(KaaveFaliApplication.ReadingMode.TEXT);
                            break;
                    }
                }

                // A stored confirmation lower than the current revision sends the user to the
                // terms first. For example, revision 3 against confirmed 2 opens the terms screen
                // with sendAfter set to true.
                if (app.getTOSRevision() > app.getUserProfile().getTOSConfirmed()) {
                    delegate.switchToTOS(true);
                } else {
                    // Built fresh on every tap from the current type, the teller list and the
                    // formatted in-app prices, so a price or teller update is picked up on the
                    // next tap.
                    TellerManager tellerManager = TellerManager.createManager(storage.getEntertainmentType(), storage.getTellers(), app.getIAPFormattedPrices());
                    // An empty teller list skips every offer screen below and goes straight to
                    // sending, using the teller config already stored.
                    if (storage.getTellers().size() > 0) {
                        // These two flags are true when the base text reading from that teller
                        // would be paid with coins. Either one being true makes the coffee path
                        // open the automatic reading offer.
                        boolean useCoinsForMelekabla = tellerManager.determinePaymentType(storage.getAvailableTellerConfig(AppTeller.MELEKABLA, KaaveFaliApplication.ReadingMode.TEXT, KaaveFaliApplication.ReadingExtra.BASE)) == KaaveFaliApplication.PaymentType.COIN;
                        boolean useCoinsForJasmine = tellerManager.determinePaymentType(storage.getAvailableTellerConfig(AppTeller.JASMINE, KaaveFaliApplication.ReadingMode.TEXT, KaaveFaliApplication.ReadingExtra.BASE)) == KaaveFaliApplication.PaymentType.COIN;

                        // A discounted credit pack offer takes priority over every other route. It
                        // is used only when an offer exists, its pack list is not empty, and the
                        // application allows discounted credits for the current discount key.
                        if (storage.getCreditPackOffer() != null && ! storage.getDiscountedCreditPacks().isEmpty() && app.canDisplayDiscountedCredits(app.getDiscountKey())) {
                            delegate.switchToCreditPackOffer();
                        } else {
                            if (storage.getEntertainmentType() == EntertainmentType.COFFEE
                                    && (useCoinsForMelekabla || useCoinsForJasmine)) {
                                delegate.switchToAutoReadingOffer();
                            } else if (storage.getEntertainmentType() == EntertainmentType.COFFEE
                                    && storage.getOfferTeller() != null
                                    && storage.getOfferTeller().length() > 0) {
                                // These three offer teller keys lead to the teller selection
                                // screen. Any other non-empty key leads to the automatic reading
                                // offer.
                                if (storage.getOfferTeller().equals("zaliha")
                                        || storage.getOfferTeller().equals("lorenzo")
                                        || storage.getOfferTeller().equals("isabel")) {
                                    delegate.switchToTellerSelection();
                                } else {
                                    delegate.switchToAutoReadingOffer();
                                }
                            } else {
                                delegate.switchToTellerSelection();
                            }
                        }
                    } else {
                        // The payment type is worked out from the stored teller config and
                        // recorded together with the ready flag before the delegate sends the
                        // submission.
                        KaaveFaliApplication.PaymentType paymentType = tellerManager.determinePaymentType(storage.getTellerConfig());
                        storage.setReadyToSubmit(true, paymentType);
                        delegate.sendSubmission();
                    }
                }
            }
        });

        // The list is cleared before it is rebuilt, so recreating the view never duplicates
        // entries. The album entry is always added, so the list holds between one and three
        // options.
        availablePhotoSources.clear();
        if (app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            availablePhotoSources.add(new PhotoSourceOption(PhotoSource.CAMERA, getString(R.string.takePhoto), R.drawable.ic_dialog_camera));
        }
        availablePhotoSources.add(new PhotoSourceOption(PhotoSource.ALBUM, getString(R.string.pickFromGallery), R.drawable.ic_dialog_picture));

        if (app.isVirtualCupEnabled()) {
            availablePhotoSources.add(new PhotoSourceOption(PhotoSource.VIRTUAL, getString(R.string.usePlaceholderImage), R.drawable.ic_dialog_heart));
        }

        // The array passed here only sets the adapter's count. getView reads the live list by
        // position, which holds the same objects in the same order.
        photoSourceOptionsAdapter = new ArrayAdapter<PhotoSourceOption>(getActivity(),
                android.R.layout.select_dialog_item,
                android.R.id.text1,
                availablePhotoSources.toArray(new PhotoSourceOption[availablePhotoSources.size()])){
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as it is. A new row is inflated from the custom
                // icon-and-text layout instead of the stock dialog item layout.
                if (convertView == null && getActivity() != null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.xxxtw_simpleicontextdlgitem, parent, false);
                }
                TextView tv = (TextView)convertView.findViewById(R.id.xxxtwsid_title);
                ImageView iv = (ImageView)convertView.findViewById(R.id.xxxtwsid_icon);
                PhotoSourceOption source = availablePhotoSources.get(position);
                tv.setText(source.name);
                iv.setImageResource(source.icon);

                return convertView;
            }
        };

        // The row's visibility and its shortcut to virtual cups follow the same application flag
        // that decides whether the virtual source is offered.
        if (app.isVirtualCupEnabled()) {
            virtualCupDescRow.setVisibility(View.VISIBLE);
            virtualCupDescRow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    takeVirtualPictures();
                    return false;
                }
            });
        } else {
            virtualCupDescRow.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the thumbnails first, so photos captured in another activity appear as soon as
        // the form comes back.
        setCupImages();

        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();
        final UserProfile userProfile = app.getUserProfile();

        // Leaving focus on a field would stop the next tap from firing a focus change, so the
        // birthdate picker would not reopen.
        txtName.clearFocus();
        txtBirthdate.clearFocus();

        if (storage.getEntertainmentType() == null) {
            // With several types, only the type picker is shown, and only the containers for the
            // offered types are made visible.
            if (app.getEntertainmentTypes().size() > 1) {
                entertainmentTypeScroll.setVisibility(View.VISIBLE);
                submissionDetailsScroll.setVisibility(View.GONE);

                coffeeTypeContainer.setVisibility(View.GONE);
                counselTypeContainer.setVisibility(View.GONE);

                for (EntertainmentType type : app.getEntertainmentTypes()) {
                    switch(type) {
                        case COFFEE:
                            coffeeTypeContainer.setVisibility(View.VISIBLE);
                            break;
                        case COUNSEL:
                            counselTypeContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            } else {
                // Coffee is set here whenever at most one type is offered, and the tellers for it
                // are requested right away.
                storage.setEntertainmentType(EntertainmentType.COFFEE);
                KaaveCrash.getInstance().log("Set default entertainment type: " + storage.getEntertainmentType());
                entertainmentTypeScroll.setVisibility(View.GONE);
                submissionDetailsScroll.setVisibility(View.VISIBLE);

                retrieveTellers();
            }
        }

        // Visibility is set again from storage because a type chosen before the fragment paused
        // has to be reflected after the view is rebuilt.
        if (storage.getEntertainmentType() != null) {
            switch(storage.getEntertainmentType()) {
                case COFFEE:
                    imagesContainer.setVisibility(View.VISIBLE);
                    break;
                case COUNSEL:
                    imagesContainer.setVisibility(View.GONE);
                    break;
            }
        }

        // The button label depends only on whether the teller list is empty, whatever the
        // entertainment type.
        if (storage.getTellers().size() > 0) {
            btnSubmit.setText(ctx.getString(R.string.interpret_coffee_lbl));
        } else {
            btnSubmit.setText(ctx.getString(R.string.interpret_coffee_notel_lbl));
        }

        // If starting from a clean slate, pre-populate fields from user profile
        if(storage.isProfileSet() == false) {
            // Fields already in storage are kept and only missing ones are copied from the
            // profile. If the profile has no birthdate, Calendar.setTime throws
            // NullPointerException after the earlier fields were copied. The catch then skips
            // setProfileSet, so the copy is tried again on the next resume.
            try {
                if (storage.getName() == null) {
                    storage.setName(userProfile.getName());
                }
                if (storage.getGender() == null) {
                    storage.setGender(userProfile.getGender());
                }
                if (storage.getRelationship() == null) {
                    storage.setRelationship(userProfile.getRelationship());
                }
                if (storage.getJob() == null) {
                    storage.setJob(userProfile.getJob());
                }
                if (storage.getBirthdate() == null) {
                    Calendar birthDate = Calendar.getInstance();
                    birthDate.setTime(userProfile.getBirthDate());
                    storage.setBirthdate(birthDate);
                }
                storage.setProfileSet(true);
            } catch(Exception e) {
                // Incomplete profile, keep whatever was filled in so far
            }
        }
        // The storage is filled first so updateFields can show it. The sponsorship image is
        // redrawn on every resume.
        updateFields();
        displaySponsorship();
    }

    /**
     * Each slot shows its stored thumbnail or the same placeholder drawable, so a slot cleared in
     * storage goes back to the placeholder on the next call.
     */
    public void setCupImages() {
        if (storage.getImgCupThumb() != null) {
            cupImage.setImageBitmap(storage.getImgCupThumb());
        } else {
            cupImage.setImageResource(R.drawable.nocup);
        }
        if (storage.getImgCupBackThumb() != null) {
            cupBackImage.setImageBitmap(storage.getImgCupBackThumb());
        } else {
            cupBackImage.setImageResource(R.drawable.nocup);
        }
        if (storage.getImgPlateThumb() != null) {
            plateImage.setImageBitmap(storage.getImgPlateThumb());
        } else {
            plateImage.setImageResource(R.drawable.nocup);
        }
    }

    /**
     * An inner class and not a static nested one, so takeAction can call the fragment's own
     * picture methods directly.
     */
    public class PhotoSourceOption {
        private PhotoSource source;
        private String name;
        private int icon;

        PhotoSourceOption(PhotoSource source, String name, int icon) {
            this.source = source;
            this.name = name;
            this.icon = icon;
        }

        public void takeAction() {
            switch(source) {
                case ALBUM:
                    selectPictures();
                    break;
                case CAMERA:
                    takePictures();
                    break;
                case VIRTUAL:
                    takeVirtualPictures();
                    break;
            }
        }
    }

    /**
     * Checked here so that a host that does not implement the delegate fails as soon as the
     * fragment attaches, not on the first submit tap.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof AddSubmissionFragmentDelegate == false) {
            throw new ClassCastException(context.toString() + " must implement AddSubmissionFragmentDelegate");
        }
        delegate = (AddSubmissionFragmentDelegate) context;
    }

    /**
     * Each flag turns on when its spinner is touched or when updateFields restores a stored value.
     * Until then, the matching adapter's collapsed view shows the placeholder label even if a
     * position is selected.
     */
    private boolean genderSelected;
    private boolean relationshipSelected;
    private boolean jobSelected;

    /**
     * The request goes through the application's API helper and returns nothing here. The progress
     * bar stays on screen until something calls displaySubmissionDetails or setProgress.
     */
    public void retrieveTellers() {
        displayIndeterminateProgress();
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        app.getAPIClientServiceHelper().getTellers(storage.getEntertainmentType(), app);
    }

    /**
     * The request is keyed by the wizard's temporary id and the current type. The result is shown
     * by displaySponsorship, which reads the sponsorship details from storage.
     */
    public void retrieveSponsorshipDetails() {
        KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        APIClientServiceHelperRemote apiClientServiceHelperRemote = app.getAPIClientServiceHelperRemote();
        apiClientServiceHelperRemote.getSponsorship(storage.getTempId(), storage.getEntertainmentType());
    }

    /**
     * Hides both scrolls, so neither the type picker nor the form can be used while a request is
     * running.
     */
    public void displayIndeterminateProgress() {
        indeterminateProgress.setVisibility(View.VISIBLE);
        entertainmentTypeScroll.setVisibility(View.GONE);
        submissionDetailsScroll.setVisibility(View.GONE);
    }

    public void displaySubmissionDetails() {
        // Returns early when the fragment is no longer attached, because results can arrive after
        // it has been removed, when its views should not be touched.
        if (isAdded() == false || isDetached()) {
            return;
        }

        indeterminateProgress.setVisibility(View.GONE);
        entertainmentTypeScroll.setVisibility(View.GONE);
        submissionDetailsScroll.setVisibility(View.VISIBLE);
    }

    public void displaySponsorship() {
        SubmissionWizardStorage storage = SubmissionWizardStorage.getInstance();
        APISponsorshipDetails sponsorshipDetails = storage.getSponsorshipDetails();

        // Once a submission is marked ready, the ad is left as it is. This also keeps the ad
        // hidden after hideSubmit.
        if (storage.isReadyToSubmit()) {
            // Submission is already on its way, leave the ad as it is
            return;
        }

        // The ad image is shown only when the details carry a non-empty wizard image URL.
        // Otherwise the ad view is hidden.
        if (sponsorshipDetails != null
            && sponsorshipDetails.getWizardImageUrl() != null
            && sponsorshipDetails.getWizardImageUrl().isEmpty() == false) {
            adImage.setVisibility(View.VISIBLE);
            adImage.setImageURI(Uri.parse(sponsorshipDetails.getWizardImageUrl()));

            // Throttles the impression URL call. For example, two resumes 2000 ms apart call it
            // once, while a third resume 3500 ms after the first call fires it again.
            if (sponsorshipDetails.getWizardImpressionUrl() != null
                    && System.currentTimeMillis() - lastSponsorshipImpression > 3000) {
                (new TargetedAdsHelper.CallImpressionUrlTask(null)).execute(sponsorshipDetails.getWizardImpressionUrl());
                lastSponsorshipImpression = System.currentTimeMillis();
            }

            // Unlike the URL call above, the impression is logged and ads are synced on every
            // display, with no throttle.
            if (AdMediator.getInstance().getTargetedAdsHelper() != null) {
                AdMediator.getInstance().getTargetedAdsHelper().logImpression(sponsorshipDetails.getAdId());
                AdMediator.getInstance().getTargetedAdsHelper().syncAds();
            }

            // A click opens the URL with a standard view intent. With no click URL, no listener is
            // set here.
            if (sponsorshipDetails.getWizardClickUrl() != null && !sponsorshipDetails.getWizardClickUrl().isEmpty()) {
                final String clickUrl = sponsorshipDetails.getWizardClickUrl();
                adImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent viewIntent =
                                new Intent("android.intent.action.VIEW",
                                        Uri.parse(clickUrl));
                        startActivity(viewIntent);
                    }
                });
            }
        } else {
            adImage.setVisibility(View.GONE);
        }
    }

    public void displayPhotoSources() {
        // With only one source available there is nothing to choose, so its action runs without a
        // dialog. Since the album is always in the list, that single source is the album.
        if (! useCamera) {
            selectPictures();
        } else {
            if (availablePhotoSources.size() == 1) {
                availablePhotoSources.get(0).takeAction();
            } else {
                final FragmentActivity activity = getActivity();
                if (activity != null) {
                    final Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_photo_sources);
                    ListView lstOptions = dialog.findViewById(R.id.dpsLstOptions);
                    lstOptions.setAdapter(photoSourceOptionsAdapter);

                    // The tapped position indexes the same list the adapter draws from. The dialog
                    // is dismissed after the action has started.
                    lstOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            availablePhotoSources.get(position).takeAction();
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                }
            }
        }
    }

    public void setProgress(int progress) {
        // Always shows the form first, so a progress update also ends any progress-bar-only state.
        displaySubmissionDetails();

        // A negative value unlocks the form and the photo slots and brings back the submit button.
        // Zero or more locks them and shows that value on the bar.
        if (progress < 0) {
            for (int i = 0; i < addSubmissionFormLayout.getChildCount(); i++) {
                addSubmissionFormLayout.getChildAt(i).setEnabled(true);
            }
            for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                imagesLayout.getChildAt(i).setEnabled(true);
            }
            showSubmit();
            addSubmissionProgress.setVisibility(View.GONE);
        } else {
            if (addSubmissionFormLayout != null) {
                for (int i = 0; i < addSubmissionFormLayout.getChildCount(); i++) {
                    addSubmissionFormLayout.getChildAt(i).setEnabled(false);
                }
            }
            if (imagesLayout != null) {
                for (int i = 0; i < imagesLayout.getChildCount(); i++) {
                    imagesLayout.getChildAt(i).setEnabled(false);
                }
            }
            hideSubmit();

            if (addSubmissionProgress != null) {
                addSubmissionProgress.setVisibility(View.VISIBLE);
                addSubmissionProgress.setProgress(progress);
            }
        }
    }

    /**
     * The ad is hidden together with the submit controls. showSubmit does not bring it back;
     * displaySponsorship does that on a later resume.
     */
    public void hideSubmit() {
        if (addSubmissionDescText != null) {
            addSubmissionDescText.setVisibility(View.GONE);
        }
        if (btnSubmit != null) {
            btnSubmit.setVisibility(View.GONE);
        }
        if (adImage != null) {
            adImage.setVisibility(View.GONE);
        }
    }

    public void showSubmit() {
        if (addSubmissionDescText != null) {
            addSubmissionDescText.setVisibility(View.VISIBLE);
        }
        if (btnSubmit != null) {
            btnSubmit.setVisibility(View.VISIBLE);
        }
    }

    private void displayDatePicker() {
        // Opens on the stored birthdate or, when there is none, on today's date moved back 20
        // years.
        Calendar preselectedDate = storage.getBirthdate();

        if (preselectedDate == null) {
            preselectedDate = Calendar.getInstance();
            preselectedDate.add(Calendar.YEAR, -20);
        }

        // Today minus 13 years becomes the picker's upper limit. No lower limit is set here.
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, -13);

        CalendarDatePickerDialogFragment cdp = new CalendarDatePickerDialogFragment();
        cdp.setOnDateSetListener(new CalendarDatePickerDialogFragment.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarDatePickerDialogFragment dialog, int year, int monthOfYear, int dayOfMonth) {
                // These ints shadow the Calendar maxDate above and compare only the year. If the
                // current year is Y, picking year Y-12 is rejected and the picker is reset to
                // Y-13. Year Y-101 is reset to Y-100, and anything in between is accepted,
                // whatever the month or day.
                int maxDate = Calendar.getInstance().get(Calendar.YEAR) - 13;
                int minDate = Calendar.getInstance().get(Calendar.YEAR) - 100;

                Activity act = getActivity();

                if (year > maxDate) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.youNeed13YrOld), Toast.LENGTH_LONG).show();
                    }
                    // On a rejected year, only the picker's preselection moves and storage is left
                    // unchanged.
                    dialog.setPreselectedDate(maxDate, monthOfYear, dayOfMonth);
                } else if (year < minDate) {
                    if (act != null) {
                        Toast.makeText(act, act.getString(R.string.youmustbelessthan100YrOld), Toast.LENGTH_LONG).show();
                    }
                    dialog.setPreselectedDate(minDate, monthOfYear, dayOfMonth);
                } else {
                    // Starts from the current moment, so the stored birthdate carries today's time
                    // of day. Only year, month and day are replaced.
                    Calendar birthdate = Calendar.getInstance();
                    birthdate.set(Calendar.YEAR, year);
                    birthdate.set(Calendar.MONTH, monthOfYear);
                    birthdate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    // The reset runs before the new date is stored, so that date is not cleared by
                    // it.
                    resetProfileFieldsIfNeeded(ProfileField.BIRTHDATE);
                    storage.setBirthdate(birthdate);
                    Tapjoy.trackEvent("Submit", "Submission_Birthdate_Entry", 1);

                    if (getActivity() != null) {
                        txtBirthdate.setText(android.text.format.DateUtils.formatDateTime(getActivity(),
                                storage.getBirthdate().getTimeInMillis(),
                                android.text.format.DateUtils.FORMAT_SHOW_DATE
                                | android.text.format.DateUtils.FORMAT_SHOW_YEAR));
                    }

                    // Focus moves to the form layout, so a later tap on the birthdate field gains
                    // focus again and reopens the picker.
                    hideKeyboard();
                    txtBirthdate.clearFocus();
                    addSubmissionFormLayout.requestFocus();
                }
            }
        });

        cdp.setFirstDayOfWeek(Calendar.MONDAY);
        cdp.setPreselectedDate(preselectedDate.get(Calendar.YEAR), preselectedDate.get(Calendar.MONTH), preselectedDate.get(Calendar.DAY_OF_MONTH));
        cdp.setDateRange(null, new MonthAdapter.CalendarDay(maxDate.getTimeInMillis()));
        cdp.setDoneText(getActivity().getString(R.string.done));
        cdp.setCancelText(getActivity().getString(R.string.cancel));
        cdp.setThemeLight();
        cdp.show(getActivity().getSupportFragmentManager(), TAG);
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            // Does nothing when no view in the activity has focus, because the keyboard is tied to
            // the focused view's window token.
            View v = getActivity().getCurrentFocus();
            if (v != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Finds the Gender whose translated label matches the selected row's text. The placeholder row
     * matches no constant and ends with gender set to null.
     */
    private OnItemSelectedListener genderSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            resetProfileFieldsIfNeeded(ProfileField.GENDER);
            for (Gender g : Gender.values()) {
                if (g.getTranslation(getActivity()).equals(spnGender.getSelectedItem().toString())) {
                    storage.setGender(g);

                    ((BaseAdapter)relationshipSpinnerAdapter).notifyDataSetChanged();
                    ((BaseAdapter)jobSpinnerAdapter).notifyDataSetChanged();

                    Tapjoy.trackEvent("Submit", "Submission_Gender_Entry", 1);
                    return;
                }
            } // eof for

            storage.setGender(null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Sets its flag on any touch event. Returning false lets the spinner still open normally.
     */
    private View.OnTouchListener genderSpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            genderSelected = true; // we don't care about action anyway
            userInteractionStarted = true;
            txtName.clearFocus();
            txtBirthdate.clearFocus();
            hideKeyboard();
            ((BaseAdapter)genderSpinnerAdapter).notifyDataSetChanged();
            return false;
        }
    };

    private View.OnTouchListener relationshipSpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            relationshipSelected = true; // we don't care about action anyway
            userInteractionStarted = true;
            txtName.clearFocus();
            txtBirthdate.clearFocus();
            hideKeyboard();
            ((BaseAdapter)relationshipSpinnerAdapter).notifyDataSetChanged();
            return false;
        }
    };


    private View.OnTouchListener jobSpinnerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            jobSelected = true; // we don't care about action anyway
            userInteractionStarted = true;
            txtName.clearFocus();
            txtBirthdate.clearFocus();
            hideKeyboard();
            ((BaseAdapter)jobSpinnerAdapter).notifyDataSetChanged();
            return false;
        }
    };

    /**
     * Row 0 is the placeholder label, followed by the translated male and female labels. The count
     * is the number of Gender constants plus one, and it has to equal the array's length of three
     * or the adapter indexes past the array.
     */
    private SpinnerAdapter genderSpinnerAdapter = new BaseAdapter() {
        // The strings are resolved once, when the fragment object is created, through the
        // application context wrapper.
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();
        private String[] data = new String[] { ctx.getString(R.string.gender), User.Gender.MALE.getTranslation(ctx), User.Gender.FEMALE.getTranslation(ctx) };
        private int count = User.Gender.values().length + 1;
        private TextView text;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);
            if (genderSelected == false) {
                text.setText(getString(R.string.gender));
            } else {
                text.setText(data[position]);
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return data[position];
        }

        @Override
        public int getCount() {
            return count;
        }

        // The dropdown list always shows real labels. Only the collapsed view hides them behind
        // the placeholder.
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_dropdown_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);
            text.setText(data[position]);
            return view;
        }
    }; // eof genderSpinnerAdapter

    private OnItemSelectedListener relationshipSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            resetProfileFieldsIfNeeded(ProfileField.RELATIONSHIP);
            for (Relationship r : User.Relationship.values()) {
                // Both gendered translations are compared, because the spinner shows the female or
                // the male array depending on the stored gender.
                if (r.getTranslation(getActivity(), true).equals(spnRelationship.getSelectedItem().toString()) || r.getTranslation(getActivity(), false).equals(spnRelationship.getSelectedItem().toString())) {
                    storage.setRelationship(r);
                    Tapjoy.trackEvent("Submit", "Submission_Relationship_Entry", 1);
                    return;
                }
            } // eof for

            // The placeholder row, or any label that matches no constant, clears the stored
            // relationship.
            storage.setRelationship(null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Holds male and female label arrays in a basic set of seven entries and an extended set of
     * nine, which adds ONESIDED and SEPARATED. Row 0 of each array is the placeholder.
     */
    private SpinnerAdapter relationshipSpinnerAdapter = new BaseAdapter() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();
        private String[] dataMale = new String[] {
            ctx.getString(R.string.pleaseselect),
            User.Relationship.SINGLE.getTranslation(ctx, true),
            User.Relationship.MARRIED.getTranslation(ctx, true),
            User.Relationship.DIVORCED.getTranslation(ctx, true),
            User.Relationship.WIDOW.getTranslation(ctx, true),
                User.Relationship.INRELATIONSHIP.getTranslation(ctx, true),
                User.Relationship.ENGAGED.getTranslation(ctx, true)
        };
        private String[] dataFemale = new String[] {
                ctx.getString(R.string.pleaseselect),
                User.Relationship.SINGLE.getTranslation(ctx, false),
                User.Relationship.MARRIED.getTranslation(ctx, false),
                User.Relationship.DIVORCED.getTranslation(ctx, false),
                User.Relationship.WIDOW.getTranslation(ctx, false),
                User.Relationship.INRELATIONSHIP.getTranslation(ctx, false),
                User.Relationship.ENGAGED.getTranslation(ctx, false)
        };
        private String[] dataMaleExtended = new String[] {
                ctx.getString(R.string.pleaseselect),
                User.Relationship.SINGLE.getTranslation(ctx, true),
                User.Relationship.MARRIED.getTranslation(ctx, true),
                User.Relationship.DIVORCED.getTranslation(ctx, true),
                User.Relationship.WIDOW.getTranslation(ctx, true),
                User.Relationship.INRELATIONSHIP.getTranslation(ctx, true),
                User.Relationship.ENGAGED.getTranslation(ctx, true),
                User.Relationship.ONESIDED.getTranslation(ctx, true),
                User.Relationship.SEPARATED.getTranslation(ctx, true)
        };
        private String[] dataFemaleExtended = new String[] {
                ctx.getString(R.string.pleaseselect),
                User.Relationship.SINGLE.getTranslation(ctx, false),
                User.Relationship.MARRIED.getTranslation(ctx, false),
                User.Relationship.DIVORCED.getTranslation(ctx, false),
                User.Relationship.WIDOW.getTranslation(ctx, false),
                User.Relationship.INRELATIONSHIP.getTranslation(ctx, false),
                User.Relationship.ENGAGED.getTranslation(ctx, false),
                User.Relationship.ONESIDED.getTranslation(ctx, false),
                User.Relationship.SEPARATED.getTranslation(ctx, false)
        };
        private TextView text;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);
            if (relationshipSelected == false) {
                text.setText(getString(R.string.pleaseselect));
            } else {
                // The labels follow the female arrays only when the stored gender is FEMALE. No
                // gender or MALE uses the male arrays.
                if (app.getExtendedRelationshipTypeEnabled()) {
                    if (User.Gender.FEMALE.equals(storage.getGender())) {
                        text.setText(dataFemaleExtended[position]);
                    } else {
                        text.setText(dataMaleExtended[position]);
                    }
                } else {
                    if (User.Gender.FEMALE.equals(storage.getGender())) {
                        text.setText(dataFemale[position]);
                    } else {
                        text.setText(dataMale[position]);
                    }
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the label shown for that position, which the relationship listener
            // reads through getSelectedItem.
            if (app.getExtendedRelationshipTypeEnabled()) {
                if (User.Gender.FEMALE.equals(storage.getGender())) {
                    return dataFemaleExtended[position];
                } else {
                    return dataMaleExtended[position];
                }
            } else {
                if (User.Gender.FEMALE.equals(storage.getGender())) {
                    return dataFemale[position];
                } else {
                    return dataMale[position];
                }
            }
        }

        @Override
        public int getCount() {
            // The male array length is used for both genders, which works because each female
            // array has the same length as its male array.
            if (app.getExtendedRelationshipTypeEnabled()) {
                return dataMaleExtended.length;
            } else {
                return dataMale.length;
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_dropdown_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);

            if (app.getExtendedRelationshipTypeEnabled()) {
                if (User.Gender.FEMALE.equals(storage.getGender())) {
                    text.setText(dataFemaleExtended[position]);
                } else {
                    text.setText(dataMaleExtended[position]);
                }
            } else {
                if (User.Gender.FEMALE.equals(storage.getGender())) {
                    text.setText(dataFemale[position]);
                } else {
                    text.setText(dataMale[position]);
                }
            }

            return view;
        }
    }; // eof relationshipSpinnerAdapter

    private OnItemSelectedListener jobSelectedListener = new OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            resetProfileFieldsIfNeeded(ProfileField.JOB);
            for (Job job: User.Job.values()) {
                // Matches either gendered translation, just as the relationship listener does, so
                // the lookup works whichever array is on screen.
                if  (job.getTranslation(getActivity(), true).equals(spnJob.getSelectedItem().toString()) || job.getTranslation(getActivity(), false).equals(spnJob.getSelectedItem().toString())) {
                    storage.setJob(job);
                    Tapjoy.trackEvent("Submit", "Submission_Job_Entry", 1);
                    return;
                }
            } // eof for

            storage.setJob(null);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Five entries each: the job placeholder followed by four translated job labels for that
     * gender.
     */
    private SpinnerAdapter jobSpinnerAdapter = new BaseAdapter() {
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();
        private String[] dataMale = new String[] {
                ctx.getString(R.string.job),
                User.Job.EMPLOYED.getTranslation(ctx, true),
                User.Job.STUDYING.getTranslation(ctx, true),
                User.Job.LOOKINGFOR.getTranslation(ctx, true),
                User.Job.NOTINTERESTED.getTranslation(ctx, true)
        };
        private String[] dataFemale = new String[] {
                ctx.getString(R.string.job),
                User.Job.EMPLOYED.getTranslation(ctx, false),
                User.Job.STUDYING.getTranslation(ctx, false),
                User.Job.LOOKINGFOR.getTranslation(ctx, false),
                User.Job.NOTINTERESTED.getTranslation(ctx, false)
        };
        private TextView text;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);
            if (jobSelected == false) {
                text.setText(getString(R.string.job));
            } else {
                if (User.Gender.FEMALE.equals(storage.getGender())) {
                    text.setText(dataFemale[position]);
                } else {
                    text.setText(dataMale[position]);
                }
            }
            return view;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if (User.Gender.FEMALE.equals(storage.getGender())) {
                return dataFemale[position];
            } else {
                return dataMale[position];
            }
        }

        // The count stays at 5 whatever the gender, since both arrays have five entries.
        @Override
        public int getCount() {
            return dataMale.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflator.inflate(R.layout.spinner_dropdown_layout, parent, false);
            }
            text = (TextView) view.findViewById(R.id.spnRowText);
            if (User.Gender.FEMALE.equals(storage.getGender())) {
                text.setText(dataFemale[position]);
            } else {
                text.setText(dataMale[position]);
            }
            return view;
        }
    }; // eof jobSpinnerAdapter


    /**
     * Copies storage into the widgets. Each spinner position is the enum ordinal plus one, which
     * skips the placeholder row and assumes the adapter rows follow the enum's declaration order.
     * The selections fire the selection listeners, which store the same value again;
     * resetProfileFieldsIfNeeded does nothing there unless the user has already interacted.
     */
    public void updateFields() {
        if (storage.getName() != null) {
            txtName.setText(storage.getName());
        }
        // The instanceof tests also work as null checks, since a null value fails them.
        if (storage.getBirthdate() instanceof Calendar) {
            txtBirthdate.setText(android.text.format.DateUtils.formatDateTime(getActivity(),
                    storage.getBirthdate().getTimeInMillis(),
                    android.text.format.DateUtils.FORMAT_SHOW_DATE
                            | android.text.format.DateUtils.FORMAT_SHOW_YEAR));
        }
        if (storage.getGender() instanceof Gender) {
            genderSelected = true;
            spnGender.setSelection(storage.getGender().ordinal() + 1);
        }
        if (storage.getRelationship() instanceof Relationship) {
            relationshipSelected = true;
            spnRelationship.setSelection(storage.getRelationship().ordinal() + 1);
        }
        if (storage.getJob() instanceof Job) {
            jobSelected = true;
            spnJob.setSelection(storage.getJob().ordinal() + 1);
        }
        // Keeps the submit controls hidden when the form is shown again after the submission was
        // marked ready.
        if (storage.isReadyToSubmit()) {
            hideSubmit();
        }
    }

    public void takePictures() {
        // Without camera permission, this call only asks for it, with request code 100. The camera
        // wizard starts only when permission is already granted.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.CAMERA}, 100);
        } else {
            Intent intent = new Intent(getActivity(), CameraWizard.class);
            startActivity(intent);
        }
    }

    public void takeVirtualPictures() {
        final KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        // Below Android N, or when the application's retrieval type is BASIC, a virtual cup is
        // downloaded through the API. Otherwise the VirtualCup activity is opened.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                || app.getVirtualCupRetrievalType() == KaaveFaliApplication.VirtualCupRetrieval.BASIC) {
            downloadVirtualCups();
        } else {
            Intent intent = new Intent(getActivity(), VirtualCup.class);
            startActivity(intent);
        }
    }

    private void downloadVirtualCups() {
        // Shows the progress bar before the request so the form cannot be changed while the
        // download runs.
        displayIndeterminateProgress();
        APIClientServiceHelperRemote.getInstance().getVirtualCup(KaaveFaliAPIClientRemote.VirtualCupSetting.DEFAULT);
    }

    public void selectPictures() {
        // Only the write permission is checked, but both read and write are requested together,
        // with request code 101.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    101);
        } else {
            // Select pictures only from gallery
            final Context context = KaaveFaliApplication.getAppContextWrapper();
            // Multi-select is capped at three images, one per photo slot, with no in-picker
            // camera. The result comes back under request code 32555 and is not handled in this
            // method.
            ImagePicker.create(this)
                .multi()
                .limit(3)
                .showCamera(false)
                .folderMode(true)
                .toolbarFolderTitle(context.getString(R.string.imagepicker_multi_nopreview_ab_title))
                .toolbarImageTitle(context.getString(R.string.imagepicker_multi_nopreview_folder_ab_title))
                .theme(R.style.ImagePickerTheme)
                .enableLog(false)
                .returnMode(ReturnMode.NONE)
                .start(32555);
        }
    }

    /**
     * The image type comes from the parameter, not the field of the same name. The analytics event
     * fires even when the type is null and the method returns without changing anything.
     */
    public void setPicture(Bitmap bitmap, Submission.ImageType selectedImageType) {
        Tapjoy.trackEvent("Submit", "Submission_Photo_Select", 1);

        if (selectedImageType == null) {
            return;
        }

        try {
            String cupProp = String.valueOf(bitmap.getWidth())
                    + "X" + String.valueOf(bitmap.getHeight());

            // ImageUtils produces the upload image from the original with the limit 1024, and the
            // thumbnail from that upload image with the limit 400.
            final Bitmap cupImg = ImageUtils.prepareSubmissionImage(bitmap, 1024);

            String cupImgRsz = String.valueOf(cupImg.getWidth())
                    + "X" + String.valueOf(cupImg.getHeight());

            final Bitmap cupImgThumb = ImageUtils.scaleBothDimensions(cupImg, 400);

            String cupImgThumbProp = String.valueOf(cupImgThumb.getWidth())
                    + "X" + String.valueOf(cupImgThumb.getHeight());

            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplicationContext();
            File tempFile = null;

            switch(selectedImageType) {
                case CUP:
                    // For each slot, the full image is written to a file whose handle is used for
                    // the upload below, and the thumbnail is stored for the form.
                    tempFile = SubmissionWizardStorage.getInstance().setImageFile(app, Submission.ImageType.CUP, cupImg);
                    SubmissionWizardStorage.getInstance().setImgCupThumb(cupImgThumb, PhotoSource.ALBUM);

                    break;

                case CUPB:
                    tempFile = SubmissionWizardStorage.getInstance().setImageFile(app, Submission.ImageType.CUPB, cupImg);
                    SubmissionWizardStorage.getInstance().setImgCupBackThumb(cupImgThumb);

                    break;

                case PLT:
                    tempFile = SubmissionWizardStorage.getInstance().setImageFile(app, Submission.ImageType.PLT, cupImg);
                    SubmissionWizardStorage.getInstance().setImgPlateThumb(cupImgThumb);

                    break;

            }

            // The upload is keyed by both the submission id and the temporary wizard id, and the
            // image type is sent by its enum name.
            app.getAPIClientServiceHelperRemote().addSubmissionImage(
                SubmissionWizardStorage.getInstance().getSubmissionId(),
                SubmissionWizardStorage.getInstance().getTempId(), tempFile, selectedImageType.name());

        } catch (Exception e) {
            // Any failure while scaling, storing or uploading is logged and reported with a short
            // toast, so the form stays usable.
            String msg = e.getMessage();
            KaaveCrash.getInstance().log(e);
            Toast.makeText(getActivity(), getActivity().getString(R.string.cannotload), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs once, and only after real user interaction. For example, if a stored profile was
     * restored and the user then changes the job, the name and birthdate are blanked, gender and
     * relationship go back to their placeholder rows, and the job stays. The latch is set first,
     * so selection events caused by these resets do not start it again.
     */
    private void resetProfileFieldsIfNeeded(ProfileField changedField) {
        if (profileDetailsChanged == false && userInteractionStarted == true) {
            profileDetailsChanged = true;
            for (ProfileField field: ProfileField.values()) {
                if (field == changedField) {
                    continue;
                }
                    switch(field) {
                        case NAME:
                            txtName.setText("");
                            break;
                        case BIRTHDATE:
                            txtBirthdate.setText("");
                            break;
                        case GENDER:
                            spnGender.setSelection(0);
                            break;
                        case RELATIONSHIP:
                            spnRelationship.setSelection(0);
                            break;
                        case JOB:
                            spnJob.setSelection(0);
                            break;
                    }
            }
            ((BaseAdapter)relationshipSpinnerAdapter).notifyDataSetChanged();
            ((BaseAdapter)jobSpinnerAdapter).notifyDataSetChanged();
            storage.resetProfile();
        }
    }
}
