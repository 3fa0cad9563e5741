/*
 * Hosts the help fragment and maps back and up presses onto its category and topic levels. On
 * creation it locks portrait when the resources require it. Otherwise, in landscape, it hands its
 * class name and saved state to Submissions and finishes. While resumed it listens for a local
 * broadcast about a contact message: success opens the inbox at that message, while failure
 * returns the fragment to messaging and shows a toast.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

public class Help extends KaaveFaliActivity implements HelpFragment.HelpFragmentDelegate  {

    /**
     * Replaced by the fragment already in the container after recreation, so navigation calls
     * reach the fragment that is actually displayed.
     */
    private HelpFragment helpFragment = new HelpFragment();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.title_help));

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // In landscape, this screen is not built. Submissions receives this class's simple
            // name and the saved state, and the early return skips the fragment setup.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                Intent windowIntent = new Intent(getApplicationContext(), Submissions.class);
                windowIntent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", getClass().getSimpleName());
                windowIntent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
                windowIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(windowIntent);
                finish();
                return;
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null)
            helpFragment.setArguments(extras);

        // The fragment is added only when the container is empty; after recreation the fragment
        // manager has already restored it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, helpFragment);
            transaction.commit();
        } else {
            helpFragment = (HelpFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered only between onResume and onPause, so results that arrive
        // while paused are not handled here.
        IntentFilter intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.CONTACT_MESSAGE_ADDED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onContactMessageAdded, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onContactMessageAdded);
    }

    /**
     * With no category open, back navigates up to the parent. With a topic open, it returns to
     * that category's topic list. With only a category open, it returns to the category list.
     */
    @Override
    public void onBackPressed() {
        if (helpFragment == null || helpFragment.getCategoryId() == null) {
            NavUtils.navigateUpFromSameTask(this);
        } else {
            if (helpFragment.getTopicId() != null) {
                helpFragment.displayTopics(helpFragment.getCategoryId());
            } else {
                helpFragment.displayCategories();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button follows the same three-level steps as the back button and always
            // reports the item as handled.
            case android.R.id.home:
                if (helpFragment == null || helpFragment.getCategoryId() == null) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    if (helpFragment.getTopicId() != null) {
                        helpFragment.displayTopics(helpFragment.getCategoryId());
                    } else {
                        helpFragment.displayCategories();
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void switchToMessageDetails(String messageId) {
        Intent intent = new Intent(this, Inbox.class);
        intent.putExtra("EXTRA_MESSAGE_ID", messageId);
        startActivity(intent);
    }

    private BroadcastReceiver onContactMessageAdded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as failure, which sends the user back to the messaging view.
            boolean success = intent.getBooleanExtra("success", false);
            KaaveFaliApplication application = (KaaveFaliApplication) getApplicationContext();
            if (success) {
                String messageId = intent.getStringExtra("messageId");
                switchToMessageDetails(messageId);
            } else {
                helpFragment.displayMessaging(helpFragment.getSubmissionId());
                Toast.makeText(Help.this, getString(R.string.error_message_cannot_sent), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
