/*
 * Activity that shows the terms of service read-only inside a TOSFragment. onCreate either locks
 * portrait or, on a device allowing landscape and currently in landscape, forwards to Submissions
 * with its own class name and saved state and finishes. Otherwise it adds the fragment once or
 * reuses the attached one. While resumed it listens for the local TOS_RETRIEVAL_COMPLETED
 * broadcast, stores the received text in the application and asks the fragment to redraw without
 * refetching. The delegate callbacks do nothing here.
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

public class TOS extends KaaveFaliActivity implements TOSFragment.TOSFragmentDelegate {

    /**
     * Replaced by the already attached instance when the activity is recreated, so the broadcast
     * receiver talks to the visible fragment.
     */
    private TOSFragment tosFragment = new TOSFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.content.Context ctx = KaaveFaliApplication.getAppContextWrapper();
        this.setTitle(ctx.getString(R.string.title_activity_TOS));

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape is handed to Submissions along with this class's name and saved state; the
            // return skips the fragment setup below.
            Intent intent = new Intent(getApplicationContext(), Submissions.class);
            intent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
            intent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();
            return;
        }

        Bundle bundle = new Bundle();
        // Turns off the approve and reject header, since this screen only displays the text.
        bundle.putBoolean("EXTRA_GET_CONFIRMATION", false);
        tosFragment.setArguments(bundle);

        // Adding only into an empty container keeps a recreated activity from stacking a second
        // fragment.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, tosFragment);
            transaction.commit();
        }
        else {
            tosFragment = (TOSFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }

        // Intent extras replace the bundle built above, so a caller can set EXTRA_GET_CONFIRMATION
        // itself.
        if (getIntent().getExtras() != null){
            this.tosFragment.setArguments(getIntent().getExtras());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter tosRetrievalFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.TOS_RETRIEVAL_COMPLETED");
        // Paired with the unregister in onPause, so a broadcast that arrives while the activity is
        // paused is not handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(onTosRetrieved, tosRetrievalFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onTosRetrieved);
    }

    private BroadcastReceiver onTosRetrieved = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast without the success extra counts as a failure.
            Boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
                app.setTOS(intent.getStringExtra("tos"));
                // Passing false makes the fragment show its error dialog instead of fetching again
                // if the text is still missing.
                tosFragment.displayTos(false);
            }
            else {
                Toast.makeText(TOS.this, getString(R.string.tos_load_problem), Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up always goes to Submissions, whichever screen opened this one.
                Intent upIntent = new Intent(this, Submissions.class);
                NavUtils.navigateUpTo(this, upIntent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Required by TOSFragmentDelegate; this read-only screen has no approve or reject header to
     * trigger it.
     */
    @Override
    public void tosApproved() {
        // not used
    }

    @Override
    public void switchToAddSubmission(boolean isNewSubmission) {
        // not used
    }
}
