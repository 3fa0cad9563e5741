/*
 * Shows one finished reading from a stored submission and lets the user listen to it, rate it,
 * comment on it and see the teller's reply. onCreateView loads the submission by id, picks the
 * request that belongs to the teller named in the arguments, and wires the views. The request,
 * teller, entertainment type and reading mode it stores are then read by every display method and
 * click handler. Each display method hides the other panels, so at most one of rating, comment,
 * reply or progress is visible, and the rating and comment handlers move on to the next panel. One
 * lazily created MediaPlayer is shared by the play button and the pause, resume and destroy
 * callbacks.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.models.Symbol;
import com.pelsalia.kaavefali.models.User;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.j256.ormlite.dao.Dao;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import static com.pelsalia.kaavefali.utils.LogUtils.LOGE;

public class CustomReadingReadyFragment extends Fragment {

    private static final String TAG = LogUtils.makeLogTag("CustomReadingReadyFm");

    /**
     * Read from the arguments in onCreateView and handed back unchanged by getSubmissionId.
     */
    private Long submissionId;
    private Submission submission;
    /**
     * The submission's request whose requested teller code matches this fragment's teller; all
     * display methods read the reading, comment and reply through it.
     */
    public ReadingRequest readingRequest;


    public TextView customReadingTitle;
    public ImageView tellerImage;
    public ImageButton recordingAction;
    public DonutProgress recordingProgress;
    public RelativeLayout recordingPanel;
    public TextView customReadingText;
    public ImageView symbolImage;
    public RelativeLayout ratingLayout;
    public RelativeLayout commentLayout;
    public RelativeLayout replyLayout;
    public RelativeLayout progressLayout;
    public TextView ratingText;
    public ImageButton ratePositiveButton;
    public ImageButton rateNegativeButton;
    public ImageButton sendCommentButton;
    public TextView commentDescription;
    public EditText commentText;
    public TextView userReplyText;
    public TextView tellerReplyText;

    public ImageButton shareButton;

    private AppTeller teller;
    private CustomReadingReadyFragmentDelegate delegate;
    private EntertainmentType entertainmentType;
    /**
     * Copied from the request once; it selects the rating and comment texts and feeds canComment.
     */
    private KaaveFaliApplication.ReadingMode readingMode;
    /**
     * Created on the first play tap and reused for later taps; released and set back to null after
     * a playback error or in onDestroy, so null means nothing is prepared.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Captured in onPause so that onResume restarts audio only if it was playing when the fragment
     * was paused.
     */
    private boolean wasPlaying = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplication();
        final Context ctx = KaaveFaliApplication.getAppContextWrapper();

        // The arguments must carry both EXTRA_SUBMISSION_ID and EXTRA_TELLER.
        submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
        teller = AppTeller.determineType(getArguments().getString("EXTRA_TELLER"));

        submission = application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);

        // Takes the first request whose teller code matches ignoring case; the break keeps the
        // first match if several requests share a teller.
        for (ReadingRequest r : submission.getRequests()) {
            if (r.getRequestedTeller().equalsIgnoreCase(teller.getCode())) {
                readingRequest = r;
                break;
            }
        }

        // Both values are read once here and reused for the animation choice, the panel texts and
        // canComment.
        readingMode = readingRequest.getReadingMode();
        entertainmentType = submission.getEntertainmentType();

        View view = inflater.inflate(R.layout.custom_reading_ready, container, false);

        customReadingTitle = (TextView) view.findViewById(R.id.custom_reading_title);

        tellerImage = (ImageView) view.findViewById(R.id.teller_image);
        // Clears the foreground image so that the animated background is what the user sees.
        tellerImage.setImageDrawable(null);
        // Starts with the WAITING animation; the cast assumes the resource inflates to an
        // AnimationDrawable, which must be started explicitly to run.
        tellerImage.setBackground(ContextCompat.getDrawable(ctx, teller.getAnimationId(AppTellerLocalConfig.TellerState.WAITING, entertainmentType)));
        ((AnimationDrawable) tellerImage.getBackground()).start();

        recordingAction = (ImageButton) view.findViewById(R.id.recording_action);

        recordingProgress = (DonutProgress) view.findViewById(R.id.recording_progress);
        recordingPanel = (RelativeLayout) view.findViewById(R.id.recording_panel);
        // The recording panel exists only for VOCAL readings; every other mode hides it.
        if (readingRequest.getReadingMode() != KaaveFaliApplication.ReadingMode.VOCAL) {
            recordingPanel.setVisibility(View.GONE);
        } else {
            recordingPanel.setVisibility(View.VISIBLE);



            // The icon reflects whether the recording is already on disk: play if it is, download
            // if not.
            if (readingRequest.hasRecordingFile()) {
                recordingAction.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
            } else {
                recordingAction.setImageResource(R.drawable.ic_file_download_black_36dp);
            }

            recordingAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // File presence is checked on every tap, so after a successful download the
                    // next tap plays instead of downloading again.
                    if (!readingRequest.hasRecordingFile()) {
                        // The progress donut takes the button's place during the download; both
                        // success and failure swap them back.
                        recordingProgress.setVisibility(View.VISIBLE);
                        recordingAction.setVisibility(View.GONE);
                        readingRequest.downloadRecording(new ReadingRequest.RecordingDownloadResponseHandler() {
                            @Override
                            public void onSuccess() {
                                recordingAction.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
                                recordingProgress.setVisibility(View.GONE);
                                recordingAction.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onFailure() {
                                // On failure the download icon stays, so another tap retries the
                                // download.
                                recordingAction.setImageResource(R.drawable.ic_file_download_black_36dp);
                                recordingProgress.setVisibility(View.GONE);
                                recordingAction.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onProgress(float value) {
                                LOGE(TAG, String.valueOf(value));
                                // Scales the reported fraction to a percentage and truncates it,
                                // e.g. 0.375 gives 37.
                                recordingProgress.setProgress((int) (100 * value));
                            }
                        });
                    } else {
                        try {
                            // The player is built and prepared only once; prepare() is synchronous
                            // and blocks until the file is ready.
                            if (mediaPlayer == null) {
                                mediaPlayer = new MediaPlayer();
                                mediaPlayer.setDataSource(readingRequest.getRecordingFile().getPath());
                                mediaPlayer.prepare();
                                // When playback ends, the icon and the READING animation are
                                // restored, and the player is kept for the next tap.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        recordingAction.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
                                        tellerImage.setBackground(ContextCompat.getDrawable(ctx, teller.getAnimationId(AppTellerLocalConfig.TellerState.READING, entertainmentType)));
                                        ((AnimationDrawable) tellerImage.getBackground()).start();
                                    }
                                });
                            }
                            // Toggles playback: a playing player is paused with the teller in
                            // READING, otherwise it starts with the teller in TELLING.
                            if (mediaPlayer.isPlaying()) {
                                recordingAction.setImageResource(R.drawable.ic_play_circle_outline_black_36dp);
                                mediaPlayer.pause();
                                tellerImage.setBackground(ContextCompat.getDrawable(ctx, teller.getAnimationId(AppTellerLocalConfig.TellerState.READING, entertainmentType)));
                                ((AnimationDrawable) tellerImage.getBackground()).start();
                            } else {
                                recordingAction.setImageResource(R.drawable.ic_pause_circle_outline_black_36dp);
                                mediaPlayer.start();
                                tellerImage.setBackground(ContextCompat.getDrawable(ctx, teller.getAnimationId(AppTellerLocalConfig.TellerState.TELLING, entertainmentType)));
                                ((AnimationDrawable) tellerImage.getBackground()).start();
                            }
                        } catch (Exception e) {
                            // Any failure in setup or playback releases the player and sets it to
                            // null, so the next tap builds a fresh one.
                            LOGE(TAG, e.getMessage());
                            KaaveCrash.getInstance().log(e);

                            if (mediaPlayer != null) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }

                            // The toast is shown only while the fragment is attached, since
                            // getActivity() is needed to build it.
                            if (isAdded()) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.recording_cannot_played), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }
                }
            });
        }


        // Chooses the male or female title string and fills its name placeholder with the
        // submission's name.
        if (submission.getGender() == User.Gender.MALE)
            customReadingTitle.setText(Phrase.from(getActivity(), R.string.custom_reading_ready_title_male).put("name", submission.getName()).format());
        else
            customReadingTitle.setText(Phrase.from(getActivity(), R.string.custom_reading_ready_title_female).put("name", submission.getName()).format());

        customReadingText = (TextView) view.findViewById(R.id.custom_reading_text);
        customReadingText.setText(readingRequest.getReading().getTelling());

        symbolImage = (ImageView) view.findViewById(R.id.symbol_image);

        // Stays hidden unless the loop below finds a symbol that is available.
        symbolImage.setVisibility(View.GONE);
        if (!readingRequest.getReading().getSymbolsMap().isEmpty()) {
            // Each key of the symbols map is looked up as a Symbol id, and the first available
            // symbol is shown before the loop stops. A failed lookup is logged, and the loop moves
            // on to the next key.
            for (Map.Entry symbolCodeCount : readingRequest.getReading().getSymbolsMap().entrySet()) {
                try {
                    Symbol symbol = (Symbol) ((Dao) application.getDatabaseHelper().getSymbolDao()).queryForId(symbolCodeCount.getKey());
                    if (symbol.isAvailable()) {
                        // Asks for an image sized to half of the root view's current width.
                        symbolImage.setImageBitmap(symbol.getImage(application, view.getWidth() / 2));
                        symbolImage.setVisibility(View.VISIBLE);
                        break;
                    }
                } catch (Exception e) {
                    LOGE(TAG, e.getMessage());
                    KaaveCrash.getInstance().log(e);
                }
            }
        }

        shareButton = (ImageButton) view.findViewById(R.id.share_action);
        // A tap does not share anything here; it passes the request to the host through the
        // delegate.
        registerForContextMenu(shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delegate.shareReadingRequest(readingRequest);
            }
        });


        ratingLayout = (RelativeLayout) view.findViewById(R.id.rating_layout);
        commentLayout = (RelativeLayout) view.findViewById(R.id.comment_layout);
        replyLayout = (RelativeLayout) view.findViewById(R.id.reply_layout);
        progressLayout = (RelativeLayout) view.findViewById(R.id.progress_layout);

        ratingText = (TextView) view.findViewById(R.id.rating_text);
        ratePositiveButton = (ImageButton) view.findViewById(R.id.rate_positive_button);
        rateNegativeButton = (ImageButton) view.findViewById(R.id.rate_negative_button);
        sendCommentButton = (ImageButton) view.findViewById(R.id.send_comment_button);
        commentDescription = (TextView) view.findViewById(R.id.comment_description);
        commentText = (EditText) view.findViewById(R.id.comment_text);
        userReplyText = (TextView) view.findViewById(R.id.user_reply_text);
        tellerReplyText = (TextView) view.findViewById(R.id.teller_reply_text);


        // The comment prompt depends on the teller, the entertainment type and the reading mode.
        commentDescription.setText(teller.getCustomReadingCommentText(entertainmentType, readingMode));

        // Enter hides the keyboard and drops focus instead of inserting a line break; returning
        // true consumes the key.
        commentText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
                    }
                    // Turning focusable off clears the focus; setting focusable-in-touch-mode back
                    // on lets a later touch focus the field again.
                    commentText.setFocusable(false);
                    commentText.setFocusableInTouchMode(true);
                    return true;
                }
                return false;
            }
        });



        // All panels start hidden; the checks below pick at most one to show.
        ratingLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        // A reading that is not yet rated shows the rating panel. A rated one with a comment shows
        // the reply panel. A rated one without a comment shows the comment panel only within 24
        // hours (86,400,000 ms) of its read date. For example, a reading read 25 hours ago shows
        // no panel.
        if (readingRequest.getReading().getRating().equals(Reading.Rating.NOTRATED)) {
            displayRatingLayout();
        } else if (readingRequest.getComment() != null) {
            displayReplyLayout(false);
        } else {
            if (readingRequest.getReading().getDateRead() != null) {
                final Date now = new Date();
                if ((now.getTime() - readingRequest.getReading().getDateRead().getTime()) < 24 * 60 * 60 * 1000) {
                    displayCommentLayout();
                }
            }
        }

        // Mark read
        application.getAPIClientServiceHelper().markReadingAsRead(readingRequest.getReading(), getActivity());

        return view;
    }

    /**
     * Runs before onCreateView, so the delegate is set before the share button can be tapped; a
     * host that does not implement the interface gets a ClassCastException that names it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            delegate = (CustomReadingReadyFragmentDelegate) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CustomReadingReadyFragmentDelegate");
        }
    }

    /**
     * Stops and releases the player so its native resources are freed when the fragment goes away.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * The playing state is recorded before pausing, because after pause() isPlaying() reports
     * false.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mediaPlayer != null) {
            wasPlaying = mediaPlayer.isPlaying();
            mediaPlayer.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mediaPlayer != null && wasPlaying) {
            mediaPlayer.start();
        }
    }

    /**
     * Returns the id taken from the arguments in onCreateView.
     */
    public Long getSubmissionId() {
        return this.submissionId;
    }

    /**
     * Returns the teller's code, not the AppTeller object.
     */
    public String getTeller() {
        return this.teller.getCode();
    }

    /**
     * Shows only the rating panel. Both buttons send the rating and then move on to the comment
     * panel. Only a positive rating also logs the rater, social and teller events and runs the
     * rater threshold check.
     */
    public void displayRatingLayout() {
        ratingLayout.setVisibility(View.VISIBLE);
        commentLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        ratingText.setText(teller.getCustomReadingRateText(entertainmentType, readingMode));

        ratePositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tapjoy.trackEvent("CustomReading", "Premium_Reading_Rate", "POSITIVE", "");
                AppRater.logEvent(getActivity());
                AppSocial.logEvent(getActivity());
                // The fully qualified name is needed because the simple name AppTeller refers to
                // the imported tellers class in this file.
                com.pelsalia.kaavefali.AppTeller.logEvent(getActivity());
                ((KaaveFaliApplication) getActivity().getApplication()).getAPIClientServiceHelper().rateReading(readingRequest.getReading(), Reading.Rating.POSITIVE, getActivity());
                displayCommentLayout();
                // Runs after the events above are logged, so the threshold check counts this
                // rating.
                AppRater.checkThreshold(getActivity());
            }
        });

        rateNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tapjoy.trackEvent("CustomReading", "Premium_Reading_Rate", "NEGATIVE", "");
                ((KaaveFaliApplication) getActivity().getApplication()).getAPIClientServiceHelper().rateReading(readingRequest.getReading(), Reading.Rating.NEGATIVE, getActivity());
                // If canComment is false, this hides every panel instead of showing the comment
                // form.
                displayCommentLayout();
            }
        });
    }

    /**
     * Shows the comment form only when canComment allows it. The send listener is set again each
     * time the form is shown.
     */
    public void displayCommentLayout() {

        ratingLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        if (!canComment()) {
            commentLayout.setVisibility(View.GONE);
        } else {
            commentLayout.setVisibility(View.VISIBLE);

            sendCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplication();
                    final Context ctx = KaaveFaliApplication.getAppContextWrapper();

                    // Trimmed first, so a comment made only of whitespace gets the error dialog
                    // and nothing is sent.
                    final String comment = commentText.getText().toString().trim();
                    if (comment.isEmpty()) {
                        new SweetAlertDialog(getActivity())
                                .setTitleText(Phrase.from(ctx, R.string.error).format().toString())
                                .setContentText(Phrase.from(ctx, R.string.empty_wish_error_message).format().toString())
                                .setConfirmText(Phrase.from(ctx, R.string.ok).format().toString())
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                }
                            })
                            .show();
                        return;
                    }

                    Tapjoy.trackEvent("CustomReading", "Premium_Reading_Comment", 1L);
                    // After sending, the progress panel replaces the form and stays until another
                    // display method is called.
                    application.getAPIClientServiceHelper().addCommentToRequest(readingRequest, comment, getActivity());
                    displayProgressLayout();
                }
            });
        }
    }

    /**
     * With refresh true, the request is reloaded first so that a newly stored comment or reply is
     * shown. If the reload fails, the error is logged and the fields already in memory are used.
     */
    public void displayReplyLayout(boolean refresh) {
        if (refresh) {
            try {
                readingRequest.refresh();
            } catch (SQLException e) {
                LOGE(TAG, e.getMessage());
                KaaveCrash.getInstance().log(e);
            }
        }

        ratingLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);

        // When commenting is not allowed, all four panels stay hidden.
        if (!canComment()) {
            // Nothing to do
        } else {
            replyLayout.setVisibility(View.VISIBLE);
            if (readingRequest.getComment() != null) {
                // Newlines become <br> and carriage returns are dropped before HTML parsing. For
                // example, "a\r\nb" becomes "a\r<br>b" and then "a<br>b". The submitter's name is
                // shown in bold.
                userReplyText.setText(Html.fromHtml("<b>" + readingRequest.getSubmission().getName() + ":</b> " + readingRequest.getComment().replace("\n", "<br>").replace("\r", "")));
                if (readingRequest.getReply() != null) {
                    AppTeller replyTeller = null;
                    if (readingRequest.getReading().getTellerName() != null) {
                        replyTeller = AppTeller.determineType(readingRequest.getReading().getTellerName());
                    }
                    // For a dummy teller account, the name comes from the AppTeller matched by the
                    // reading's teller name, or is empty if there is none. Otherwise it is the
                    // teller user's own name.
                    String name = readingRequest.getReading().getTeller().isDummyUser() ? (replyTeller == null ? "" : replyTeller.getTellerName()) : readingRequest.getReading().getTeller().getName();
                    tellerReplyText.setText(Html.fromHtml("<b>" + name + ":</b> " + readingRequest.getReply().replace("\n", "<br>").replace("\r", "")));

                } else {
                    // With no reply yet, any earlier reply text is cleared.
                    tellerReplyText.setText("");
                }
            }
        }
    }

    /**
     * Shows only the spinner panel while a comment is being sent.
     */
    public void displayProgressLayout() {

        ratingLayout.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
        replyLayout.setVisibility(View.GONE);

        progressLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Implemented by the host context, as enforced in onAttach; it receives the request when the
     * share button is tapped.
     */
    public interface CustomReadingReadyFragmentDelegate {
        void shareReadingRequest(ReadingRequest readingRequest);
    }

    /**
     * A non-null per-request interactive flag takes priority. Otherwise the teller's setting for
     * this entertainment type and reading mode decides.
     */
    private boolean canComment() {
        if (readingRequest.isInteractive() != null) {
            return readingRequest.isInteractive();
        } else {
            return teller.isCustomWishesEnabled(entertainmentType, readingMode);
        }
    }

}
