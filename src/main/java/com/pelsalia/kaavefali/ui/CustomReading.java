/*
 * Hosts one teller's custom reading for a stored submission. onCreate reads the submission id and
 * teller code from the launching intent, loads the submission from the local database, and asks
 * getCustomReadingFragment to choose a waiting, invalid, ready, reading or chat fragment, which
 * then fills the whole content view. While the activity is resumed, it receives local broadcasts
 * from the API client service and routes each result to the current fragment, casting the shared
 * fragment field to the type that result expects. A successful request result swaps in a reading
 * or chat fragment through switchToReadingState. The activity also offers a two-entry help dialog
 * and shares a reading by copying its cup image to public storage.
 */
package com.pelsalia.kaavefali.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.AppRater;
import com.pelsalia.kaavefali.AppSocial;
import com.pelsalia.kaavefali.AppTeller;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.api.APIGetTellerDetailsResult;
import com.pelsalia.kaavefali.models.Reading;
import com.pelsalia.kaavefali.models.ReadingRequest;
import com.pelsalia.kaavefali.models.Submission;
import com.pelsalia.kaavefali.tellers.AppTellerLocalConfigMode;
import com.pelsalia.kaavefali.tellers.EntertainmentType;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.tapjoy.Tapjoy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves as the delegate for four fragment types. Of the methods shown here, switchToCreditsStore,
 * switchToSubscriptions and shareReadingRequest are overrides: they open the store, open the
 * subscription screen, or open a share chooser.
 */
public class CustomReading extends KaaveFaliActivity implements CustomReadingReadingFragment.CustomReadingReadingFragmentDelegate, CustomReadingReadyFragment.CustomReadingReadyFragmentDelegate, CustomReadingWaitingFragment.CustomReadingWaitingFragmentDelegate, ReadingChatFragment.ReadingChatFragmentDelegate
{
    private static final String TAG = LogUtils.makeLogTag("CustomReading");

    /**
     * Id of the submission on screen. It comes from the intent extras in onCreate, where a value
     * of zero or less sends the user up, and it is written back under the same key in
     * onSaveInstanceState.
     */
    private Long submissionId;
    /**
     * Teller resolved from the EXTRA_TELLER code. Its code picks which of the submission's
     * requests belongs to this screen, and it decides whether a cancelled chat deletes the
     * submission.
     */
    private com.pelsalia.kaavefali.tellers.AppTeller teller;
    /**
     * Copied from the loaded submission in onCreate. It supplies the texts used by the rating
     * dialog, the chat-cancel dialogs and the share intent, so those paths read it only after
     * onCreate has set it.
     */
    private EntertainmentType entertainmentType;
    /**
     * The fragment currently in android.R.id.content. It is replaced in onCreate and in
     * switchToReadingState, and each broadcast receiver casts it to the fragment type its result
     * belongs to.
     */
    private Fragment fragment;
    /**
     * The two actions offered in the help dialog. HelpOption.takeAction switches on these values.
     */
    public enum HelpItem { LIKED, PROBLEM }
    /**
     * One row of the help dialog: an action, a label and a drawable resource id. It is an inner,
     * non-static class so that takeAction can start activities from the enclosing activity and
     * read its submissionId.
     */
    public class HelpOption
    {
        private HelpItem item;
        private String name;
        private int icon;

        public HelpOption(HelpItem item, String name, int icon)
        {
            this.item = item;
            this.name = name;
            this.icon = icon;
        }

        /**
         * LIKED logs a Tapjoy event and opens the store listing through AppRater. PROBLEM logs a
         * different event and opens Help, passing the current submission id as
         * EXTRA_SUBMISSION_ID.
         */
        public void takeAction()
        {
            switch(this.item)
            {
                case LIKED:
                    Tapjoy.trackEvent("CustomReading", "Custom_Reading_Help_Happy_Tap", 1);
                    AppRater.displayMarket(CustomReading.this);
                    break;
                case PROBLEM:
                    Tapjoy.trackEvent("CustomReading", "Custom_Reading_Help_Problem_Tap", 1);
                    Intent i = new Intent(CustomReading.this, Help.class);
                    i.putExtra("EXTRA_SUBMISSION_ID", submissionId);
                    startActivity(i);
                    break;
            }
        }
    }
    /**
     * Backs both the adapter's rows and the dialog's click handler, which look options up by the
     * same position. onCreate clears and refills it in LIKED, PROBLEM order.
     */
    private final List<HelpOption> availableHelpOptions = new LinkedList<HelpOption>();
    /**
     * Built once in onCreate and reused by every help dialog that displayHelpOptions opens.
     */
    private ListAdapter helpOptionsAdapter;


    /**
     * Handles the mark-read completion. It logs to AppTeller and AppSocial only when the broadcast
     * reports that the reading's state actually changed, so a mark that leaves the state as it was
     * logs nothing.
     */
    private BroadcastReceiver onReadingMarkedRead = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean stateChanged = intent.getBooleanExtra("readingStateChanged", false);

            if (stateChanged)
            {
                AppTeller.logEvent(CustomReading.this);
                AppSocial.logEvent(CustomReading.this);
            }
        }
    };

    /**
     * After a chat ping, a successful result adopts the broadcast's pingRate as the chat's refresh
     * rate. If the extra is absent, the chat fragment's DEFAULT_REFRESH_RATE is used. The chat is
     * redrawn whether or not the ping succeeded.
     */
    private BroadcastReceiver onChatPinged = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            int pingRate = intent.getIntExtra("pingRate", ReadingChatFragment.DEFAULT_REFRESH_RATE);

            ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            if (success)
            {
                readingChatFragment.updateRefreshRate(pingRate);
            }


            readingChatFragment.displayChat();
        }
    };

    /**
     * Finds the sent message by its local id. On success the fragment pairs that id with the
     * server's id; on failure it receives null in place of the server id.
     */
    private BroadcastReceiver onChatMessageSent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            String localId = intent.getStringExtra("localId");
            String remoteId = intent.getStringExtra("remoteId");

            ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            if (success)
            {
                readingChatFragment.updateLocalMessage(localId, remoteId);
            }
            else
            {
                readingChatFragment.updateLocalMessage(localId, null);
            }
        }
    };

    /**
     * On success, the control message is updated using the server id from the broadcast. On
     * failure, the latest control message is reset and a short toast is shown.
     */
    private BroadcastReceiver onChatCategorySelected = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            String remoteId = intent.getStringExtra("remoteId");

            ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            if (success)
            {
                readingChatFragment.updateMessage(remoteId);
            }
            else
            {
                readingChatFragment.resetLatestControlMessage();
                Toast.makeText(CustomReading.this, getString(2131821726), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same success and failure handling as the category receiver, applied to a chat answer
     * selection.
     */
    private BroadcastReceiver onChatAnswerSelected= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            String remoteId = intent.getStringExtra("remoteId");

            ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            if (success)
            {
                readingChatFragment.updateMessage(remoteId);
            }
            else
            {
                readingChatFragment.resetLatestControlMessage();
                Toast.makeText(CustomReading.this, getString(2131821726), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Same success and failure handling as the category receiver, applied to a fingerprint sent in
     * the chat.
     */
    private BroadcastReceiver onChatFingerprintSent = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            String remoteId = intent.getStringExtra("remoteId");

            ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            if (success)
            {
                readingChatFragment.updateMessage(remoteId);
            }
            else
            {
                readingChatFragment.resetLatestControlMessage();
                Toast.makeText(CustomReading.this, getString(2131821726), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Updates the RATING control message before the result is checked, so it changes on failure
     * too. A successful rating equal to NEGATIVE's ordinal opens a feedback dialog; any other
     * successful rating shows nothing more; a failure shows an alert whose only button dismisses
     * it.
     */
    private BroadcastReceiver onChatRated= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            // Defaults to 0 when the extra is absent. Because it is compared with an enum ordinal,
            // a missing extra counts as the Rating whose ordinal is 0.
            int rating = intent.getIntExtra("rating", 0);

            // Declared final so the dialog's positive-button listener can send the feedback
            // through this fragment.
            final ReadingChatFragment readingChatFragment = (ReadingChatFragment)CustomReading.this.fragment;
            
            readingChatFragment.updateControlMessage("RATING");
            if (success)
            {
                if (rating == Reading.Rating.NEGATIVE.ordinal())
                {
                    // Display the feedback dialog
                    final EditText input = new EditText(CustomReading.this);
                    // The input is given a colour resource and a single line.
                    input.setTextColor(ContextCompat.getColor(CustomReading.this, 2131099701));
                    input.setSingleLine();
                    // It is then wrapped in a FrameLayout so that the left and right margins, both
                    // read from one dimension resource, apply inside the dialog's custom view.
                    FrameLayout container = new FrameLayout(CustomReading.this);
                    FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = getResources().getDimensionPixelSize(2131165673);
                    params.rightMargin = getResources().getDimensionPixelSize(2131165673);
                    input.setLayoutParams(params);
                    container.addView(input);
                    
                    // The dialog text depends on both the entertainment type and this screen's
                    // teller.
                    String message = CustomReading.this.entertainmentType.getReadingNegativeRatingText(CustomReading.this.teller);
                    
                    new AlertDialog.Builder(new ContextThemeWrapper(CustomReading.this, R.style.Theme_AppCompat_Light_Dialog))
                    .setMessage(message)
                    .setView(container)
                    .setPositiveButton(getString(2131820815), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Hides the soft keyboard opened for the input before the text is
                            // read.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            Editable feedback = input.getText();
                            // Blank or whitespace-only feedback is dropped; anything else is sent
                            // as an ordinary chat message without trimming. For example, "   "
                            // sends nothing, while " too short " is sent with its spaces.
                            if (feedback != null && feedback.toString().trim().length() > 0)
                            {
                                readingChatFragment.sendChatMessage(feedback.toString());
                            }
                        }
                    })
                    .setNegativeButton(getString(2131820796), new DialogInterface.OnClickListener()
                    {
                       public void onClick(DialogInterface dialog, int id)
                       {
                           // User cancelled the dialog
                       }
                    })
                    .show();
                }
            }
            else
            {
                new AlertDialog.Builder(new ContextThemeWrapper(CustomReading.this, R.style.Theme_AppCompat_Light_Dialog))
                .setTitle(getString(2131820919))
                .setMessage(getString(2131820702))
                .setPositiveButton(getString(2131820810), new DialogInterface.OnClickListener()
                {
                   public void onClick(DialogInterface dialog, int id)
                   {
                       // Only dismisses the dialog
                   }
                })
                .show();
            }
        }
    };

    /**
     * Rereads the submission from the database and navigates up at once if it is gone. On success,
     * it asks the API helper to delete the submission when its requested teller matches this
     * screen's teller, then shows the abort text built from the user's current credits. On
     * failure, it shows the abort-failed text. Both dialogs end with an OK button that navigates
     * up according to the submission's entertainment type.
     */
    private BroadcastReceiver onChatCancelled = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);

            KaaveFaliApplication app = (KaaveFaliApplication)getApplication();
            final Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(CustomReading.this.submissionId);

            if (submission == null)
            {
                NavUtils.navigateUpFromSameTask(CustomReading.this);
                return;
            }

            if (success)
            {
                try
                {
                    // Any exception from the comparison or the delete call, including a null
                    // requested teller, is logged to KaaveCrash, and the success dialog is still
                    // shown.
                    if (submission.getRequestedTeller().equalsIgnoreCase(CustomReading.this.teller.getCode()))
                    {
                        app.getAPIClientServiceHelper().deleteSubmission(submission, app);
                    }
                }
                catch (Exception ex)
                {
                    KaaveCrash.getInstance().log(ex);
                }

                // The credit count is read after the delete request has been issued, and it feeds
                // the abort message.
                int credits = app.getUserProfile().getCredits();
                String message = CustomReading.this.entertainmentType.getChatAbortedMessageText(credits);

                new AlertDialog.Builder(new ContextThemeWrapper(CustomReading.this, R.style.Theme_AppCompat_Light_Dialog))
                .setMessage(message)
                .setPositiveButton(getString(2131820810), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // COFFEE returns to this submission's details screen and COUNSEL to the
                        // submissions list. Any other type only closes the dialog and leaves this
                        // activity open.
                        switch (submission.getEntertainmentType())
                        {
                            case COFFEE:
                                Intent intent = new Intent(CustomReading.this, SubmissionDetails.class);
                                intent.putExtra("EXTRA_SUBMISSION_ID", CustomReading.this.submissionId);
                                NavUtils.navigateUpTo(CustomReading.this, intent);
                            break;
                            case COUNSEL:
                                Intent upIntent = new Intent(CustomReading.this, Submissions.class);
                                NavUtils.navigateUpTo(CustomReading.this, upIntent);
                            break;
                        }
                    }
                })
                .show();
            }
            else
            {
                String message = CustomReading.this.entertainmentType.getChatAbortFailedMessageText();

                new AlertDialog.Builder(new ContextThemeWrapper(CustomReading.this, R.style.Theme_AppCompat_Light_Dialog))
                .setMessage(message)
                .setPositiveButton(getString(2131820810), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Same up-navigation by entertainment type as the success dialog, so both
                        // outcomes leave the screen the same way.
                        switch (submission.getEntertainmentType())
                        {
                            case COFFEE:
                                Intent intent = new Intent(CustomReading.this, SubmissionDetails.class);
                                intent.putExtra("EXTRA_SUBMISSION_ID", CustomReading.this.submissionId);
                                NavUtils.navigateUpTo(CustomReading.this, intent);
                            break;
                            case COUNSEL:
                                Intent upIntent = new Intent(CustomReading.this, Submissions.class);
                                NavUtils.navigateUpTo(CustomReading.this, upIntent);
                            break;
                        }
                    }
                })
                .show();
            }
            
        }
    };

    /**
     * Handles the result of adding a reading request. On success it looks up the stored submission
     * and its request for the broadcast's teller, then shows the loyalty card, a reading or chat
     * fragment, or the submission details. On failure it shows a toast that depends on notFound
     * and returns the waiting fragment to its request controls.
     */
    private BroadcastReceiver onReadingRequestAdded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            boolean notFound = intent.getBooleanExtra("notFound", false);
            boolean offHours = intent.getBooleanExtra("offHours", false);
            boolean slotFilled = intent.getBooleanExtra("slotFilled", false);
            // This local shadows the field: it holds the submission id carried by the broadcast,
            // which is 0 when the extra is absent.
            Long submissionId = intent.getLongExtra("submissionId", 0);
            String requestedTeller = intent.getStringExtra("requestedTeller");
            // The reading mode string from the broadcast decides below whether a filled slot shows
            // the loyalty card.
            KaaveFaliApplication.ReadingMode readingMode = KaaveFaliApplication.ReadingMode.determineType(intent.getStringExtra("readingMode"));

            if (success)
            {
                KaaveFaliApplication app = (KaaveFaliApplication)getApplication();
                Submission submission = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                ReadingRequest readingRequest = null;

                if (submission != null)
                {
                    // Takes the first request whose teller matches the broadcast's
                    // requestedTeller, ignoring case. A null requestedTeller matches none, because
                    // equalsIgnoreCase(null) returns false.
                    for (ReadingRequest r : submission.getRequests())
                    {
                        if (r.getRequestedTeller().equalsIgnoreCase(requestedTeller))
                        {
                            readingRequest = r;
                            break;
                        }
                    }
                }

                // With no matching request, or no stored submission, the user is sent up to that
                // submission's details screen.
                if (readingRequest == null)
                {
                    Intent upIntent = new Intent(CustomReading.this, SubmissionDetails.class);
                    upIntent.putExtra("EXTRA_SUBMISSION_ID", submissionId);
                    NavUtils.navigateUpTo(CustomReading.this, upIntent);
                }
                else
                {
                    // A filled slot on a non-chat request opens the loyalty card screen on top of
                    // this activity and leaves the fragment unchanged. A chat request always
                    // switches: slotFilled true with CHAT goes to the chat fragment.
                    if (slotFilled && readingMode != KaaveFaliApplication.ReadingMode.CHAT)
                    {
                        Tapjoy.trackEvent("CustomReading", "Submissions_Loyalty_Card_After_Request", 1);
                        Intent cardIntent = new Intent(CustomReading.this, CustomReadingCard.class);
                        cardIntent.putExtra("EXTRA_FILL_RECENT", true);
                        cardIntent.putExtra("EXTRA_DISPLAY_CLOSE", true);
                        CustomReading.this.startActivity(cardIntent);
                    }
                    else
                    {
                        // offHours from the broadcast reaches only the reading fragment; the chat
                        // fragment ignores it.
                        switchToReadingState(submission, readingRequest, offHours);
                    }
                }
            }
            else
            {
                // display appropriate error message
                if (notFound)
                {
                    // notFound chooses between two long toasts before the request controls are
                    // shown again.
                    Toast.makeText(CustomReading.this, getString(2131821771), Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(CustomReading.this, getString(2131821770), Toast.LENGTH_LONG).show();
                }

                // switch the view back to request controls.
                ((CustomReadingWaitingFragment)CustomReading.this.fragment).displayRequestLayout();
            }
        }
    };

    /**
     * Logs the comment event before checking the result, so failed comments are counted too. On
     * success it shows the reply layout; on failure it shows a toast and returns to the comment
     * form.
     */
    private BroadcastReceiver onRequestCommentAdded = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Comment", 1);

            boolean success = intent.getBooleanExtra("success", false);
            CustomReadingReadyFragment fragment = (CustomReadingReadyFragment)CustomReading.this.fragment;

            if (success)
            {
                // switch the view to the reply layout.
                fragment.displayReplyLayout(true);
            }
            else
            {
                // display error message
                Toast.makeText(CustomReading.this, getString(2131821769), Toast.LENGTH_SHORT).show();

                // switch the view back to comment form.
                fragment.displayCommentLayout();
            }
        }
    };

    /**
     * Acts only while the waiting fragment is shown. On success it hands over the teller list,
     * rebuilds the views and shows the request controls. On failure it clears the list and closes
     * the activity.
     */
    private BroadcastReceiver onTellerDetailsRetrieved = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            
            if (success)
            {
                // The result arrives as a Parcelable extra under the key "result".
                APIGetTellerDetailsResult result = intent.getParcelableExtra("result");
                if (CustomReading.this.fragment instanceof CustomReadingWaitingFragment) {
                    ((CustomReadingWaitingFragment)CustomReading.this.fragment).setTellers(result.getTellers());
                    ((CustomReadingWaitingFragment)CustomReading.this.fragment).setupViews(true);
                    ((CustomReadingWaitingFragment)CustomReading.this.fragment).displayRequestLayout();
                }
            }
            else
            {
                if (CustomReading.this.fragment instanceof CustomReadingWaitingFragment) {
                    ((CustomReadingWaitingFragment)CustomReading.this.fragment).setTellers(null);
                    CustomReading.this.finish();
                }
            }
        }
    };

    /**
     * The orientation decision runs before any view or fragment work, so a landscape start can
     * hand off to Submissions without building this screen.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {  
        super.onCreate(savedInstanceState);
       
        // When this boolean resource is true, the screen is locked to portrait. Otherwise a
        // landscape start forwards to Submissions, passing this class's simple name and the saved
        // state as extras, and this activity finishes.
        if (getResources().getBoolean(2131034125))
        {
            // Lock to portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            int activityOrientation = getResources().getConfiguration().orientation;
            if (activityOrientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // In landscape, hand over to the submissions screen and close activities above it.
                Intent intent = new Intent(getApplicationContext(), Submissions.class);
                intent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
                intent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return;
            }
        }

        // The action bar's up arrow is routed to the android.R.id.home case in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Build the help options menu
        this.availableHelpOptions.clear();
        this.availableHelpOptions.add(new HelpOption(HelpItem.LIKED, getString(2131821216), 2131231102));
        this.availableHelpOptions.add(new HelpOption(HelpItem.PROBLEM, getString(2131821217), 2131231100));
        // The ArrayAdapter receives an array copy of the list. getView, however, reads labels and
        // icons from availableHelpOptions by position, so the two must keep the same size and
        // order.
        this.helpOptionsAdapter = new ArrayAdapter<HelpOption>(this, android.R.layout.select_dialog_item, android.R.id.text1, availableHelpOptions.toArray(new HelpOption[availableHelpOptions.size()]))
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = convertView;

                // Reuses a recycled row when one is given and inflates the custom menu row layout
                // only when it is not.
                if (v == null)
                {
                    LayoutInflater vi = getLayoutInflater();
                    v = vi.inflate(2131493070, parent, false);
                }

                TextView name = (TextView)v.findViewById(R.id.item_menu_name);
                ImageView icon = (ImageView)v.findViewById(R.id.item_menu_icon);

                HelpOption helpOption = CustomReading.this.availableHelpOptions.get(position);

                name.setText(helpOption.name);
                icon.setImageResource(helpOption.icon);

                return v;
            }
        };

        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the key is missing, which fails the id check below.
        this.submissionId = extras.getLong("EXTRA_SUBMISSION_ID");
        // An unknown or missing teller code gives a null teller, which also ends the screen.
        this.teller = com.pelsalia.kaavefali.tellers.AppTeller.determineType(extras.getString("EXTRA_TELLER"));

        // Either check failing navigates up and returns before entertainmentType or fragment are
        // set.
        if (this.submissionId <= 0 || this.teller == null)
        {
            NavUtils.navigateUpFromSameTask(CustomReading.this);
            return;
        }

        KaaveFaliApplication app = (KaaveFaliApplication)getApplication();
        Submission sub = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);

        if (sub == null)
        {
            NavUtils.navigateUpFromSameTask(CustomReading.this);
            return;
        }

        // Must be set before any receiver runs, since the rating, cancel and share paths read it.
        this.entertainmentType = sub.getEntertainmentType();

        setTitle(teller.getTellerName());

        // offHours starts as false; only a later request-added broadcast can pass true.
        this.fragment = CustomReading.getCustomReadingFragment(sub, false, teller);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // No layout is set for this activity, so the chosen fragment becomes the entire content
        // view.
        ft.replace(android.R.id.content, this.fragment);

        ft.commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the current reading id and teller
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("EXTRA_SUBMISSION_ID", this.submissionId);
        // Saved under the same keys as the launching intent's extras.
        savedInstanceState.putString("EXTRA_TELLER", this.teller.getCode());
    }

    /**
     * Chooses the fragment in a fixed order: auto chat mode, no request for this teller, invalid
     * request, reading attached, chat mode, and otherwise a reading in progress. For example, a
     * request that has a reading but is not valid goes to the invalid branch (or to chat), because
     * validity is tested before the reading.
     */
    public static Fragment getCustomReadingFragment(Submission sub, boolean offHours, com.pelsalia.kaavefali.tellers.AppTeller teller)
    {
        ReadingRequest currentRequest = null;

        if (sub != null)
        {
            // an automatic chat mode for this teller goes straight to the chat
            AppTellerLocalConfigMode mode = teller.getMode(sub.getEntertainmentType(), sub.getReadingMode());
            // getMode may return null. Only an automatic mode whose reading mode is CHAT skips the
            // request lookup.
            if (mode != null && mode.getAuto() && mode.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT)
            {
                Tapjoy.trackEvent("AutoReading", "Auto_Reading_Chat_Display", 1);
                // This branch uses the submission's own requested teller, not the teller argument.
                return getChatStateFragment(sub, sub.getRequestedTeller());
            }

            for (ReadingRequest r : sub.getRequests())
            {
                // Teller codes are compared ignoring case, and the first match wins.
                if (r.getRequestedTeller().equalsIgnoreCase(teller.getCode()))
                {
                    currentRequest = r;
                    break;
                }
            }
        }

        // This case also covers a null submission, which gives the waiting fragment empty
        // arguments.
        if (currentRequest == null)
        {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Waiting_Display", 1);
            return CustomReading.getWaitingStateFragment(sub, teller);
        }

        if (!currentRequest.isValid())
        {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Waiting_Invalid", 1);
            // An invalid request in chat mode still opens the chat instead of the invalid screen.
            if (currentRequest.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT)
            {
                return CustomReading.getChatStateFragment(sub, currentRequest.getRequestedTeller());
            }

            return CustomReading.getInvalidStateFragment(sub, currentRequest);
        }

        if (currentRequest.getReading() != null)
        {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Ready_Display", 1);
            return CustomReading.getReadyStateFragment(sub, currentRequest);
        }
        
        // A chat request with no reading yet opens the chat; any other mode falls through to the
        // reading fragment.
        if (currentRequest.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT)
        {
            Tapjoy.trackEvent("CustomReading", "Premium_Reading_Chat_Display", 1);
            return CustomReading.getChatStateFragment(sub, currentRequest.getRequestedTeller());
        }

        Tapjoy.trackEvent("CustomReading", "Premium_Reading_Reading_Display", 1);
        // offHours is used only on this final branch.
        return CustomReading.getReadingStateFragment(sub, currentRequest, offHours);
    }

    /**
     * With a null submission the bundle stays empty, so the fragment receives neither an id nor a
     * teller.
     */
    public static Fragment getWaitingStateFragment(Submission sub, com.pelsalia.kaavefali.tellers.AppTeller teller)
    {
        Bundle args = new Bundle();

        if (sub != null)
        {
            args.putLong("EXTRA_SUBMISSION_ID", sub.getId());
            args.putString("EXTRA_TELLER", teller.getCode());
        }

        Fragment f = new CustomReadingWaitingFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Passes the request's reply text as EXTRA_MESSAGE, together with the submission id and the
     * request's teller.
     */
    public static Fragment getInvalidStateFragment(Submission sub, ReadingRequest request)
    {
        Bundle args = new Bundle();

        args.putLong("EXTRA_SUBMISSION_ID", sub.getId());
        args.putString("EXTRA_MESSAGE", request.getReply());
        args.putString("EXTRA_TELLER", request.getRequestedTeller());

        Fragment f = new CustomReadingInvalidFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * EXTRA_OFF_HOURS is set even when the submission is null, in which case it is the only
     * argument.
     */
    public static Fragment getReadingStateFragment(Submission sub, ReadingRequest request, Boolean offHours)
    {
        Bundle args = new Bundle();

        if (sub != null)
        {
            args.putLong("EXTRA_SUBMISSION_ID", sub.getId());
            args.putString("EXTRA_TELLER", request.getRequestedTeller());
        }

        args.putBoolean("EXTRA_OFF_HOURS", offHours);

        Fragment f = new CustomReadingReadingFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * The teller code passed in, not this activity's teller field, becomes the fragment's
     * EXTRA_TELLER.
     */
    public static Fragment getChatStateFragment(Submission sub, String requestedTeller)
    {
        Bundle args = new Bundle();

        if (sub != null)
        {
            args.putLong("EXTRA_SUBMISSION_ID", sub.getId());
            args.putString("EXTRA_TELLER", requestedTeller);
        }

        Fragment f = new ReadingChatFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Carries only the submission id and the request's teller.
     */
    public static Fragment getReadyStateFragment(Submission sub, ReadingRequest request)
    {
        Bundle args = new Bundle();

        if (sub != null)
        {
            args.putLong("EXTRA_SUBMISSION_ID", sub.getId());
            args.putString("EXTRA_TELLER", request.getRequestedTeller());
        }

        Fragment f = new CustomReadingReadyFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * Called from the request-added receiver on success. It updates the fragment field and the
     * displayed fragment together, so later broadcasts are cast to the new fragment's type.
     */
    public void switchToReadingState(Submission sub, ReadingRequest request, Boolean offHours)
    {
        if (request.getReadingMode() == KaaveFaliApplication.ReadingMode.CHAT)
        {
            this.fragment = CustomReading.getChatStateFragment(sub, request.getRequestedTeller());
        }
        else
        {
            this.fragment = CustomReading.getReadingStateFragment(sub, request, offHours);
        }

        // Add the fragment to the existing activity
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(android.R.id.content, this.fragment);
        ft.commit();
    }

    /**
     * Registers the eleven receivers with LocalBroadcastManager. onPause unregisters the same
     * eleven, so results broadcast while the activity is paused are not delivered to it.
     */
    @Override
    public void onResume()
    {
      super.onResume();

      // register our receiver for marking readings read
      IntentFilter detailsFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_MARK_READ_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onReadingMarkedRead, detailsFilter);

      // register our receiver for adding requests
      IntentFilter requestFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.READING_REQUEST_ADDED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onReadingRequestAdded, requestFilter);

      // register our receiver for adding comments
      IntentFilter commentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.REQUEST_ADD_COMMENT_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onRequestCommentAdded, commentFilter);

      // register our receiver for retrieving tellers
      IntentFilter tellersFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.TELLERS_RETRIEVAL_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onTellerDetailsRetrieved, tellersFilter);

      // receiver for pinging a chat
      IntentFilter chatPingFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PING_CHAT_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatPinged, chatPingFilter);

      // receiver for sending a message
      IntentFilter chatMessageFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SEND_CHAT_MESSAGE_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatMessageSent, chatMessageFilter);

      // receiver for selecting a category
      IntentFilter chatCategoryFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SELECT_CHAT_CATEGORY_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatCategorySelected, chatCategoryFilter);

      // receiver for selecting an answer
      IntentFilter chatAnswerFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SELECT_CHAT_ANSWER_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatAnswerSelected, chatAnswerFilter);

      // receiver for sending a fingerprint
      IntentFilter chatFingerprintFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.SEND_CHAT_FINGERPRINT_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatFingerprintSent, chatFingerprintFilter);

      // receiver for rating a chat
      IntentFilter chatRatingFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.RATE_CHAT_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatRated, chatRatingFilter);

      // The cancel receiver is registered last and reads the submission from the database when it
      // fires.
      IntentFilter chatCancelledFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.CANCEL_CHAT_COMPLETED");
      LocalBroadcastManager.getInstance(this).registerReceiver(onChatCancelled, chatCancelledFilter);
    }

    /**
     * Mirrors onResume receiver by receiver; a receiver added in one method needs a matching line
     * in the other.
     */
    @Override
    public void onPause()
    {
      super.onPause();

      LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingMarkedRead);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onReadingRequestAdded);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onRequestCommentAdded);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onTellerDetailsRetrieved);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatPinged);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatMessageSent);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatCategorySelected);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatAnswerSelected);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatFingerprintSent);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatRated);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(onChatCancelled);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the activity's menu, which supplies the help item handled below.
        getMenuInflater().inflate(2131558400, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // Goes up to the parent submission's details when the submission has a parent,
            // otherwise to its own details, and to the submissions list when it cannot be loaded.
            // For example, a child submission whose parent has id 12 returns to the details screen
            // for 12.
            case android.R.id.home:
                KaaveFaliApplication app = (KaaveFaliApplication)getApplication();
                Submission sub = null;
                Long id = null;

                if (this.submissionId != null)
                {
                    sub = app.getDatabaseHelper().getSubmissionDataDao().queryForId(submissionId);
                    if (sub != null)
                    {
                        if (sub.getParent() != null)
                        {
                            id = sub.getParent().getId();
                        }
                        else
                        {
                            id = sub.getId();
                        }
                    }
                }

                Intent upIntent = null;
                if (id != null)
                {
                    upIntent = new Intent(this, SubmissionDetails.class);
                    upIntent.putExtra("EXTRA_SUBMISSION_ID", id);
                }
                else
                {
                    upIntent = new Intent(this, Submissions.class);
                }
                NavUtils.navigateUpTo(this, upIntent);
                return true;
            // Opens the help dialog and then falls through to the superclass instead of returning
            // true.
            case R.id.menu_help:
                displayHelpOptions();
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The waiting fragment's mHelper gets the first chance at the result. If it handles the
     * result, the method returns; otherwise, and for every other fragment, the result goes to the
     * application's Facebook helper.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.fragment instanceof CustomReadingWaitingFragment)
        {
            // Pass on the activity result to the helper for handling
            if (((CustomReadingWaitingFragment)this.fragment).mHelper != null && ((CustomReadingWaitingFragment)this.fragment).mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                return;
            }
        }

        ((KaaveFaliApplication)getApplication()).getFacebookHelper().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void switchToCreditsStore()
    {
        // Delegate callback that opens the credits store as a new activity on top of this one.
        Intent intent = new Intent(this, Store.class);
        startActivity(intent);
    }

    @Override
    public void switchToSubscriptions(String tellerName, boolean tellerBusy)
    {
        Intent intent = new Intent(this, Subscription.class);
        intent.putExtra("TELLER_BUSY_FLAG", tellerBusy);
        intent.putExtra("TELLER_NAME", tellerName);
        startActivity(intent);
    }

    /**
     * Builds a new titleless dialog on each call and reuses the adapter made in onCreate, so it
     * relies on onCreate having run. A tap runs the option at that position and then dismisses the
     * dialog.
     */
    public void displayHelpOptions()
    {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(2131493054);

        TextView title = (TextView)dialog.findViewById(R.id.menu_dialog_title);
        title.setText(getString(2131821215));

        ListView options = (ListView)dialog.findViewById(R.id.menu_dialog_options);
        options.setAdapter(this.helpOptionsAdapter);

        options.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HelpOption helpOption = CustomReading.this.availableHelpOptions.get(position);
                helpOption.takeAction();

                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Reports the share through the API helper first, so that call happens even when the
     * submission is null and no chooser opens.
     */
    @Override
    public void shareReadingRequest(ReadingRequest request)
    {
        Tapjoy.trackEvent("CustomReading", "Premium_Reading_Share", 1);

        KaaveFaliApplication app = (KaaveFaliApplication)getApplication();
        app.getAPIClientServiceHelper().addReadingShare("", request.getRequestedTeller(), app);

        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

        Submission sub = request.getSubmission();
        if (sub != null)
        {
            // When the image copy succeeds, the intent carries it as a JPEG stream; otherwise it
            // falls back to plain text.
            File image = copySubmissionImageToExternal(this, sub);
            if (image != null)
            {
                sharingIntent.setType("image/jpeg");
                Uri shareImageUri = Uri.fromFile(image);
                sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, shareImageUri);
            }
            else
            {
                sharingIntent.setType("text/plain");
            }

            // The request's URL is placed into the body text built by the entertainment type.
            String replyAddress = request.getUrl();
            String shareBody = this.entertainmentType.getSharingReadingBodyText(replyAddress);
            String shareSubject = this.entertainmentType.getSharingReadingSubjectText();

            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

            try
            {
                // When no app can handle the chooser intent, a short error toast replaces it.
                startActivity(Intent.createChooser(sharingIntent, this.entertainmentType.getSharingReadingIntentTitleText()));
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(this, this.entertainmentType.getSharingReadingIntentErrorText(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the submission's CUP image, read from the app's private files through openFileInput,
     * into the public Pictures directory under the same file name, and returns the new file. It
     * returns null when external storage is not mounted or when any read or write fails.
     */
    public File copySubmissionImageToExternal(Context context, Submission sub)
    {
        InputStream localImgStream = null;
        OutputStream imgWriter = null;
        File sharedFile = null;

        // Only copy when external storage is mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Get the directory for the user's public pictures directory. 
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // The target name reuses only the file name of the stored image path, so a later copy
            // of an image with the same name overwrites it.
            sharedFile = new File(path, sub.getImagePath(Submission.ImageType.CUP).getName());
            
            try
            {
                // The return value of mkdirs is not checked. If the directory cannot be used,
                // opening the output stream throws an IOException and the method returns null.
                path.mkdirs();

                localImgStream = context.openFileInput(sub.getImagePath(Submission.ImageType.CUP).getPath());
                
                imgWriter = new FileOutputStream(sharedFile);
                
                // Copies in 8192-byte chunks and writes only the bytes actually read. For example,
                // a 20000-byte image is written as 8192, 8192 and then 3616 bytes.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = localImgStream.read(buffer)) != -1)
                {
                    imgWriter.write(buffer, 0, count);
                }
            }
            catch (IOException ex)
            {
                // The finally block still runs after this return, so both streams are closed
                // before null reaches the caller.
                return null; // Something went wrong. Stop everything
            }
            finally 
            {
                // Each stream is closed in its own try, so a failure closing the input does not
                // prevent closing the output.
                if (localImgStream != null)
                {
                    try
                    {
                        localImgStream.close();
                    }
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }
                
                if (imgWriter != null)
                {
                    try
                    {
                        imgWriter.close();
                    }
                    catch (IOException e) 
                    {
                        e.printStackTrace();
                    }
                }
            }
            
            // Reached only when the whole copy completed without an IOException.
            return sharedFile;
        }

        // External storage was not mounted, so nothing was copied and the caller shares plain
        // text.
        return null;
    }
}
