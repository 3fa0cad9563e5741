package com.pelsalia.kaavefali.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

/**
 * This activity hosts the submissions list and one details fragment. Each receiver applies a
 * background result to whichever fragment is in detailsFragment at that moment. The instanceof
 * checks make a result arriving after the user has moved to another screen do nothing.
 */
public class Submissions extends KaaveFaliActivity implements AddSubmissionFragment.AddSubmissionFragmentDelegate, TOSFragment.TOSFragmentDelegate, SelectTellerFragment.SelectTellerFragmentDelegate, CustomReadingOfferFragment.CustomReadingOfferFragmentDelegate, SubscriptionFragment.SubscriptionFragmentDelegate, AutoReadingOfferFragment.AutoReadingOfferFragmentDelegate, CreditPackOfferFragment.CreditPackOfferFragmentDelegate, SubmissionsFragment.SubmissionsFragmentDelegate, SubmissionDetailsFragment.SubmissionDetailsFragmentDelegate, StoreFreebiesFragment.StoreFreebiesFragmentDelegate, SettingsFragment.SettingsFragmentDelegate, CustomReadingCardFragment.CustomReadingCardFragmentDelegate, CustomReadingReadingFragment.CustomReadingReadingFragmentDelegate, CustomReadingReadyFragment.CustomReadingReadyFragmentDelegate, CustomReadingWaitingFragment.CustomReadingWaitingFragmentDelegate, ReadingChatFragment.ReadingChatFragmentDelegate, HelpFragment.HelpFragmentDelegate, InboxFragment.InboxFragmentDelegate {
    public static final String TAG = LogUtils.makeLogTag("Submissions");

    /**
     * Can hold any fragment type, or null. Receivers check its type with instanceof before
     * casting, and a null value fails every check.
     */
    public Fragment detailsFragment;
    public SubmissionsFragment submissionsFragment;
    
    public BroadcastReceiver onFreebiePackPurchased = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The event is tracked before the result is checked, so failed purchases are counted
            // too.
            Tapjoy.trackEvent("Store", "Freebie_Pack_Purchased", 1L);
            String message = null;

            boolean isSuccess = intent.getBooleanExtra("success", false);
            if (isSuccess) {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                Phrase phrase = Phrase.from(Submissions.this, 2131821530);
                // Phrase.put throws if "freebies" is not a key in the pattern, and format throws
                // if a key in the pattern has no value.
                phrase.put("freebies", myApplication.getUserProfile().getFreebies().toString());
                message = phrase.format().toString();
            }
            else {
                Phrase phrase = Phrase.from(Submissions.this, 2131821529);
                message = phrase.format().toString();
            }

            if (message != null) {
                Toast.makeText(Submissions.this, message, Toast.LENGTH_LONG).show();
            }

            // The list is refreshed whether or not the purchase succeeded.
            submissionsFragment.updateViews();
        }
    };

    public BroadcastReceiver onReadingMarkedRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean readingStateChanged = intent.getBooleanExtra("readingStateChanged", false);
            if (readingStateChanged) {
                // Events are logged only when the read state actually changed, so repeated
                // broadcasts for an already-read reading log nothing.
                AppTeller.logEvent(Submissions.this);
                AppSocial.logEvent(Submissions.this);
            }
        }
    };

    public BroadcastReceiver onReadingRequestAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean isNotFound = intent.getBooleanExtra("notFound", false);
            boolean offHours = intent.getBooleanExtra("offHours", false);
            // A missing submissionId extra reads as 0.
            Long submissionId = intent.getLongExtra("submissionId", 0);
            String requestedTeller = intent.getStringExtra("requestedTeller");
            String readingMode = intent.getStringExtra("readingMode");
            String entertainmentType = intent.getStringExtra("entertainmentType");

            if (isSuccess) {
                // The extra is compared against the enum name. A null or unknown entertainmentType
                // falls through to the custom reading branch.
                if (KaaveFaliApplication.EntertainmentType.COUNSEL.name().equals(entertainmentType)) {
                    switchToChatReading(submissionId, requestedTeller);
                }
                else {
                    switchToCustomReading(submissionId, offHours, requestedTeller);
                }
            }
            else {
                if (isNotFound) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821520), Toast.LENGTH_LONG).show();
                }
                else if (KaaveFaliApplication.EntertainmentType.COUNSEL.name().equals(entertainmentType)) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821485), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821519), Toast.LENGTH_LONG).show();
                }
                // Any failure, for either entertainment type, still goes to the custom reading
                // view with the same id, offHours flag and teller.
                switchToCustomReading(submissionId, offHours, requestedTeller);
            }
        }
    };

    public BroadcastReceiver onTellerStatusReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // The waiting screen is set up again and shows its request layout whatever the result
            // was.
            if (detailsFragment instanceof CustomReadingWaitingFragment) {
                ((CustomReadingWaitingFragment) detailsFragment).setupViews(true);

                ((CustomReadingWaitingFragment) detailsFragment).displayRequestLayout();
            }
        }
    };

    public BroadcastReceiver onRequestCommentAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tracked before checking success, so failed comment attempts are counted as well.
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Comment", 1L);

            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (isSuccess) {

                // On success the reply layout is shown. On failure the comment layout is restored
                // so the comment is not lost from view.
                if (detailsFragment instanceof CustomReadingReadyFragment) {
                    ((CustomReadingReadyFragment) detailsFragment).displayReplyLayout(true);
                }
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131821518), Toast.LENGTH_SHORT).show();

                if (detailsFragment instanceof CustomReadingReadyFragment) {
                    ((CustomReadingReadyFragment) detailsFragment).displayCommentLayout();
                }
            }
        }
    };

    public BroadcastReceiver onChatPinged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            // A missing pingRate falls back to the fragment's default. The rate is updated only on
            // success, but the chat is redrawn either way.
            int pingRate = intent.getIntExtra("pingRate", ReadingChatFragment.DEFAULT_REFRESH_RATE);

            if (detailsFragment instanceof ReadingChatFragment) {
                if (isSuccess) {
                    ((ReadingChatFragment) detailsFragment).updateRefreshRate(pingRate);
                }

                ((ReadingChatFragment) detailsFragment).displayChat();
            }
        }
    };

    public BroadcastReceiver onChatMessageSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                // On failure the local message is mapped to a null remote id.
                if (isSuccess) {
                    ((ReadingChatFragment) detailsFragment).updateLocalMessage(intent.getStringExtra("localId"), intent.getStringExtra("remoteId"));
                }
                else {
                    ((ReadingChatFragment) detailsFragment).updateLocalMessage(intent.getStringExtra("localId"), null);
                }
            }
        }
    };

    public BroadcastReceiver onChatCategorySelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    // On failure the latest control message is reset before the error toast is
                    // shown.
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821476), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public BroadcastReceiver onChatAnswerSelected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821476), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public BroadcastReceiver onChatFingerprintSent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                if (isSuccess) {
                    fragment.updateMessage(intent.getStringExtra("remoteId"));
                }
                else {
                    fragment.resetLatestControlMessage();

                    Toast.makeText(Submissions.this, Submissions.this.getString(2131821476), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    public BroadcastReceiver onChatRated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            int rating = intent.getIntExtra("rating", 0);

            if (detailsFragment instanceof ReadingChatFragment) {
                final ReadingChatFragment fragment = (ReadingChatFragment) detailsFragment;
                // The rating control message is updated before the result is checked, so it
                // changes even when rating fails.
                fragment.updateControlMessage("RATING");

                if (isSuccess) {
                    // The rating extra is compared with an enum ordinal, so the numbers depend on
                    // the declaration order of Reading.Rating. Reordering the constants changes
                    // which rating opens the problem dialog. A missing extra reads as 0, which
                    // matches the first declared constant.
                    if (rating == Reading.Rating.NEGATIVE.ordinal()) {
                        final EditText problemEditText = new EditText(Submissions.this);
                        problemEditText.setTextColor(ContextCompat.getColor(Submissions.this, 2131099699));
                        problemEditText.setSingleLine();
                        FrameLayout container = new FrameLayout(Submissions.this);
                        // Margins in FrameLayout.LayoutParams only apply when the parent is a
                        // FrameLayout. That is why the EditText is wrapped in a container instead
                        // of being passed to setView directly.
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = getResources().getDimensionPixelSize(2131165550);
                        params.rightMargin = getResources().getDimensionPixelSize(2131165550);
                        problemEditText.setLayoutParams(params);
                        container.addView(problemEditText);

                        KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplication();
                        Long submissionId = ((ReadingChatFragment) detailsFragment).getSubmissionId();
                        Submission submission = myApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                        String message = null;
                        // For entertainment types other than COFFEE and COUNSEL, message stays
                        // null and the dialog has no message text.
                        switch (submission.getEntertainmentType()) {
                            case COFFEE:
                                Phrase phraseCoffee = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820816);
                                phraseCoffee.put("teller", myApplication.getTranslatedTellerName(fragment.getTeller()));
                                message = phraseCoffee.format().toString();
                                break;
                            case COUNSEL:
                                Phrase phraseCounsel = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820795);
                                phraseCounsel.put("teller", myApplication.getTranslatedTellerName(fragment.getTeller()));
                                message = phraseCounsel.format().toString();
                                break;
                        }
                        new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                                .setMessage(message)
                                .setView(container)
                                .setPositiveButton(Submissions.this.getString(2131820766), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The keyboard is hidden before the text is read, so it
                                        // does not stay open after the dialog closes.
                                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(problemEditText.getWindowToken(), 0);

                                        // Whitespace-only input is not sent. Text that passes the
                                        // check is sent untrimmed.
                                        Editable editable = problemEditText.getText();
                                        if (editable != null && editable.toString().trim().length() > 0) {
                                            fragment.sendChatMessage(editable.toString());
                                        }
                                    }
                                })
                                .setNegativeButton(Submissions.this.getString(2131820747), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // do nothing
                                    }
                                })
                                .show();
                    }
                }
                else {
                    // A failed rating only shows an informational dialog; no text is asked for.
                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setTitle(Submissions.this.getString(2131820859))
                            .setMessage(Submissions.this.getString(2131820659))
                            .setPositiveButton(Submissions.this.getString(2131820761), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            })
                            .show();
                }
            }
        }
    };

    public BroadcastReceiver onChatCancelled = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            if (detailsFragment instanceof ReadingChatFragment) {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplication();
                Long submissionId = ((ReadingChatFragment) detailsFragment).getSubmissionId();
                Submission submission = myApplication.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                // The submission may no longer be in the database. In that case the details pane
                // is cleared and no dialog is shown, because the messages below depend on its
                // entertainment type.
                if (submission == null) {
                    switchToEmptyFragment();
                    return;
                }

                String message = null;
                if (isSuccess) {
                    switch (submission.getEntertainmentType()) {
                        case COFFEE:
                            Phrase phraseCoffee = Phrase.from(Submissions.this, 2131820782);
                            // Credits are read from the user profile when the broadcast arrives.
                            phraseCoffee.put("credits", myApplication.getUserProfile().getCredits().toString());
                            message = phraseCoffee.format().toString();
                            break;
                        case COUNSEL:
                            Phrase phraseCounsel = Phrase.from(Submissions.this, 2131820787);
                            phraseCounsel.put("credits", myApplication.getUserProfile().getCredits().toString());
                            message = phraseCounsel.format().toString();
                            // Only a cancelled COUNSEL submission is deleted locally. A failed
                            // delete is recorded to Crashlytics and the dialog is still shown.
                            try {
                                submission.deleteAll(myApplication);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            break;
                    }

                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setMessage(message)
                            .setPositiveButton(Submissions.this.getString(2131820761), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchToSubmissionsList();
                                }
                            })
                            .show();

                    // The list is refreshed right away. Leaving the details pane waits until the
                    // dialog's button is pressed.
                    submissionsFragment.updateViews();
                }
                else {
                    switch (submission.getEntertainmentType()) {
                        case COFFEE:
                            message = Submissions.this.getString(2131820780);
                            break;
                        case COUNSEL:
                            message = Submissions.this.getString(2131820786);
                            break;
                    }

                    new AlertDialog.Builder(new ContextThemeWrapper(Submissions.this, R.style.Theme_AppCompat_Light_Dialog))
                            .setMessage(message)
                            .setPositiveButton(Submissions.this.getString(2131820761), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switchToSubmissionsList();
                                }
                            })
                            .show();
                }
            }
        }
    };

    public BroadcastReceiver onFacebookLoggedOut = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The Facebook helper is told the result before any screen changes, on success and on
            // failure.
            boolean isSuccess = intent.getBooleanExtra("success", false);
            ((KaaveFaliApplication)KaaveFaliApplication.getAppContext()).getFacebookHelper().onFacebookLoggedOut(isSuccess);

            if (isSuccess) {
                submissionsFragment.updateViews();
                switchToSubmissionsList();
            }
            else {
                // notify settings screen
                if (detailsFragment instanceof SettingsFragment) {
                    ((SettingsFragment)detailsFragment).displaySettings();
                }
                Toast.makeText(Submissions.this, Submissions.this.getString(2131821492), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BroadcastReceiver onSubmissionDeleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // handle results of task
            if (isSuccess) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    long deletedSubmissionId = intent.getLongExtra("submissionId", 0);
                    Long currentFragmentSubmissionId = ((SubmissionDetailsFragment)detailsFragment).getSubmissionId();

                    // The details pane is cleared only when it shows the deleted submission. A
                    // missing submissionId extra reads as 0 and matches no shown submission unless
                    // its id is 0.
                    if (deletedSubmissionId == currentFragmentSubmissionId.longValue()) {
                        // remove detailsFragment content by switching to a new Empty one
                        switchToEmptyFragment();
                    }
                }
                // The list is refreshed after every successful delete, whatever the details pane
                // shows.
                submissionsFragment.updateViews();
            }
        }
    };

    public BroadcastReceiver onQuestionChecked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isAvailable = intent.getBooleanExtra("success", false);
            // Missing ids read as 0, and queryForId then finds no question unless one has id 0.
            Long submissionId = intent.getLongExtra("submissionId", 0);
            Long questionId = intent.getLongExtra("questionId", 0);

            if (isAvailable) {
                // add id to payable question IDs
                KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                // The question is recorded as payable before the details view refreshes, so the
                // refresh can reflect it.
                myApplication.addPayableQuestionId(questionId);

                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    ((SubmissionDetailsFragment)detailsFragment).updateViews();
                }
            }
            else {
                // ask for purchase confirmation
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    Question question = myApplication.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                    if (question != null) {
                        // get product matching the question's tier
                        APICoinDetails product = myApplication.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question.getQuestionTier().name()));
                        if (product != null) {
                            // ask for confirmation
                            ((SubmissionDetailsFragment)detailsFragment).requestQuestionPurchase(submissionId, questionId, null, product.getProductId());
                        }
                    }
                }
            }
        }
    };

    public BroadcastReceiver onQuestionPick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean notEnoughFunds = intent.getBooleanExtra("notEnoughFunds", false);
            Long submissionId = intent.getLongExtra("submissionId", 0);
            Long questionId = intent.getLongExtra("questionId", 0);
            // -1 is the "no answer" sentinel, so it becomes null before reaching
            // requestQuestionPurchase. A real answer index of -1 therefore cannot be passed
            // through this extra.
            Integer index = intent.getIntExtra("answerIndex", -1);
            if (index == -1) {
                index = null;
            }

            // handle results of orders
            if (isSuccess) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    ((SubmissionDetailsFragment)detailsFragment).updateViews();
                }
            }
            else if (notEnoughFunds) {
                if (detailsFragment instanceof SubmissionDetailsFragment) {
                    KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                    Question question = myApplication.getDatabaseHelper().getQuestionDataDao().queryForId(questionId);
                    if (question != null) {
                        // get product matching the question's tier
                        APICoinDetails product = myApplication.getCoinProduct(APICoinDetails.CoinType.QUESTION, APICoinDetails.CoinTier.valueOf(question .getQuestionTier().name()));
                        if (product != null) {
                            // ask for confirmation
                            ((SubmissionDetailsFragment)detailsFragment).requestQuestionPurchase(submissionId, questionId, index, product.getProductId());
                        }
                    }
                }
            }
            else { // just error
                Toast.makeText(Submissions.this, Submissions.this.getString(2131821539), Toast.LENGTH_LONG).show();
            }
        }
    };

    public BroadcastReceiver onNewReadingRequested = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);

            // handle results of orders
            if (isSuccess) {
                submissionsFragment.updateViews();

                Long mainSubmissionId = intent.getLongExtra("mainSubmissionId", 0);
                Long submissionId = intent.getLongExtra("submissionId", 0);
                String requestedTeller = intent.getStringExtra("requestedTeller");
                String readingMode = intent.getStringExtra("readingMode");

                // Only the literal "CHAT" opens the chat. A null or other readingMode goes to
                // submission details.
                if ("CHAT".equals(readingMode)) {
                    switchToChatReading(submissionId, requestedTeller);
                }
                else {
                    // view details
                    if (mainSubmissionId > 0) {
                        switchToSubmissionDetails(mainSubmissionId, false, null);
                    }
                }
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820773), Toast.LENGTH_LONG).show();

                // After a failed order the offer's options are shown again so another choice can
                // be made.
                if (detailsFragment instanceof AutoReadingOfferFragment) {
                    ((AutoReadingOfferFragment)detailsFragment).displayOptions();
                }
            }
        }
    };

    public BroadcastReceiver onSubmissionEmailUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSuccess = intent.getBooleanExtra("success", false);
            boolean invalidEmail = intent.getBooleanExtra("invalidEmail", false);
            String email = intent.getStringExtra("emailAddress");

            if (isSuccess) {
                // Whether the emailAddress extra is null selects between two messages, on success
                // and on failure alike.
                if (email == null) {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131820845), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(Submissions.this, Submissions.this.getString(2131820844), Toast.LENGTH_LONG).show();
                }
            }
            else if (invalidEmail) {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820841), Toast.LENGTH_LONG).show();
            }
            else if (email == null) {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820843), Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(Submissions.this, Submissions.this.getString(2131820842), Toast.LENGTH_LONG).show();
            }
        }
    };

}
