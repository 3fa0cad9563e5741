/*
 * A list row that shows the state of one fortune-telling submission. Construction inflates a fixed
 * layout and caches its child views, and setSubmission then fills them from a Submission. That
 * call first hides every optional view, then takes one of four paths: chat mode, a pending valid
 * reading (email, boost or subscribe controls), a failed or refunded reading, or a finished
 * reading with share and card buttons, a symbol image and an optional question block. Every tap is
 * passed to the AutoReadingRowDelegate. Each path ends by anchoring blankImage BELOW the lowest
 * visible control and reapplying its layout params.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliAPIClient;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.api.APICoinDetails;
import com.pelsalia.kaavefali.models.Question;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.Symbol;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;

/**
 * setSubmission may be called again on the same row, so it hides each optional view and clears the
 * boost flag before showing what the new submission needs.
 */
public class AutoReadingRow extends RelativeLayout {
    private static final String TAG = LogUtils.makeLogTag("AutoReadingRow");
    private ImageView symbolImage;
    private ImageView chatImage;
    /**
     * Set to true once delegate.displayBoostVideo reports the video was shown for the current
     * binding, which blocks further boost taps. setSubmission resets it to false.
     */
    private boolean clickedBoostReading;
    private LinearLayout boostContainer;
    private TextView boostDescription;

    /**
     * Callbacks fired by the row's click listeners. The row does no navigation, purchase or
     * network work for these actions itself.
     */
    public interface AutoReadingRowDelegate {
        void displaySharingOptions(Submission submission);

        void switchToSubscriptions(boolean forceExit);

        void switchToReadingCard(Submission submission);

        void switchToChatReading(Submission submission);

        void displayEmailOptions(Submission submission);

        boolean displayBoostVideo(Submission submission);

        /**
         * answerToPick is 0 from the yes button and 1 from the no button. paymentType is the
         * question's type, or IAP when a VIDEO question has no rewarded ad available.
         */
        void pickAnswer(Long submissionId, Long questionId, Integer answerToPick, Question.QuestionPaymentType paymentType);

        void checkAnswer(Long submissionId, Long questionId, Question.QuestionPaymentType paymentType);
    }

    private ImageView backgroundImage;

    private ImageView tellerImage;

    private TextView autoReading;

    private TextView autoReadingTitle;

    private ImageButton shareButton;

    private ImageButton cardButton;

    private ImageButton subscribeButton;

    /**
     * The last submission passed to setSubmission. It is stored before the teller check, so it
     * stays set even when that call returns early.
     */
    private Submission submission;

    private ImageButton emailButton;

    /**
     * Spacer whose BELOW rule is moved by setSubmission to sit under whichever control ends the
     * visible content.
     */
    private ImageView blankImage;

    private LinearLayout autoReadingContainer;

    private RelativeLayout questionPayContainer;

    private TextView questionPayMessage;

    private TextView questionPayTitle;

    private ImageView questionPayTeller;

    private ImageButton questionLetHerAskButton;

    private ImageButton questionYesButton;

    private ImageButton questionNoButton;

    private TextView questionPayPrice;

    private LinearLayout questionAnswerContainer;

    private TextView questionAnswerTitle;

    private TextView questionAnswerMessage;

    /**
     * Both constructors inflate the same layout, so rows built in code and from XML hold the same
     * child views.
     */
    public AutoReadingRow(Context context) {
        super(context);
        inflateLayout(context);
    }

    public AutoReadingRow(Context context, AttributeSet attr) {
        super(context, attr);
        inflateLayout(context);
    }

    /**
     * Inflates the row layout into this view and caches each child. If the system returns no
     * inflater, every view field stays null, and setSubmission expects them to be set.
     */
    private void inflateLayout(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null != inflater) {
            // With attachToRoot true, inflate returns this row, so the lookups below search the
            // children that were just added.
            View v = inflater.inflate(R.layout.inner_layout_auto_reading_row, this, true);
            backgroundImage = (ImageView) v.findViewById(R.id.backgroundImage);
            tellerImage = (ImageView) v.findViewById(R.id.tellerImage);
            symbolImage = (ImageView) v.findViewById(R.id.symbolImage);
            chatImage = (ImageView) v.findViewById(R.id.chatImage);
            autoReading = (TextView) v.findViewById(R.id.autoReading);
            autoReadingTitle = (TextView) v.findViewById(R.id.autoReadingTitle);
            shareButton = (ImageButton) v.findViewById(R.id.shareButton);
            cardButton = (ImageButton) v.findViewById(R.id.cardButton);
            subscribeButton = (ImageButton) v.findViewById(R.id.subscribeButton);
            emailButton = (ImageButton) v.findViewById(R.id.emailButton);
            blankImage = (ImageView) v.findViewById(R.id.blankImage);
            autoReadingContainer = (LinearLayout) v.findViewById(R.id.autoReadingContainer);
            questionPayContainer = (RelativeLayout) v.findViewById(R.id.questionPayContainer);
            questionPayTitle = (TextView) v.findViewById(R.id.questionPayTitle);
            questionPayTeller = (ImageView) v.findViewById(R.id.questionPayTeller);
            questionPayMessage = (TextView) v.findViewById(R.id.questionPayMessage);
            questionLetHerAskButton = (ImageButton) v.findViewById(R.id.questionLetHerAskButton);
            questionYesButton = (ImageButton) v.findViewById(R.id.questionYesButton);
            questionNoButton = (ImageButton) v.findViewById(R.id.questionNoButton);
            questionPayPrice = (TextView) v.findViewById(R.id.questionPayPrice);
            questionAnswerContainer = (LinearLayout) v.findViewById(R.id.questionAnswerContainer);
            questionAnswerTitle = (TextView) v.findViewById(R.id.questionAnswerTitle);
            questionAnswerMessage = (TextView) v.findViewById(R.id.questionAnswerMessage);
            boostContainer = (LinearLayout) v.findViewById(R.id.boostContainer);
            boostDescription = (TextView) v.findViewById(R.id.boostDescription);
        }
    }

    /**
     * Binds a submission to the row. It resolves the teller, resets the views, then picks a
     * display path from validity, reading mode and whether the reading has text. Only the
     * finished-reading path shows symbols and questions and marks the reading as read through the
     * API helper. The application context wrapper, not the row's own context, supplies strings,
     * drawables and the window service.
     */
    public void setSubmission(final Submission submission, final KaaveFaliApplication app, final AutoReadingRowDelegate delegate) {
        this.submission = submission;
        final Context context = KaaveFaliApplication.getAppContextWrapper();
        final AppTeller appTeller = AppTeller.determineType(submission.getRequestedTeller());
        final EntertainmentType entertainmentType = submission.getEntertainmentType();
        final KaaveFaliApplication.ReadingMode readingMode = submission.getReadingMode();

        // A non-empty persona takes priority over the requested teller. For example, requested "X"
        // with persona "" resolves from "X", while persona "Y" resolves from "Y".
        final AppTeller appTellerNullable;
        if (null != submission.getTellerPersona() && !submission.getTellerPersona().isEmpty()) {
            appTellerNullable = AppTeller.determineType(submission.getTellerPersona());
        } else {
            appTellerNullable = appTeller;
        }
        // When neither name resolves, the failure is logged and the method returns before the
        // reset below. Every view then keeps what the previous binding left.
        if (null == appTellerNullable) {
            KaaveCrash.getInstance().log(new Exception("Unsupported teller: " + submission.getRequestedTeller() + "/" + submission.getTellerPersona()));
            return;
        }

        // Default text, which most branches below overwrite.
        autoReading.setText(entertainmentType.getSubmissionReadingNowText(appTellerNullable));
        autoReadingTitle.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        subscribeButton.setVisibility(View.GONE);
        cardButton.setVisibility(View.GONE);
        emailButton.setVisibility(View.GONE);
        chatImage.setVisibility(View.GONE);
        boostContainer.setVisibility(View.GONE);
        clickedBoostReading = false;
        symbolImage.setVisibility(View.GONE);
        questionPayContainer.setVisibility(View.GONE);
        questionAnswerContainer.setVisibility(View.GONE);

        // This local Reading shadows the autoReading TextView field, so the TextView is reached as
        // this.autoReading from here on.
        final Reading autoReading = submission.getAutoReading();
        final LayoutParams backgroundParams = (LayoutParams) backgroundImage.getLayoutParams();
        final LayoutParams blankParams = (LayoutParams) blankImage.getLayoutParams();
        // Default anchor for the spacer. Each later addRule(BELOW, ...) replaces this anchor,
        // because RelativeLayout keeps one anchor per verb.
        blankParams.addRule(BELOW, this.autoReading.getId());

        // The reading is treated as not ready when the submission is invalid, has no reading, or
        // has empty telling text. Such cases never reach the finished-reading path below.
        if (!submission.isValid() || null == autoReading || autoReading.getTelling().length() <= 0) {
            // Chat mode is checked before validity, so an invalid chat submission shows the chat
            // failure text rather than the refund or failure text of the non-chat branch.
            if (readingMode == KaaveFaliApplication.ReadingMode.CHAT) {
                chatImage.setVisibility(View.VISIBLE);
                if (!submission.isValid()) {
                    Phrase autoReadingText = Phrase.from(context, R.string.response_chat_invalid);
                    autoReadingText.put("teller", appTellerNullable.getTellerName());
                    this.autoReading.setText(autoReadingText.format());

                    // Each animation is set the same way: clear the foreground image, set the
                    // animation as the background, then start it. The cast expects each resource
                    // from getAnimationId to be an AnimationDrawable.
                    final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.FAILED, submission.getEntertainmentType());
                    tellerImage.setImageDrawable(null);
                    tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
                    ((AnimationDrawable) tellerImage.getBackground()).start();
                } else {
                    final ReadingChat readingChat = submission.getReadingChat();
                    final StringBuilder autoReadingText = new StringBuilder();
                    // An ended chat shows the done text with the TELLING animation. A missing or
                    // ongoing chat shows the in-progress text with the READING animation.
                    if (null != readingChat && readingChat.isEnded()) {
                        autoReadingText.append(entertainmentType.getSubmissionReadingDoneChatText(appTellerNullable));

                        final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.TELLING, submission.getEntertainmentType());
                        tellerImage.setImageDrawable(null);
                        tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
                        ((AnimationDrawable) tellerImage.getBackground()).start();
                    } else {
                        autoReadingText.append(entertainmentType.getSubmissionReadingNowChatText(appTellerNullable));

                        final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.READING, submission.getEntertainmentType());
                        tellerImage.setImageDrawable(null);
                        tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
                        ((AnimationDrawable) tellerImage.getBackground()).start();
                    }

                    // The touch prompt is appended after either text, because the whole container
                    // below opens the chat.
                    autoReadingText.append(Phrase.from(context, R.string.touch_here).format().toString());
                    this.autoReading.setText(autoReadingText);
                }

                // Only chat mode makes the whole text container tappable.
                autoReadingContainer.setOnClickListener(v -> delegate.switchToChatReading(submission));
                blankParams.addRule(BELOW, autoReadingContainer.getId());
            } else if (submission.isValid()) {
                final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.READING, submission.getEntertainmentType());
                tellerImage.setImageDrawable(null);
                tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
                ((AnimationDrawable) tellerImage.getBackground()).start();

                // For this teller the image width becomes 90% of its height, and the left margin
                // moves by half the change to keep the centre in place. For example, height 200
                // and width 150 give width 180 and a margin 15 smaller. A second bind then
                // computes a change of 0, so it leaves the margin alone.
                if (appTellerNullable == AppTeller.GULUMSER) {
                    final LayoutParams tellerImageParams = (LayoutParams) tellerImage.getLayoutParams();
                    final int oldWidth = tellerImageParams.width;
                    final int newWidth = (int) (tellerImageParams.height * .9);
                    final int newMargin = (tellerImageParams.leftMargin - ((newWidth - oldWidth) / 2));
                    tellerImageParams.width = newWidth;
                    tellerImageParams.leftMargin = newMargin;
                }

                // Every subscription type except SILVER may request the reading by email.
                final boolean isEmailable = !app.getUserProfile().getSubscriptionType().equals(KaaveFaliAPIClient.SubscriptionType.SILVER);
                // Boosting by video needs the language check to pass and the FALCIBACI teller.
                final boolean boostable = app.isVideoForQuickReadingLanguageOK() && appTellerNullable == AppTeller.FALCIBACI;
                final boolean expedited = submission.isExpedited();

                // Priority: email when emailable or expedited, then boost, otherwise a busy text
                // with a subscribe button. The email button is shown in all three cases.
                if (isEmailable || expedited) {
                    this.autoReading.setText(entertainmentType.getSubmissionReadingNowText(appTellerNullable));
                    emailButton.setVisibility(View.VISIBLE);
                    emailButton.setOnClickListener(v -> {
                        delegate.displayEmailOptions(submission);
                    });
                    blankParams.addRule(BELOW, this.emailButton.getId());
                } else if (boostable) {
                    // The text is cleared because the boost container carries the whole message.
                    this.autoReading.setText("");

                    Phrase boostReading = Phrase.from(context, R.string.boost_reading);
                    boostReading.put("teller", appTellerNullable.getTellerName());
                    String title = boostReading.format().toString();
                    Phrase boostReadingDescription = Phrase.from(context, R.string.boost_reading_description);
                    boostReadingDescription.put("teller", appTellerNullable.getTellerName());
                    String description = boostReadingDescription.format().toString();

                    boostContainer.setVisibility(View.VISIBLE);
                    // Title and description are joined with a blank line between them.
                    boostDescription.setText(title + "\n\n" + description);
                    boostContainer.setOnClickListener(v -> {
                        // Taps are ignored once the delegate reports that the video was shown. A
                        // false result lets the user tap again. The flag belongs to the row
                        // object, and setSubmission clears it on each rebind.
                        if (!clickedBoostReading)
                            clickedBoostReading = delegate.displayBoostVideo(submission);
                    });
                    emailButton.setVisibility(View.VISIBLE);
                    emailButton.setOnClickListener(v -> {
                        delegate.displayEmailOptions(submission);
                    });
                    blankParams.addRule(BELOW, this.emailButton.getId());
                } else {
                    this.autoReading.setText(entertainmentType.getSubmissionReadingBusyText(appTellerNullable));
                    subscribeButton.setVisibility(View.VISIBLE);
                    subscribeButton.setOnClickListener(v -> delegate.switchToSubscriptions(true));
                    emailButton.setVisibility(View.VISIBLE);
                    emailButton.setOnClickListener(v -> {
                        delegate.displayEmailOptions(submission);
                    });
                    final LayoutParams emailButtonParams = (LayoutParams) emailButton.getLayoutParams();
                    // The email button's bottom edge is aligned with the subscribe button's, and
                    // the spacer goes under the subscribe button.
                    emailButtonParams.addRule(ALIGN_BOTTOM, subscribeButton.getId());
                    blankParams.addRule(BELOW, this.subscribeButton.getId());
                }
            } else {
                // Invalid non-chat submission. A non-empty reply is shown in preference to the
                // generic text, and the refund flag chooses between the refund and non-refund
                // wording.
                if (submission.isRefund()) {
                    if (null != submission.getReply() && submission.getReply().length() > 0) {
                        this.autoReading.setText(entertainmentType.getSubmissionReadingReplyRefundText(submission.getReply()));
                    } else {
                        this.autoReading.setText(entertainmentType.getSubmissionReadingFailedRefundText());
                    }
                } else {
                    if (null != submission.getReply() && submission.getReply().length() > 0) {
                        this.autoReading.setText(entertainmentType.getSubmissionReadingReplyText(submission.getReply()));
                    } else {
                        this.autoReading.setText(entertainmentType.getSubmissionReadingFailedText());
                    }
                }

                final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.FAILED, submission.getEntertainmentType());
                tellerImage.setImageDrawable(null);
                tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
                ((AnimationDrawable) tellerImage.getBackground()).start();

                if (appTellerNullable == AppTeller.GULUMSER) {
                    final LayoutParams tellerImageParams = (LayoutParams) tellerImage.getLayoutParams();
                    final int oldWidth = tellerImageParams.width;
                    final int newWidth = (int) (tellerImageParams.height * .9);
                    final int newMargin = (tellerImageParams.leftMargin - ((newWidth - oldWidth) / 2));
                    tellerImageParams.width = newWidth;
                    tellerImageParams.leftMargin = newMargin;
                }
                blankParams.addRule(BELOW, autoReadingContainer.getId());
            }

            // The rule changes above edit the params object in place, and setting it here applies
            // them. The early return keeps the finished-reading steps from running.
            blankImage.setLayoutParams(blankParams);
            return;
        }

        // The finished reading: its telling text, the teller title and the share button are shown.
        this.autoReading.setText(autoReading.getTelling());
        autoReadingTitle.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.VISIBLE);
        // This resource flag controls both the card button's visibility and, further down, which
        // view the spacer is anchored under.
        if (KaaveFaliApplication.getAppContextWrapper().getResources().getBoolean(R.bool.allowReadingCards)) {
            cardButton.setVisibility(View.VISIBLE);
        }

        // The list background image is set only for finished readings.
        final int backgroundImageResource = R.drawable.reading_list_back;
        backgroundImage.setImageResource(backgroundImageResource);
        Phrase tellerName = Phrase.from(context, R.string.teller_title_format_string);
        tellerName.put("teller", appTellerNullable.getTellerName());
        this.autoReadingTitle.setText(tellerName.format());
        final int drawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.TELLING, submission.getEntertainmentType());
        tellerImage.setImageDrawable(null);
        tellerImage.setBackground(ContextCompat.getDrawable(context, drawable));
        ((AnimationDrawable) tellerImage.getBackground()).start();
        if (appTellerNullable == AppTeller.GULUMSER) {
            final LayoutParams tellerImageParams = (LayoutParams) tellerImage.getLayoutParams();
            final int oldWidth = tellerImageParams.width;
            final int newWidth = (int) (tellerImageParams.height * .9);
            final int newMargin = (tellerImageParams.leftMargin - ((newWidth - oldWidth) / 2));
            tellerImageParams.width = newWidth;
            tellerImageParams.leftMargin = newMargin;
        }

        shareButton.setOnClickListener(v -> {
            delegate.displaySharingOptions(submission);
        });

        // The card listener is attached even when the flag keeps the button hidden.
        cardButton.setOnClickListener(v -> {
            delegate.switchToReadingCard(submission);
        });
        symbolImage.setVisibility(View.GONE);
        // The first symbol that the database returns and that is available is shown, drawn at half
        // the background's layout width (600 gives 300). Any exception for an entry, including a
        // failed or empty lookup, is logged and the loop moves on to the next symbol.
        final Map<String, Integer> symbolMap = autoReading.getSymbolsMap();
        if (!symbolMap.isEmpty()) {
            for (Map.Entry<String, Integer> symbolEntry : symbolMap.entrySet()) {
                try {
                    Symbol symbol = app.getDatabaseHelper().getSymbolDao().queryForId(symbolEntry.getKey());
                    if (symbol.isAvailable()) {
                        symbolImage.setImageBitmap(symbol.getImage(context, backgroundParams.width / 2));
                        symbolImage.setVisibility(View.VISIBLE);
                        break;
                    }
                } catch (Exception e) {
                    KaaveCrash.getInstance().log(e);
                }
            }
        }

        // An unanswered question is offered only for submissions newer than seven days. The
        // submission date is compared as epoch milliseconds. For older submissions with an
        // unanswered question, both question containers stay hidden from the reset above.
        final Calendar cutoff = Calendar.getInstance();
        // DAY_OF_YEAR arithmetic rolls across year boundaries, so the cutoff is seven calendar
        // days before now.
        cutoff.add(Calendar.DAY_OF_YEAR, -7);
        // Only the first question of the submission is displayed.
        final Iterator<Question> questionIterator = submission.getQuestions().iterator();
        if (questionIterator.hasNext()) {
            final Question question = questionIterator.next();
            // An answered question shows its text and answer whatever the submission's age.
            if (question.hasAnswer()) {
                questionPayContainer.setVisibility(View.GONE);
                questionAnswerContainer.setVisibility(View.VISIBLE);

                questionAnswerTitle.setText(question.getQuestion());
                questionAnswerMessage.setText(question.getAnswerText());
            } else if (submission.getSubmissionDate() > cutoff.getTimeInMillis()) {
                questionPayContainer.setVisibility(View.VISIBLE);
                questionAnswerContainer.setVisibility(View.GONE);

                final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                final Display display = wm.getDefaultDisplay();
                final Point size = new Point();
                display.getSize(size);
                final int width = size.x;
                // The teller animation in the question block needs a display at least 500 pixels
                // wide. A 480-pixel-wide display hides it.
                if (width < 500) {
                    questionPayTeller.setVisibility(View.GONE);
                } else {
                    questionPayTeller.setVisibility(View.VISIBLE);
                    final int questionDrawable = appTellerNullable.getAnimationId(AppTellerLocalConfig.TellerState.QUESTION, submission.getEntertainmentType());
                    questionPayTeller.setImageDrawable(null);
                    questionPayTeller.setBackground(ContextCompat.getDrawable(context, questionDrawable));
                    ((AnimationDrawable) questionPayTeller.getBackground()).start();
                }

                // All three question buttons are hidden first, then only the pair for the chosen
                // mode is shown.
                questionLetHerAskButton.setVisibility(View.GONE);
                questionYesButton.setVisibility(View.GONE);
                questionNoButton.setVisibility(View.GONE);
                questionPayTitle.setText(R.string.question_pay_title);

                Question.QuestionPaymentType paymentType = question.getPaymentType();

                // A VIDEO question that is not yet payable falls back to IAP when the ad mediator
                // has no rewarded ad for question placement. The substituted type drives both the
                // callbacks and the price label.
                if (paymentType == Question.QuestionPaymentType.VIDEO && !app.isQuestionPayable(question.getId()) && AdMediator.getInstance().getAvailableAd(AdMediator.AdPlacement.QUESTION_REWARDED) == null) {
                    paymentType = Question.QuestionPaymentType.IAP;
                }

                // A pre-asked or already payable question shows its own text with yes and no
                // buttons, which call pickAnswer. Otherwise a teller message and a single button
                // call checkAnswer.
                if (question.isPreAsk() || app.isQuestionPayable(question.getId())) {
                    questionPayMessage.setText(question.getQuestion());
                    questionYesButton.setVisibility(View.VISIBLE);
                    questionNoButton.setVisibility(View.VISIBLE);

                    // Copied into a final local so the lambdas can capture the type after the
                    // possible IAP substitution.
                    final Question.QuestionPaymentType finalPaymentType = paymentType;
                    questionYesButton.setOnClickListener(v -> {
                        delegate.pickAnswer(submission.getId(), question.getId(), 0, finalPaymentType);
                    });
                    questionNoButton.setOnClickListener(v -> {
                        delegate.pickAnswer(submission.getId(), question.getId(), 1, finalPaymentType);
                    });
                } else {
                    questionPayMessage.setText(appTellerNullable.getQuestionPayMessageText(entertainmentType, readingMode));
                    questionLetHerAskButton.setVisibility(View.VISIBLE);

                    final Question.QuestionPaymentType finalPaymentType = paymentType;
                    questionLetHerAskButton.setOnClickListener(v -> {
                        delegate.checkAnswer(submission.getId(), question.getId(), finalPaymentType);
                    });
                }

                // The price label stays hidden unless the question is not yet payable and its case
                // below finds a label.
                questionPayPrice.setVisibility(View.GONE);

                switch (paymentType) {
                    case VIDEO:
                        if (!app.isQuestionPayable(question.getId())) {
                            questionPayPrice.setText(context.getString(R.string.watch_video_button));
                            questionPayPrice.setVisibility(View.VISIBLE);
                        }
                        break;
                    case FREE:
                        if (!app.isQuestionPayable(question.getId())) {
                            questionPayPrice.setText(context.getString(R.string.free_question));
                            questionPayPrice.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (!app.isQuestionPayable(question.getId())) {
                            // Uses the first coin product whose type is QUESTION and whose tier
                            // matches the question's tier. With no match the price stays hidden.
                            for (final APICoinDetails coinDetails : app.getCoinProducts()) {
                                if (APICoinDetails.CoinType.QUESTION.name().equals(coinDetails.getType()) && question.getQuestionTier().name().equals(coinDetails.getTier())) {
                                    questionPayPrice.setText(coinDetails.getFormattedPrice());
                                    questionPayPrice.setVisibility(View.VISIBLE);
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Runs on every bind of a finished reading, not only the first.
        app.getAPIClientServiceHelper().markReadingAsRead(autoReading, app);

        // The spacer goes under the card button when cards are allowed, otherwise under the text
        // container.
        if (KaaveFaliApplication.getAppContextWrapper().getResources().getBoolean(R.bool.allowReadingCards)) {
            blankParams.addRule(BELOW, cardButton.getId());
        } else {
            blankParams.addRule(BELOW, autoReadingContainer.getId());
        }

        blankImage.setLayoutParams(blankParams);
    }

    /**
     * Returns the submission from the most recent setSubmission call, or null before the first
     * one.
     */
    public Submission getSubmission() {
        return submission;
    }
}
