package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.UserMessage;
import com.pelsalia.kaavefali.utils.DateUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The drawer activity acts as delegate for all its fragments. When isPortraitOnly() is false,
 * screens go into detailsContainer beside the list. Otherwise they replace containerLayout or open
 * their own activity.
 */
public class Submissions extends KaaveFaliActivity implements AddSubmissionFragment.AddSubmissionFragmentDelegate,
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
    public static Long videoDisplayedForQuestionId = null;

    /**
     * The drawer row whose type equals this value is drawn with the highlighted background. It is
     * set to null when the detail pane shows a screen that no drawer item stands for. Callers
     * change it before invalidateViews() so the redraw picks up the new value.
     */
    public DrawerItemType activeDrawer;

    public FrameLayout containerLayout;

    public FrameLayout detailsContainer;

    public Fragment detailsFragment;

    public DrawerLayout mDrawerLayout;

    public ListView mDrawerList;

    @Override
    public void requestNewReading(Long submissionId, String teller, String category, String question) {
        // A null teller drops the request without tracking or a server call.
        if (teller != null) {
            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Request", teller, "");
            KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
            appContext.getAPIClientServiceHelper().requestNewReading(submissionId, teller, category, question, appContext);
        }
    }

    @Override
    public void switchToRaffle() {
        Intent intent = new Intent(this, Wheel.class);
        startActivity(intent);
    }

    @Override
    public void switchToFreebiesStore() {
        // This is set before invalidateViews() below, so the redraw highlights the freebies row.
        activeDrawer = DrawerItemType.FREEBIE_PACKS;
        KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if (!isPortraitOnly()) {
            detailsFragment = new StoreFreebiesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            // commitAllowingStateLoss lets this run after the activity has saved its state, where
            // commit() would throw IllegalStateException. The replacement is then not kept if the
            // activity is recreated from that saved state.
            transaction.commitAllowingStateLoss();
        } else {
            detailsFragment = new StoreFreebiesFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(containerLayout.getId(), detailsFragment);
            transaction.commitAllowingStateLoss();
            // The drawer is closed here only on the single-pane path. In two-pane layouts it stays
            // as it is.
            if (mDrawerLayout != null)
                mDrawerLayout.closeDrawers();
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
        FirebaseAnalytics.getInstance(appContext).logEvent("freebiepacks_list", null);
    }

    @Override
    public void switchToAutoReadingOffer(Long submissionId, String[] availableTellers) {
        activeDrawer = null;

        // On portrait-only devices this method only clears the highlight and shows nothing.
        if (!isPortraitOnly()) {
            detailsFragment = new AutoReadingOfferFragment();
            Bundle args = new Bundle();
            // Bundle.putLong takes a primitive long, so a null submissionId throws
            // NullPointerException here.
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putStringArray("EXTRA_AVAILABLE_TELLERS", availableTellers);
            detailsFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
            if (mDrawerList != null)
                mDrawerList.invalidateViews();
        }
    }

    @Override
    public void switchToChatReading(Long submissionId, String teller) {
        activeDrawer = null;

        if (!isPortraitOnly()) {
            detailsFragment = new ReadingChatFragment();
            Bundle args = new Bundle();
            args.putLong("EXTRA_SUBMISSION_ID", submissionId);
            args.putString("EXTRA_TELLER", teller);
            detailsFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
        } else {
            // On portrait-only devices the chat is shown by the CustomReading activity, which gets
            // the same two extras.
            Intent intent = new Intent(this, CustomReading.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
            intent.putExtra("EXTRA_TELLER", teller);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }

    @Override
    public void switchToCustomReading(Long submissionId, boolean isNew, String teller) {
        Submission submission = null;
        activeDrawer = null;

        if (!isPortraitOnly()) {
            KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
            // A null id passes a null submission to the fragment. In portrait only the id and
            // teller travel as intent extras.
            if (submissionId != null)
                submission = (Submission) appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
            detailsFragment = CustomReading.getCustomReadingFragment(submission, isNew, teller);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(detailsContainer.getId(), detailsFragment);
            transaction.commit();
        } else {
            Intent intent = new Intent(this, CustomReading.class);
            intent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
            intent.putExtra("EXTRA_TELLER", teller);
            startActivity(intent);
        }
        if (mDrawerList != null)
            mDrawerList.invalidateViews();
    }

    @Override
    public void deleteSubmission(Long submissionId) {
        KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
        // An id with no stored row makes this a no-op.
        Submission submission = (Submission) appContext.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        if (submission == null)
            return;

        // A valid submission is deleted only after the user confirms. Any other submission is
        // deleted at once, with the same tracking event and progress display.
        if (submission.isValid()) {
            // A valid submission is only deleted after the user confirms
            new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(2131820851))
                    .setContentText(getString(2131820800))
                    .setConfirmText(getString(2131820770))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);
                            // Progress is shown only when the details pane currently holds a
                            // SubmissionDetailsFragment. The server delete runs either way.
                            if (detailsFragment instanceof SubmissionDetailsFragment)
                                ((SubmissionDetailsFragment) detailsFragment).displayProgress();
                            appContext.getAPIClientServiceHelper().deleteSubmission(submission, appContext);
                        }
                    })
                    .setCancelText(getString(2131820758))
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {
            Tapjoy.trackEvent("SubmissionDetails", "Auto_Reading_Delete", 1L);
            if (detailsFragment instanceof SubmissionDetailsFragment)
                ((SubmissionDetailsFragment) detailsFragment).displayProgress();
            appContext.getAPIClientServiceHelper().deleteSubmission(submission, appContext);
        }
    }

    @Override
    public void displayVideoAd(Long questionId) {
        // This is set before any ad is tried and stays set when no ad can be shown. Being static,
        // it is shared by every instance of this activity.
        Submissions.videoDisplayedForQuestionId = questionId;
        if (detailsFragment instanceof SubmissionDetailsFragment)
            ((SubmissionDetailsFragment) detailsFragment).displayProgress();

        boolean adDisplayedSuccessfully = false;
        // showAd is attempted only when the mediator reports an ad for this placement. If there is
        // none, or showAd returns false, the user gets an information dialog instead.
        if (AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.QUESTION_REWARDED) != null) {
            adDisplayedSuccessfully = AdMediator.getInstance().showAd(this, AdMediator.AdPlacement.QUESTION_REWARDED);
        }

        if (!adDisplayedSuccessfully) {
            new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
                    .setContentText(getString(2131820957))
                    .setConfirmText(getString(2131820761))
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dialog) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    public void closeCustomReadingCard() {
        switchToEmptyFragment();
    }

    @Override
    public void shareReadingRequest(ReadingRequest request) {
        Tapjoy.trackEvent("CustomReading", "Premium_Reading_Share", 1L);
        KaaveFaliApplication appContext = (KaaveFaliApplication) getApplication();
        // The share is reported to the server before the chooser opens, so it counts even when the
        // submission is null, the user cancels, or no app can handle it.
        appContext.getAPIClientServiceHelper().addReadingShare("", request.getRequestedTeller(), appContext);

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        Submission submission = request.getSubmission();
        // A request with no submission opens no chooser at all.
        if (submission != null) {
            File mediaFile = copySubmissionImageToExternal(this, submission);
            // The share carries the image when the copy succeeded and falls back to text only when
            // it returned null.
            if (mediaFile != null) {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mediaFile));
            } else {
                share.setType("text/plain");
            }

            // The string resource must contain a url placeholder. Phrase rejects a key missing
            // from the pattern, and format() fails if any placeholder in the pattern has no value.
            Phrase phrase = Phrase.from(this, 2131821247);
            phrase.put("url", request.getUrl());
            String shareText = phrase.format().toString();
            share.putExtra(Intent.EXTRA_SUBJECT, getString(2131821253));
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            try {
                // With no activity able to handle ACTION_SEND, a short toast is shown instead of
                // the chooser.
                startActivity(Intent.createChooser(share, getString(2131821252)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(this, getString(2131821251), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Copies the submission's cup image into the public Pictures folder so other apps can read it
    public File copySubmissionImageToExternal(Context context, Submission submission) {
        OutputStream out = null;
        InputStream in = null;
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts as usable. A read-only mount or no storage at all makes this
        // method return null.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }

        if (mExternalStorageAvailable) {
            File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // The copy keeps the cup image's file name, so an earlier file of the same name in
            // Pictures is overwritten.
            File targetFile = new File(directory, submission.getImagePath(Submission.ImageType.CUP).getName());
            try {
                // The folder must exist before FileOutputStream opens the target file. The boolean
                // result is ignored because it is false when the folder already exists.
                directory.mkdirs();
                in = context.openFileInput(submission.getImagePath(Submission.ImageType.CUP).getPath());
                out = new FileOutputStream(targetFile);
                byte[] buff = new byte[in.available()];
                in.read(buff);
                out.write(buff);
                return targetFile;
            } catch (IOException e) {
                targetFile.getAbsolutePath();
            } finally {
                // Each stream is closed in its own try, so a failure closing the input still lets
                // the output be closed.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Each drawer row is tagged with one of these values, and activeDrawer holds the one to
     * highlight.
     */
    public enum DrawerItemType {
        PROFILE, INBOX, SUBMISSIONS, CREDIT_PACKS, FREEBIE_PACKS, SUBSCRIPTION, LOYALTY_CARD, SETTINGS, HELP, WEBLOGIN, ABOUT, RATE, SHARE, TOS
    }

    /**
     * One drawer row holding an icon resource, a title, a secondary line and the type used for
     * dispatch and highlighting.
     */
    public class DrawerItem {
        public int icon;
        public String name;
        public DrawerItemType type;
        public String details;

        public DrawerItem(int icon, String name, String details, DrawerItemType type) {
            this.icon = icon;
            this.name = name;
            this.type = type;
            this.details = details;
        }
    }

    /**
     * Every call to getView inflates a fresh row, so counts and highlight are re-read from the
     * profile and from activeDrawer whenever the list is invalidated.
     */
    public class DrawerItemCustomAdapter extends ArrayAdapter<DrawerItem> {
        public Context mContext;
        public DrawerItem data[] = null;


        public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, DrawerItem[] data) {

            super(mContext, layoutResourceId, data);
            this.mContext = mContext;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View listItem;

            DrawerItem item = data[position];

            KaaveFaliApplication appContext = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            // The adapter's context must be an Activity, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            switch (item.type) {
                case CREDIT_PACKS: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230883);
                    // The count is read from the profile on every bind. A null count would throw
                    // on toString().
                    creditCountView.setText(appContext.getUserProfile().getCredits().toString());
                    break;
                }
                case FREEBIE_PACKS: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230963);
                    creditCountView.setText(appContext.getUserProfile().getFreebies().toString());
                    break;
                }
                case LOYALTY_CARD: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131231265);
                    creditCountView.setText(appContext.getUserProfile().getLoyaltyCardFilledSlots().toString());
                    break;
                }
                case INBOX: {
                    listItem = inflater.inflate(2131492940, parent, false);

                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);
                    ImageView creditIconView = (ImageView) listItem.findViewById(2131296498);
                    TextView creditCountView = (TextView) listItem.findViewById(2131296501);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    creditIconView.setImageResource(2131230907);
                    // The inbox icon is tinted opaque white, since the same view shows other icons
                    // untinted in the other rows.
                    creditIconView.setColorFilter(Color.argb(255, 255, 255, 255));
                    Integer unreadMessages = UserMessage.countUnread();
                    // The Integer is unboxed for this comparison. Zero clears the count and hides
                    // the icon so no badge shows.
                    if (unreadMessages == 0) {
                        creditCountView.setText("");
                        creditIconView.setVisibility(View.GONE);
                    } else {
                        creditCountView.setText(unreadMessages + "");
                        creditIconView.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                case PROFILE: {
                    listItem = inflater.inflate(2131492941, parent, false);
                    TextView textViewName = (TextView) listItem.findViewById(2131296839);
                    TextView textViewInfo = (TextView) listItem.findViewById(2131296835);
                    // A null or empty profile name hides the whole profile row.
                    if ((appContext.getUserProfile().getName() != null) && (!appContext.getUserProfile().getName().isEmpty())) {
                        textViewName.setText(appContext.getUserProfile().getName());
                        // Age and gender are shown only when both are known. Otherwise the info
                        // line is blanked.
                        if ((appContext.getUserProfile().getBirthDate() != null) && (appContext.getUserProfile().getGender() != null)) {
                            // If DateUtils.getAge rejects the birth date with
                            // IllegalArgumentException, only the gender is shown.
                            try {
                                textViewInfo.setText(DateUtils.getAge(appContext.getUserProfile().getBirthDate()) + ", " + appContext.getUserProfile().getGender().getTranslation(KaaveFaliApplication.getAppContextWrapper()));
                            } catch (java.lang.IllegalArgumentException ex) {
                                textViewInfo.setText(appContext.getUserProfile().getGender().getTranslation(KaaveFaliApplication.getAppContextWrapper()));
                            }
                        } else
                            textViewInfo.setText("");
                    } else {
                        // Without a profile name the row is hidden
                        View hidden = new View(Submissions.this);
                        hidden.setVisibility(View.GONE);
                        return hidden;
                    }

                    break;
                }
                default: {
                    listItem = inflater.inflate(2131492939, parent, false);
                    ImageView imageViewIcon = (ImageView) listItem.findViewById(2131296792);
                    TextView textViewName = (TextView) listItem.findViewById(2131296795);
                    TextView textViewDetail = (TextView) listItem.findViewById(2131296791);

                    if (item.type == activeDrawer)
                        listItem.setBackgroundColor(getResources().getColor(2131099928));
                    else
                        listItem.setBackgroundColor(getResources().getColor(2131099927));

                    imageViewIcon.setImageResource(item.icon);
                    textViewName.setText(item.name);
                    textViewDetail.setText(item.details);
                    break;
                }
            }
            // The click listener finds the row's type through this tag rather than by position, so
            // every clickable row must carry its DrawerItemType here.
            listItem.setTag(item.type);
            return listItem;
        }
    }

    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DrawerItemType itemType = (DrawerItemType) view.getTag();
            String.valueOf(itemType);
            switch (itemType) {
                case CREDIT_PACKS:
                    switchToCreditsStore();
                    break;
                case FREEBIE_PACKS:
                    switchToFreebiesStore();
                    break;
                case LOYALTY_CARD:
                    switchToLoyaltyCard(false);
                    break;
                case INBOX:
                    switchToInbox();
                    break;
                case SUBMISSIONS:
                    switchToSubmissionsList();
                    break;
                case SUBSCRIPTION:
                    switchToSubscriptions("falcibaci", false);
                    break;
                case HELP:
                    switchToHelp();
                    break;
                // Web login starts the QR scanner as a separate activity instead of swapping a
                // fragment.
                case WEBLOGIN: {
                    Intent intent = new Intent(Submissions.this, QRScanner.class);
                    startActivity(intent);
                }
                break;
                case SETTINGS:
                // The profile row opens the same settings screen as the settings row.
                case PROFILE:
                    switchToSettings();
                    break;
                case ABOUT:
                    switchToAbout();
                    break;
                case RATE:
                    AppRater.displayMarket(Submissions.this);
                    break;
                case SHARE:
                    FacebookHelper.getInstance().shareApp(Submissions.this, null);
                    break;
                case TOS:
                    switchToTOS(false);
                    break;
                default:
                    break;
            }
            // The drawer is closed here only in landscape. In portrait-only layouts some targets,
            // such as the freebies store, close it themselves.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawers();
                }
            }
        }
    }

}
