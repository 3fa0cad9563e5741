package com.ralrolor.mobihelp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.ralrolor.mobihelp.e.AccountState;
import com.ralrolor.mobihelp.e.MobihelpSettings;

/**
 * The way into support. It refuses while the helpdesk account is suspended or the app deleted from
 * it, and before Mobihelp.init has stored a config; otherwise it opens the feedback screen with the
 * support tags.
 */
public class InterstitialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MobihelpSettings settings = new MobihelpSettings(this);
        if (settings.isAccountSuspended()) {
            Toast.makeText(this, AccountState.ACCOUNT_SUSPENDED.getMessage(), Toast.LENGTH_LONG).show();
        } else if (settings.isAppDeleted()) {
            Toast.makeText(this, AccountState.APP_DELETED.getMessage(), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(settings.getString("domain"))) {
            Toast.makeText(this, "Support is not available: Mobihelp.init() was not invoked", Toast.LENGTH_LONG).show();
        } else {
            Intent feedback = new Intent(this, FeedbackActivity.class);
            feedback.putStringArrayListExtra("tags", getIntent().getStringArrayListExtra("tags"));
            startActivity(feedback);
        }
        finish();
    }
}
