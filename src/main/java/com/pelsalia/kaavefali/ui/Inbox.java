/*
 * Hosts one InboxFragment that shows either the message list or a single message, and switches
 * between the two by replacing the fragment. It tracks the open message in messageId, which comes
 * from the launching intent or saved state and is kept across recreation. That id decides whether
 * back and home return to the list or leave the activity. A picked image is scaled, saved as a
 * JPEG in private app storage and sent as a reply to the open message through the remote API
 * helper. Local broadcasts for retrieved messages and added replies make the current fragment
 * reload.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.utils.ImageUtils;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class Inbox extends KaaveFaliActivity implements InboxFragment.InboxFragmentDelegate {
    private static final String TAG = LogUtils.makeLogTag("Inbox");

    /**
     * The only request code onRequestPermissionsResult handles.
     */
    private static final int REQUEST_FILE_SELECTION_PERMISSIONS = 101;

    /**
     * Id of the message shown in detail, or null while the list is shown.
     */
    private String messageId;

    private InboxFragment inboxFragment;

    /**
     * A fragment is created up front so onCreate has one to add; when the activity is recreated,
     * onCreate uses the fragment the framework restored instead.
     */
    public Inbox(){
        inboxFragment = new InboxFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = KaaveFaliApplication.getAppContextWrapper();
        this.setTitle(appContext.getString(R.string.title_activity_inbox));

        // Devices flagged portrait-only are locked to portrait. On other devices in landscape, the
        // activity passes its class name and saved state to Submissions and finishes before any
        // other setup runs.
        if(this.getResources().getBoolean(R.bool.portrait_only)){
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            Intent intent = new Intent(getApplicationContext(), Submissions.class);
            intent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
            intent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // The intent's id is read first, then replaced by the saved-state value whenever saved
        // state exists, even if that value is null.
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            messageId = extras.getString("EXTRA_MESSAGE_ID", null);
        }
        if(savedInstanceState != null) {
            messageId = savedInstanceState.getString("EXTRA_MESSAGE_ID");
        }

        // On first creation the prepared fragment is added; after recreation, the restored
        // fragment becomes the one this activity calls.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, inboxFragment);
            fragmentTransaction.commit();
        }
        else {
            inboxFragment = (InboxFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // With an id, the list fragment that was just added is replaced by a detail fragment.
        if(messageId != null){
            this.switchToMessageDetails(messageId);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("EXTRA_MESSAGE_ID", messageId);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter messagesRetrievedFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_MESSAGES_RETRIEVED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onUserMessagesRetrieved, messagesRetrievedFilter);

        IntentFilter contactReplyAddedFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.CONTACT_REPLY_ADDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onContactReplyAdded, contactReplyAddedFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUserMessagesRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onContactReplyAdded);
    }

    /**
     * Back from a message returns to the list; back from the list navigates up to the parent
     * activity.
     */
    @Override
    public void onBackPressed() {

        if(messageId != null){

            this.switchToInbox();
        }
        else {
            NavUtils.navigateUpFromSameTask(this);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                if(messageId != null){

                    this.switchToInbox();
                }
                else {
                    NavUtils.navigateUpFromSameTask(this);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FILE_SELECTION_PERMISSIONS:
                // Empty grant results count as a denial. On a grant, the current fragment opens
                // the picture selection.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    inboxFragment.selectPicture();
                }
                else {
                    Toast.makeText(this, getString(R.string.permission_file_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The result is handled here only when it holds at least one image; any other result,
        // including an empty selection, goes to the superclass.
        if (resultCode == RESULT_OK) {

            ArrayList<Image> images = (ArrayList<Image>) ImagePicker.getImages(data);
            if(images != null) {
                KaaveFaliApplication app = (KaaveFaliApplication )getApplicationContext();

                if(!images.isEmpty()) {
                    Image image = images.get(0);
                    Uri uri = Uri.fromFile(new File(image.getPath()));

                    Bitmap photo = null;
                    try {
                        // Only the first picked image is used, and 1024 is passed to ImageUtils. A
                        // read failure leaves photo null, which ends in the save-failed toast.
                        photo = ImageUtils.readBitmap(uri, this, 1024);
                    }
                    catch (Exception e) {
                        KaaveCrash.getInstance().log(e);
                    }
                    // Example: message id 42 at time 1234 gives att-42-1234.jpg; a null id is
                    // appended as the text null.
                    String displayName = new StringBuilder()
                            .append("att-")
                            .append(messageId)
                            .append("-")
                            .append(System.currentTimeMillis())
                            .append(".jpg")
                            .toString();

                    File savedFile = null;
                    if(photo != null) {
                        try {
                            FileOutputStream out = app.openFileOutput(displayName, Context.MODE_PRIVATE);
                            try {
                                // Written as a JPEG at quality 60; the finally block closes the
                                // stream even if compression throws.
                                photo.compress(Bitmap.CompressFormat.JPEG, 60, out);
                            }
                            finally {
                                out.close();
                            }
                            // The file must exist on disk before it is sent; a missing file counts
                            // as a failed save.
                            savedFile = new File(app.getFilesDir().getPath(), displayName);
                            if (!savedFile.exists()) {
                                savedFile = null;
                            }
                        }
                        catch (Exception e) {
                            KaaveCrash.getInstance().log(e);
                        }
                    }

                    if(savedFile == null){

                        Toast toast = Toast.makeText(this, getString(R.string.saving_file_failed), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else {
                        // Passes null as the second argument, along with the saved file, for the
                        // open message.
                        app.getAPIClientServiceHelperRemote().addContactReply(messageId, null, savedFile);
                    }
                    // Returning here skips the superclass for a pick that was handled.
                    return;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Installs a new fragment that carries the id as an argument. If the transaction throws, the
     * activity restarts itself with the id in its intent, so onCreate opens the message. messageId
     * is updated in either case.
     */
    public void switchToMessageDetails(String messageId){
        InboxFragment newFragment = new InboxFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_MESSAGE_ID", messageId);
        newFragment.setArguments(args);
        inboxFragment = newFragment;

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the content view with this fragment
            transaction.replace(android.R.id.content, newFragment);

            // Commit the transaction
            transaction.commit();
        }
        catch (Exception e) {

            this.finish();

            android.content.Intent intent = getIntent();
            intent.putExtra("EXTRA_MESSAGE_ID", messageId);
            startActivity(intent);
        }

        this.messageId = messageId;
    }

    /**
     * Same as switchToMessageDetails but without an id. The fallback restart removes the id from
     * the intent so the relaunch shows the list.
     */
    public void switchToInbox(){
        InboxFragment newFragment = new InboxFragment();
        inboxFragment = newFragment;

        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replace whatever is in the content view with this fragment
            transaction.replace(android.R.id.content, newFragment);

            // Commit the transaction
            transaction.commit();

        }
        catch (Exception e) {

            this.finish();

            android.content.Intent intent = getIntent();
            intent.removeExtra("EXTRA_MESSAGE_ID");
            startActivity(intent);
        }

        this.messageId = null;
    }

    // BroadcastReceiver Actions

    private BroadcastReceiver onUserMessagesRetrieved = new BroadcastReceiver()
    {
        // Reloads the current fragment's messages only when the broadcast reports success.
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            KaaveFaliApplication localDialrecApp = (KaaveFaliApplication) getApplicationContext();
            if(success && inboxFragment != null) {
                inboxFragment.loadMessages();
            }
        }
    };

    /**
     * On success, reloads the open message after 1000 ms through a Handler on the receiving
     * thread. Because inboxFragment is read when the delay ends, the reload targets whichever
     * fragment is current at that time. On failure, shows a toast.
     */
    private BroadcastReceiver onContactReplyAdded = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            boolean success = intent.getBooleanExtra("success", false);
            if(success){
                android.os.Handler handler = new android.os.Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(inboxFragment != null) {
                            inboxFragment.loadMessage(inboxFragment.getMessageId());
                        }
                    }
                }, 1000);
            }
            else {
                Toast toast = Toast.makeText(Inbox.this, getString(R.string.submit_contact_reply_failed), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

}
