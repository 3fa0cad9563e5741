/*
 * Hosts a single SubscriptionFragment in the activity's content area. On a phone in landscape it
 * instead hands over to Submissions, passing its own class name and saved state, and finishes;
 * tablets are locked to portrait. It passes the launching intent's extras on to the fragment,
 * refreshes the fragment's list when a local packs-retrieved broadcast arrives while the activity
 * is resumed, forwards activity results to the fragment's helper, and navigates up to Submissions.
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
import com.pelsalia.kaavefali.utils.LogUtils;
import com.tapjoy.Tapjoy;

public class Subscription extends KaaveFaliActivity
        implements SubscriptionFragment.SubscriptionFragmentDelegate {

    private static final String TAG = LogUtils.makeLogTag("Subscription");

    /**
     * The fragment created here is swapped for the restored one when the fragment manager already
     * holds one, so after onCreate this field refers to the fragment actually shown.
     */
    private SubscriptionFragment subscriptionFragment = new SubscriptionFragment();

    /**
     * Read only from the launching intent in onCreate. Both values are also written to the saved
     * state.
     */
    private boolean isTellerBusy;
    private String tellerName;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.subscriptions));

        // Check for tablet and set orientation
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Restrict Subscription orientation to portrait
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if(getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {
            // On a phone in landscape, hand over to the Submissions activity
            Intent i = new Intent(getApplicationContext(), Submissions.class);
            // These extras tell Submissions which activity handed over and with what saved state,
            // which may be null on a first launch.
            i.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", getClass().getSimpleName());
            i.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
            // CLEAR_TOP removes any activities above an existing Submissions instance so they are
            // not kept on the stack.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
            // The return skips fragment setup, because this activity is finishing.
            return;
        }

        // After recreation the framework restores the fragment on its own. Adding another would
        // stack two fragments in the content area, so the existing one is reused.
        if(getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(android.R.id.content, subscriptionFragment);
            fragmentTransaction.commit();
        } else {
            subscriptionFragment = (SubscriptionFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        if (getIntent().getExtras() != null) {
            isTellerBusy = getIntent().getBooleanExtra("TELLER_BUSY_FLAG", false);
            tellerName = getIntent().getStringExtra("TELLER_NAME");
            // The fragment receives the whole extras bundle, including the teller flag and name
            // read above.
            subscriptionFragment.setArguments(getIntent().getExtras());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TELLER_BUSY_FLAG", isTellerBusy);
        outState.putString("TELLER_NAME", tellerName);
    }

    private BroadcastReceiver onPacksRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {

            // A broadcast without the extra counts as a failure and shows the warning toast.
            Boolean success = i.getBooleanExtra("success", false);

            if (success) {
                subscriptionFragment.setupList();
            } else {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.warning_unable_to_retrieve_packs),
                        Toast.LENGTH_LONG).show();
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter1 = new IntentFilter("com.kaavefali.localcast.APIClientService.PACKS_RETRIEVAL_COMPLETED");
        // Registered in onResume and removed in onPause, so completions broadcast while the
        // activity is paused are missed and the list is not refreshed for them.
        LocalBroadcastManager.getInstance(this).registerReceiver(onPacksRetrieved,filter1);

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPacksRetrieved);
    }

    @Override
    public void onStop() {
        super.onStop();
        Tapjoy.trackEvent("Subscriptions", "Subscription_Leave", 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (subscriptionFragment.mHelper != null) {
            subscriptionFragment.mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = new Intent(this, Submissions.class);

                //
                // Ask Submissions to check the app rater when the reader is busy
                //

                if (subscriptionFragment.isReaderBusy) {
                    // The up intent is built explicitly here, while switchToSubmissionsList relies
                    // on the parent declared for this activity.
                    upIntent.putExtra(Submissions.ACTION_KEY_CHECK_APP_RATER, true);
                }

                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToSubmissionsList() {
        NavUtils.navigateUpFromSameTask(this);
    }
}
