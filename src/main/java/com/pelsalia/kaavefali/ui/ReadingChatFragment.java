/*
 * Shows and drives the live chat for one reading of a stored submission, polling the remote API on
 * a timer while the fragment is resumed. onCreateView loads the submission from the local
 * database, picks the request whose requested teller matches the teller argument, configures the
 * chat list and calls displayChat. displayChat either shows a waiting screen with escalating texts
 * and an abort dialog, or shows the chat and appends new items through loadMessages, which
 * advances lastMessageTime; that value, in seconds, goes with every API call. Outgoing messages
 * are shown at once and kept in messagesBeingSent until updateLocalMessage swaps in the stored
 * item or marks them failed.
 */
package com.pelsalia.kaavefali.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.chat.ChatMessage;
import com.pelsalia.kaavefali.chat.ChatMessageControlHolder;
import com.pelsalia.kaavefali.chat.ChatMessageSystemHolder;
import com.pelsalia.kaavefali.chat.ChatMessageTellerHolder;
import com.pelsalia.kaavefali.chat.ChatMessageUserHolder;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingChat;
import com.pelsalia.kaavefali.models.ReadingChatItem;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTeller;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfig;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the input listener, message click listener, date header formatter and ChatMessage
 * delegate, so the input bar, the adapter and every ChatMessage call back into this one instance.
 */
public class ReadingChatFragment extends Fragment implements MessageInput.InputListener,
            MessagesListAdapter.OnMessageClickListener<ChatMessage>,
            DateFormatter.Formatter,ChatMessage.ChatMessageDelegate {

    private static final String TAG = LogUtils.makeLogTag("ReadingChatFragment");
    /**
     * Milliseconds between pings, and also the window in which typing counts as user activity in
     * isUserActive.
     */
    public static final Integer DEFAULT_REFRESH_RATE = 3000;
    /**
     * Host activity, set in onAttach; the interface has no methods, so it serves only as a type
     * check on the host.
     */
    private ReadingChatFragmentDelegate delegate;

    private TextView chatTellerStatus;
    private LinearLayout chatProgressLayout;
    private LinearLayout chatLayout;
    private TextView progressLabel;
    private TextView progressSubLabel;

//ChatFragment ui components
    private MessageInput messageInput;
    private MessagesList messagesList;
    private MessagesListAdapter<ChatMessage> messagesAdapter;


    private AppTeller teller;
    private Submission submission;
    private ReadingRequest readingRequest;

    /**
     * Changed only through updateRefreshRate; the ping loop reads it each time it reschedules
     * itself.
     */
    private Integer refreshRate = DEFAULT_REFRESH_RATE;
    private Long submissionId;
    /**
     * Epoch milliseconds of the last non-empty text change; 0 means the user has not typed since
     * the fragment was created.
     */
    private Long lastUserActivity = 0l;
    /**
     * Creation time in milliseconds of the newest chat item shown; calls send it divided by 1000,
     * so 12,345 ms is sent as 12.
     */
    private Long lastMessageTime = 0l;
    /**
     * Stays 0 until displayChat first finds no chat, then marks when the last abort dialog was
     * due, spacing dialogs at least 30 seconds apart.
     */
    private Long lastAbortAlertTime = 0l;
    /**
     * Keeps a second abort dialog from opening; only the negative button of the abort dialog
     * clears it again.
     */
    private boolean abortAlertVisible = false;
    private EntertainmentType entertainmentType;
    /**
     * At most one tooltip is kept; null means none is showing, which lets updateMessageInputBar
     * decide whether to build or hide one.
     */
    private Tooltip.TooltipView toolTipview;

    /**
     * Local messages awaiting a server id; entries leave on success or when the user deletes a
     * failed one, while failed ones stay for resending.
     */
    private List<ChatMessage> messagesBeingSent = new LinkedList<>();
    /**
     * Resolved lazily in displayChat from the request or the submission; it stays null until a
     * chat exists.
     */
    private ReadingChat chat;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplication();

        // The arguments must carry both keys; the teller code is turned into an AppTeller before
        // the request search below.
        submissionId = getArguments().getLong("EXTRA_SUBMISSION_ID");
        teller = AppTeller.determineType(getArguments().getString("EXTRA_TELLER"));

        // Read synchronously from the local database; the entertainment type taken from it feeds
        // the abort, tooltip and blocked texts.
        submission = (Submission) application.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
        entertainmentType = submission.getEntertainmentType();
        // Takes the first request whose teller code matches, ignoring case; if none matches,
        // readingRequest stays null and every later call uses the submission's auto request id
        // instead.
        for(ReadingRequest request : submission.getRequests()) {
            if(request.getRequestedTeller().equalsIgnoreCase(teller.getCode())) {
                readingRequest = request;
                break;
            }
        }

        // Inflated with attachToRoot false because the fragment returns the view and the framework
        // attaches it.
        View view = inflater.inflate(2131492971, container, false);
        chatProgressLayout = view.findViewById(R.id.chat_progress_layout);
        chatLayout = view.findViewById(R.id.chat_layout);
        messagesList = view.findViewById(R.id.messagesList);
        messageInput = view.findViewById(R.id.input);
        chatTellerStatus = view.findViewById(R.id.chat_teller_status);
        progressLabel = view.findViewById(R.id.progressLabel);
        progressSubLabel = view.findViewById(R.id.progressSubLabel);

        // Registers separate holders for incoming, outgoing, date header and the two custom
        // content types; contentChecker decides which custom type a message belongs to.
        MessageHolders holdersConfig = new MessageHolders();
        holdersConfig.setDateHeaderConfig(MessageHolders.DefaultDateHeaderViewHolder.class, 2131493009);
        holdersConfig.setIncomingTextConfig(ChatMessageTellerHolder.class, 2131492917);
        holdersConfig.setOutcomingTextConfig(ChatMessageUserHolder.class, 2131492918);
        // -128: system messages, -127: control messages
        holdersConfig.registerContentType((byte) -128,
                ChatMessageSystemHolder.class,
                2131492916,
                2131492916,
                contentChecker);
        holdersConfig.registerContentType((byte) -127,
                ChatMessageControlHolder.class,
                2131492915,
                2131492915,
                contentChecker);

        // Messages whose user id equals "USER" are drawn as outgoing, all others as incoming.
        messagesAdapter = new MessagesListAdapter<>("USER", holdersConfig, imageLoader);
        messagesAdapter.setOnMessageClickListener(ReadingChatFragment.this);
        // select date format
        messagesAdapter.setDateHeadersFormatter(ReadingChatFragment.this);
        messagesList.setAdapter(messagesAdapter);
        // Scrolling back through history (dy below 0) closes the keyboard so more of the list is
        // visible.
        messagesList.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if(dy<0) {
                    hideSoftKeyboard();
                }
            }
        });
        messageInput.setInputListener(ReadingChatFragment.this);
        messageInput.getInputEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only non-empty text marks activity, so clearing the field does not keep the user
                // counted as active.
                if(charSequence.length()>0) {
                    lastUserActivity = System.currentTimeMillis();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // All three start hidden; displayChat then shows either the progress layout or the chat
        // layout.
        chatLayout.setVisibility(View.GONE);
        chatProgressLayout.setVisibility(View.GONE);
        chatTellerStatus.setVisibility(View.GONE);
        displayChat();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host does not implement the delegate interface.
        if(context instanceof ReadingChatFragmentDelegate) {
            delegate = (ReadingChatFragmentDelegate)context;
        } else {
            throw new ClassCastException(context.toString() +" must implement ReadingChatFragmentDelegate");
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Posts with no delay so the first ping runs right after resume; onPause removes the same
        // runnable, so only one loop is pending.
        pingHandler.postDelayed(pingRunnable, 0);
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * fragment, and the ping loop runs there.
     */
    private Handler pingHandler = new Handler();
    Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run pings the request chat, refreshes the chat model and reschedules itself
            // after refreshRate milliseconds.
            KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();
            boolean userActivity = isUserActive();
            if (readingRequest != null) {
                // Sends false for a teller request and true for the submission's auto request,
                // together with the current activity flag and the last message time in seconds.
                app.getAPIClientServiceHelperRemote().pingRequestChat(readingRequest.getId(), false, userActivity, lastMessageTime/1000);
            } else if(submission.getAutoRequestId()!=null) {
                app.getAPIClientServiceHelperRemote().pingRequestChat(submission.getAutoRequestId(), true, userActivity, lastMessageTime/1000);
            }

            // Defaults to rescheduling, so if refresh throws, including while chat is still null,
            // polling goes on; the loop stops only once the chat reports it has ended.
            boolean needsRestart = true;
            try {
                chat.refresh();
                needsRestart = !chat.isEnded();
            } catch (Exception ignored) {}

            if(needsRestart) {
                pingHandler.postDelayed(this, refreshRate);
            }
        }
    };



    @Override
    public void onPause() {
        super.onPause();
        // Stops the ping loop and drops the tooltip so neither outlives the visible fragment;
        // onResume starts the loop again.
        pingHandler.removeCallbacks(pingRunnable);
        if(toolTipview != null) {
            toolTipview.hide();
            toolTipview = null;
        }
    }

    public interface ReadingChatFragmentDelegate {
    }


    @Override
    public boolean onSubmit(CharSequence input) {
        // Whitespace-only input is ignored; the boolean goes back to MessageInput, which clears
        // the field when it is true.
        if (input != null && input.toString().trim().length() != 0) {
            return sendChatMessage(input.toString());
        }
        return false;
    }

    @Override
    public String format(Date date) {
        Context context = KaaveFaliApplication.getAppContextWrapper();
        // Date headers read as the today or yesterday label and fall back to day, month and year
        // for older dates.
        if (DateFormatter.isToday(date)) {
            return context.getString(2131820770);
        } else if (DateFormatter.isYesterday(date)) {
            return context.getString(2131820772);
        } else {
            return DateFormatter.format(date, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
        }
    }

    @Override
    public void onMessageClick(final ChatMessage message) {
        // Only locally created messages that failed to send react to a tap, offering resend or
        // delete.
        if(message.isLocal() && message.isFailed() && getActivity() != null) {
            new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                    .setTitle(getActivity().getString(2131820907))
                    .setMessage(getActivity().getString(2131820841))
                    .setPositiveButton(getActivity().getString(2131820819), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            KaaveFaliApplication app = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
                            if (readingRequest != null) {
                                // Resends under the same local id, so the later updateLocalMessage
                                // call replaces the same row.
                                app.getAPIClientServiceHelperRemote().sendReadingChatMessage(readingRequest.getId(), false, message.getId(), message.getText(), lastMessageTime/1000);
                            } else if(submission != null) {
                                app.getAPIClientServiceHelperRemote().sendReadingChatMessage(submission.getAutoRequestId(), true, message.getId(), message.getText(), lastMessageTime/1000);
                            }

                        }
                    })
                    .setNegativeButton(getActivity().getString(2131820802), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Deleting removes the row and the pending entry, so the message
                            // cannot later be marked again.
                            messagesAdapter.deleteById(message.getId());
                            deleteMessageBeingSent(message.getId());


                        }
                    })
                    .show();
        }
    }

    /**
     * Soft keyboard den de klavye silmek için
     */
    private void hideSoftKeyboard() {
        // getCurrentFocus can return null when no view has focus; that exception, like any other
        // here, is swallowed.
        if(getActivity() != null) {
            try {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context
                        .INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            } catch (Exception ignored) {

            }
        }
    }

    public Long getSubmissionId() {
        return submissionId;
    }


    public String getTeller() {
        return teller.getCode();
    }

    /**
     * With refreshRate 3000, typing 2000 ms ago gives true and typing 3500 ms ago gives false.
     */
    public boolean isUserActive() {
        return System.currentTimeMillis() - lastUserActivity < refreshRate;
    }

    /**
     * Shows a waiting screen while there is no chat yet, otherwise refreshes the chat, updates the
     * input bar and status line and appends new messages.
     */
    public void displayChat() {
        boolean isCustomRequest = readingRequest==null;
        // Looked up only while null, so once a chat is found it is kept for the life of the
        // fragment.
        if(chat==null) {
            if (readingRequest != null) {
                chat = readingRequest.getReadingChat();
            } else if (submission != null) {
                chat = submission.getReadingChat();
            }
        }

        if(chat == null) {
            // The first call without a chat starts the clock, so the first abort dialog cannot
            // appear until at least 30 seconds after that call.
            if(lastAbortAlertTime == 0) {
                lastAbortAlertTime = System.currentTimeMillis();
            }
            int delaySinceLastAlert = (int)((System.currentTimeMillis() - lastAbortAlertTime)/1000);
            int waitTimeInSeconds = 0;
            // Waiting time counts from the request's creation or, without a request, from the
            // submission date.
            if(this.readingRequest != null) {
                 waitTimeInSeconds = (int) ((System.currentTimeMillis() - readingRequest.getDateCreated().getTime())/1000);
            } else if(this.submission != null) {
                 waitTimeInSeconds = (int) ((System.currentTimeMillis() - submission.getSubmissionDate())/1000);
            }

            // Example: 75 s waited and the last dialog 40 s ago opens a dialog; 75 s and 10 s ago
            // shows the fourth waiting text; 45 s shows the third and 25 s the second; while a
            // dialog is open the screen is left unchanged.
            if(waitTimeInSeconds > 60 && delaySinceLastAlert > 30) {
                if(abortAlertVisible==false) {
                    abortAlertVisible = true;
                    lastAbortAlertTime = System.currentTimeMillis();
                    final KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();

                    // With no teller request the dialog only informs; its button does nothing and
                    // abortAlertVisible stays true, so this instance shows it once.
                    if(isCustomRequest) {
                        AppTeller teller = AppTeller.determineType(getTeller());
                        Phrase phrase = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820837);
                        phrase.put("teller", teller.getTellerName());
                        String message = phrase.format().toString();
                        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                                .setMessage(message)
                                .setPositiveButton(getActivity().getString(2131820810), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();

                    } else {

                        // In this branch readingRequest is set, and the dialog lets the user
                        // cancel the reading or keep waiting.
                        final String message = entertainmentType.getReadingChatAbortText(teller);
                        final String positiveLabel = getActivity().getString(2131820834);
                        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                                .setMessage(message)
                                .setPositiveButton(positiveLabel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling stops polling first so no further ping or
                                        // refresh runs, then shows a progress text and asks the
                                        // API to cancel the request.
                                        pingHandler.removeCallbacks(pingRunnable);
                                        displayProgress(getString(2131820683), null);
                                        KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();
                                        if (readingRequest != null) {
                                            app.getAPIClientServiceHelperRemote().cancelReadingChat(readingRequest.getId());
                                        }
                                    }
                                })
                                .setNegativeButton(getActivity().getString(2131820832), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Keeping on waiting allows the dialog again and restarts
                                        // the 30-second spacing from now.
                                        abortAlertVisible = false;
                                        lastAbortAlertTime = System.currentTimeMillis();
                                        displayProgress(getString(2131820684), getString(2131820685));

                                    }
                                })
                                .show();
                    }
                }
            } else if(waitTimeInSeconds > 60) {
                //display4
                displayProgress(getString(2131820684), getString(2131820687));
            } else if(waitTimeInSeconds > 40) {
                //display3
                displayProgress(getString(2131820684), getString(2131820686));
            } else if(waitTimeInSeconds > 20) {
                //display2
                displayProgress(getString(2131820684), getString(2131820685));

            } else {
                //display1
                displayProgress(getString(2131820684), null);

            }

        } else {
            // Switches from the waiting screen to the chat the first time a chat is found.
            if(chatLayout.getVisibility() == View.GONE) {
                chatLayout.setVisibility(View.VISIBLE);
                chatProgressLayout.setVisibility(View.GONE);
            }


            // Errors from refresh or the status update are swallowed so that loadMessages still
            // runs with the current items.
            try {
                chat.refresh();
                updateMessageInputBar();
                // The teller-status line shows only while the chat is open and the teller is
                // active.
                if(!chat.isEnded() && chat.isTellerActive()) {
                    chatTellerStatus.setVisibility(View.VISIBLE);
                    Phrase phrase = Phrase.from(KaaveFaliApplication.getAppContextWrapper(), 2131820697);
                    phrase.put("teller",teller.getTellerName());
                    chatTellerStatus.setText(phrase.format());
                } else {
                    chatTellerStatus.setVisibility(View.GONE);
                }

            } catch (Exception e) {
            }
            loadMessages();
        }
    }

    /**
     * Shows the input bar only for an open chat tied to a teller request, and shows or hides the
     * starting tooltip.
     */
    public void updateMessageInputBar() {
        boolean isCustomRequest = readingRequest==null;
        if(this.chat == null || this.chat.isEnded()|| isCustomRequest) {
            this.messageInput.setVisibility(View.GONE);
        } else {
            messageInput.setVisibility(View.VISIBLE);
        }

        if(toolTipview == null) {
            // A tooltip is built only for an empty chat in which neither the teller nor the user
            // is active.
            if (chat != null && !chat.isTellerActive() && !isUserActive() && this.chat.getItems().isEmpty()) {
                CharSequence toolTipText = null;

                if(isCustomRequest) {
                    toolTipText = entertainmentType.getChatStartTooltipAutoText(teller);
                } else {
                    toolTipText = entertainmentType.getChatStartTooltipCustomText();
                }


                if(toolTipText!=null) {
                    // The tooltip has no touch close policy and a duration of 3,600,000 ms, one
                    // hour, so code hides it, not the user.
                    Tooltip.Builder builder = new Tooltip.Builder(101);
                    builder.closePolicy(Tooltip.ClosePolicy.TOUCH_NONE,3600000);
                    builder.activateDelay(800);
                    builder.showDelay(300);
                    builder.text(toolTipText.toString());
                    // Limits the width to half the screen, for example 540 px on a 1080 px wide
                    // display.
                    builder.maxWidth(getResources().getDisplayMetrics().widthPixels/2);
                    builder.withArrow(true);
                    builder.withOverlay(false);
                    builder.withStyleId(2131886531);
                    builder.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT);
                    // Without a teller request it points down from the center under the action
                    // bar; otherwise it points up from the input bar.
                    if(isCustomRequest) {
                        builder.anchor(new Point((getResources().getDisplayMetrics().widthPixels/2), ReadingChatFragment.getActionBarSize(getActivity())), Tooltip.Gravity.BOTTOM);
                    } else {
                        builder.anchor(messageInput, Tooltip.Gravity.TOP);
                    }

                    toolTipview = Tooltip.make(getActivity(), builder.build());
                    toolTipview.show();
                }
            }
        } else {
            // Hides the tooltip once the user types, the teller becomes active or any item
            // arrives.
            if(this.isUserActive() || this.chat.isTellerActive() || !this.chat.getItems().isEmpty()) {
                if(toolTipview != null) {
                    toolTipview.hide();
                    toolTipview = null;
                }
            }
        }

    }

    /**
     * Reads the theme's actionBarSize in pixels, returning 0 when the attribute is missing; the
     * finally block recycles the TypedArray even when reading throws.
     */
    public static int getActionBarSize(Context context) {
        int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
        TypedArray a = context.getTheme().obtainStyledAttributes(abSzAttr);
        try {
            return a.getDimensionPixelSize(0, 0);
        }finally {
            a.recycle();
        }
    }


    /**
     * Takes effect at the next reschedule of the ping loop and at once for isUserActive.
     */
    public void updateRefreshRate(int milliseconds) {
        refreshRate = milliseconds;
    }

    /**
     * A null messageId marks the send as failed; a non-null one names the stored item that
     * replaces the local row.
     */
    public void updateLocalMessage(String localMessageId, String messageId) {
        if(localMessageId!=null) {
            if (messageId != null) {
                KaaveFaliApplication application = (KaaveFaliApplication) getActivity().getApplication();
                ReadingChatItem item = (ReadingChatItem) application.getDatabaseHelper().getReadingChatItemDataDao().queryForId(messageId);
                if (item != null) {
                    // Moves lastMessageTime forward so the next loadMessages, which keeps only
                    // newer items, does not add this item a second time.
                    if (lastMessageTime < item.getTime()) {
                        //updating last message time
                        lastMessageTime = item.getTime();
                    }
                    // Passes an empty teller name, since a stored user message has no teller
                    // label.
                    ChatMessage message = new ChatMessage(item, "", this);
                    // Replaces the row keyed by the local id with the stored item, then drops the
                    // pending entry.
                    messagesAdapter.update(localMessageId, message);
                    deleteMessageBeingSent(localMessageId);
                }
            } else {
                // On failure the message stays pending with its failed flag set, which enables the
                // resend dialog in onMessageClick.
                for (ChatMessage message : messagesBeingSent) {
                    if (message.getId().equals(localMessageId)) {
                        message.updateFailed(true);
                        // The failed row is redrawn at once, for every teller.
                        messagesAdapter.update(localMessageId, message);
                    }
                }
            }
        }
    }

    /**
     * refresh control messages of the given control type
     * @param type control type
     */
    public void updateControlMessage(String type) {
        // Rebuilds every control item of the given type after a refresh; a null type or null chat
        // throws, and the exception is logged rather than thrown.
        try {
            chat.refresh();
            for(ReadingChatItem item : chat.getItems()) {
                if("CTRL_MSG".equals(item.getItemType())) {
                    if(type.equals(item.getControlType())) {
                        ChatMessage message = new ChatMessage(item, "", this);
                        messagesAdapter.update(item.getId(), message);
                    }
                }
            }
        }catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }

    }

    /**
     * Rebuilds the one item with this id from a refreshed chat; a null id or chat is caught and
     * logged.
     */
    public void updateMessage(String id) {
        try {
            chat.refresh();
            for(ReadingChatItem item : chat.getItems()) {
                if(id.equals(item.getId())) {
                    ChatMessage message = new ChatMessage(item, "", this);
                    messagesAdapter.update(item.getId(), message);
                }
            }
        }catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    /**
     * reset latest control message(progress, zodiac etc.)
     */
    public void resetLatestControlMessage() {

        try {
            ReadingChatItem last = null;
            // Keeps the last control item in the chat's item order, whatever its control type.
            for(ReadingChatItem item : chat.getItems()) {
                if("CTRL_MSG".equals(item.getItemType())) {
                    last = item;
                }
            }
            if(last != null) {
                ChatMessage message = new ChatMessage(last, "", this);
                // Updates the row whose id matches the rebuilt message, redrawing it from current
                // item data.
                messagesAdapter.update(message);
            }
        }catch (Exception e) {
            e.getMessage();
            KaaveCrash.getInstance().log(e);
        }
    }

    public boolean sendChatMessage(String messageText) {
        KaaveFaliApplication app = (KaaveFaliApplication) getActivity().getApplication();
        // A blocked chat shows a dialog and refuses the message; if the refresh throws, the check
        // is skipped and sending goes ahead.
        if(chat != null) {
            try {
                chat.refresh();
                final String message = entertainmentType.getChatBlockedMessageText(teller);
                if(chat.isBlocked()) {
                    new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog))
                            .setTitle(getActivity().getString(2131820907))
                            .setMessage(message)
                            .setPositiveButton(getActivity().getString(2131820810), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return false;


                }
            } catch (Exception ignored) {
            }

        }
        if(readingRequest != null) {
            // The trimmed message is shown first and registered as pending before the API call, so
            // a reply for its local id can always find it.
            ChatMessage message = new ChatMessage(messageText.trim(),this );
            messagesBeingSent.add(message);
            messagesAdapter.addToStart(message, true);
            app.getAPIClientServiceHelperRemote().sendReadingChatMessage(readingRequest.getId(), false, message.getId(), message.getText(), lastMessageTime/1000);
            return true;
        } else if(submission != null) {
            ChatMessage message = new ChatMessage(messageText.trim(),this );
            messagesBeingSent.add(message);
            messagesAdapter.addToStart(message, true);
            // Without a teller request the same message goes to the submission's auto request,
            // flagged true.
            app.getAPIClientServiceHelperRemote().sendReadingChatMessage(submission.getAutoRequestId(), true, message.getId(), message.getText(), lastMessageTime/1000);




            return true;
        }
        return false;
    }

    /**
     * A null label hides both labels whatever subLabel is; a null subLabel hides only the second
     * line.
     */
    public void displayProgress(String label, String subLabel) {
        chatLayout.setVisibility(View.GONE);
        chatProgressLayout.setVisibility(View.VISIBLE);

        if(label == null) {
            progressLabel.setVisibility(View.GONE);
            progressSubLabel.setVisibility(View.GONE);
        } else {
            progressLabel.setVisibility(View.VISIBLE);
            progressLabel.setText(label);
            if(subLabel == null) {
                progressSubLabel.setVisibility(View.GONE);
            } else {
                progressSubLabel.setVisibility(View.VISIBLE);
                progressSubLabel.setText(subLabel);
            }
        }

    }

    /**
     * Removes only the first entry with this id, relying on local ids being unique.
     */
    private void deleteMessageBeingSent(String localMessageId) {
        for (Iterator<ChatMessage> it = messagesBeingSent.iterator(); it.hasNext(); ) {
            ChatMessage message = it.next();
            if (message.getId().equals(localMessageId)) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Every avatar shows the teller's image for the reading state, whatever url the message gives.
     */
    private ImageLoader imageLoader = new ImageLoader() {
        @Override
        public void loadImage(ImageView imageView, String url) {
            imageView.setImageResource(teller.getImageId(entertainmentType, AppTellerLocalConfig.TellerState.READING));

        }
    };

    /**
     * Maps the two custom content types to the item type strings; any other message falls back to
     * the default incoming or outgoing holders.
     */
    private MessageHolders.ContentChecker contentChecker = new MessageHolders.ContentChecker() {

        @Override
        public boolean hasContentFor(IMessage message, byte type) {

            if(type == -128) {
                ChatMessage msg = (ChatMessage) message;
                return (msg.getType().equals("SYS_MSG"));
            }
            if(type == -127) {
                ChatMessage msg = (ChatMessage) message;
                return (msg.getType().equals("CTRL_MSG"));
            }

            return false;
        }
    };

    /**
     * Appends only items newer than lastMessageTime, so repeated calls from displayChat add each
     * item once.
     */
    protected void loadMessages() {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        List<ChatMessage> messages = new LinkedList<>();
        for(ReadingChatItem item : chat.getItems()) {
            if(item.getTime() > lastMessageTime) {
                // Once the chat has ended, local items are skipped, as are control items other
                // than RATING and WISH_FORECAST.
                if (!chat.isEnded() || !item.isLocal()) {
                    if (!chat.isEnded() || !"CTRL_MSG".equals(item.getItemType())
                            || "RATING".equals(item.getControlType())
                            || "WISH_FORECAST".equals(item.getControlType())) {
                        ChatMessage message = new ChatMessage(item, teller.getTellerName(), this);
                        messages.add(message);
                    }
                }
            }
            // After the chat ends, the same control items are also removed from the adapter if
            // they were shown earlier.
            if(chat.isEnded() && chat.isEnded() && "CTRL_MSG".equals(item.getItemType())) {

                if(!"RATING".equals(item.getControlType())
                        && !"WISH_FORECAST".equals(item.getControlType())
                ) {
                    messagesAdapter.deleteById(item.getId());
                }
            }

        }
        if(!messages.isEmpty()) {
            // The first batch goes in at once through addToEnd; later batches are pushed one by
            // one as newest, keeping their order.
            if (lastMessageTime==null || lastMessageTime == 0) {
                // Takes the last collected item as the newest, which holds as long as the chat
                // returns items in time order.
                lastMessageTime = messages.get(messages.size() - 1).getCreatedAt().getTime();
                messagesAdapter.addToEnd(messages, true);
            } else {
                lastMessageTime = messages.get(messages.size() - 1).getCreatedAt().getTime();
                for (ChatMessage message : messages) {
                    messagesAdapter.addToStart(message, true);
                }

            }
        }
    }

    @Override
    public void rateChat(Reading.Rating rating) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

        if (readingRequest != null) {
            application.getAPIClientServiceHelperRemote().rateReadingChat(readingRequest.getId(), false, rating.ordinal(), lastMessageTime/1000);
        } else if(submission != null) {
            application.getAPIClientServiceHelperRemote().rateReadingChat(submission.getAutoRequestId(), true, rating.ordinal(), lastMessageTime/1000);
        }
    }

    @Override
    public void selectCategory(String category) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(submission != null) {
            // Category, answer and fingerprint choices go only to the submission's auto request
            // and send null in place of the flag.
            application.getAPIClientServiceHelperRemote().selectChatCategory(submission.getAutoRequestId(), null, category, lastMessageTime/1000);
        }
    }
    @Override
    public void selectAnswer(Integer answer) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(submission != null) {
            application.getAPIClientServiceHelperRemote().selectChatAnswer(submission.getAutoRequestId(), null, answer, lastMessageTime/1000);
        }
    }

    @Override
    public void wishForecast(Long secretCode) {
        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        if(submission != null) {
            application.getAPIClientServiceHelperRemote().sendChatCupFingerprint(submission.getAutoRequestId(), null, secretCode, lastMessageTime/1000);
        }
    }

    @Override
    public Reading.Rating getChatRating() {
        if(chat!=null) {
            return chat.getRating();
        }
        return Reading.Rating.NOTRATED;
    }

    @Override
    public EntertainmentType getEntertainmentType() {
        return submission.getEntertainmentType();
    }
}
