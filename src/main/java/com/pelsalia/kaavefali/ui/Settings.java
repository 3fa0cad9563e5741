/*
 * Shows the settings screen as a fragment and sends the user back to the Submissions activity on
 * up-navigation, on login requests, or after a Facebook login or logout result. onCreate either
 * locks portrait or, when already in landscape, hands off to Submissions instead of showing
 * itself. Two local broadcast receivers are registered in onResume and removed in onPause. On
 * success each receiver navigates up; on failure it redraws the fragment's settings and shows a
 * toast. Both receivers use the settingsFragment field, which onCreate keeps pointed at the
 * attached fragment.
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

public class Settings extends KaaveFaliActivity implements SettingsFragment.SettingsFragmentDelegate
{
    /**
     * Replaced in onCreate by the fragment the manager restored, so displaySettings always reaches
     * the visible instance rather than a detached one.
     */
    public SettingsFragment settingsFragment = new SettingsFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = KaaveFaliApplication.getAppContextWrapper();

        this.setTitle(ctx.getString(R.string.settings));

        // When rotation is allowed and the screen is landscape, the activity name and saved bundle
        // go to Submissions as extras. FLAG_ACTIVITY_CLEAR_TOP clears activities above it, and the
        // early return skips adding the fragment to an activity that is finishing.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(getApplicationContext(), Submissions.class);
            intent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", Settings.class.getSimpleName());
            intent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            finish();

            return;
        }

        // After recreation the fragment manager has already re-attached the fragment to the
        // content view, so adding another here would stack a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, settingsFragment);
            transaction.commit();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Receivers live only between onResume and onPause, so a result broadcast while the screen
        // is paused is not delivered.
        IntentFilter filterFacebookLogin = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFacebookLoggedIn, filterFacebookLogin);

        IntentFilter filterFacebookLogout = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGOUT_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFacebookLoggedOut, filterFacebookLogout);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFacebookLoggedIn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFacebookLoggedOut);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                switchToSubmissionsList();

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Left empty, so the back key does nothing; leaving goes through the home button or the
     * delegate callbacks.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    public void switchToLogin()
    {
        Intent submissionsIntent = new Intent(this, Submissions.class);
        // The flag tells Submissions to show login once navigateUpTo brings it forward.
        submissionsIntent.putExtra(Submissions.ACTION_KEY_DISPLAY_LOGIN, true);
        NavUtils.navigateUpTo(this, submissionsIntent);
    }

    @Override
    public void switchToSubmissionsList()
    {
        Intent upIntent = new Intent(this, Submissions.class);
        NavUtils.navigateUpTo(this, upIntent);
    }

    public BroadcastReceiver onFacebookLoggedOut = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra counts as failure. The helper is told the outcome before any
            // navigation happens.
            boolean success = intent.getBooleanExtra("success", false);

            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();
            app.getFacebookHelper().onFacebookLoggedOut(success);

            if (success) {
                NavUtils.navigateUpFromSameTask(Settings.this);
            } else {
                settingsFragment.displaySettings();
                Toast.makeText(Settings.this, getString(R.string.facebook_logout_error), Toast.LENGTH_SHORT).show();
            }
        }
    };

    public BroadcastReceiver onFacebookLoggedIn = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A missing extra counts as failure, which keeps the user on settings with an error
            // toast.
            boolean success = intent.getBooleanExtra("success", false);

            KaaveFaliApplication app = (KaaveFaliApplication) getApplicationContext();

            if (success) {
                NavUtils.navigateUpFromSameTask(Settings.this);
            } else {
                settingsFragment.displaySettings();
                Toast.makeText(Settings.this, getString(R.string.facebook_login_error), Toast.LENGTH_SHORT).show();
            }
        }
    };
}
