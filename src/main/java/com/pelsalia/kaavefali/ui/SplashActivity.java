/*
 * Decides where an app launch goes: Submissions if the first tutorial has been shown, otherwise
 * Tutorial. It then finishes itself. Before routing it refreshes the remote parameters. For a push
 * launch with a new message id, it copies the known notification fields into EXTRA_ keys on the
 * Submissions intent.
 */
package com.pelsalia.kaavefali.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsalia.kaavefali.APIClientServiceHelperRemote;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.PushTokenHelper;
import com.pelsalia.kaavefali.R;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The portrait_only resource decides whether orientation is locked.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        KaaveFaliApplication application = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();
        APIClientServiceHelperRemote.getInstance().refreshParams();

        // A null application is routed the same way as a first run, to the tutorial.
        if (application != null && application.isTutorialDisplayed(Tutorial.TutorialVersion.VER_ONE)) {
            Intent activityIntent = new Intent(SplashActivity.this, Submissions.class);

            String message_id = getIntent().getStringExtra("google.message_id");
            // Extras are forwarded only for a push whose message id differs from the last saved
            // one, so reopening from the same notification does not repeat its actions.
            if (!TextUtils.isEmpty(message_id) && !message_id.equalsIgnoreCase(PushTokenHelper.getPreviousPNInfo(getApplicationContext()))) {
                //push
                PushTokenHelper.savePNToPreferences(getApplicationContext(), message_id);
                String payload = getIntent().getStringExtra("payload");
                // A payload containing both kaave and displayCreditPackOffers turns on the credit
                // offer flag; the separate displayCreditOffers extra below can also set it.
                if (!TextUtils.isEmpty(payload) && payload.contains("kaave")) {
                    if (payload.contains("displayCreditPackOffers")) {
                        activityIntent.putExtra("EXTRA_DISPLAY_CREDIT_OFFERS", true);
                    }
                }

                String visitApp = getIntent().getStringExtra("visitApp");
                if (!TextUtils.isEmpty(visitApp)) {
                    activityIntent.putExtra("EXTRA_VISIT_APP", visitApp);
                }

                String visitUrl = getIntent().getStringExtra("visitUrl");
                if (!TextUtils.isEmpty(visitUrl)) {
                    activityIntent.putExtra("EXTRA_VISIT_URL", visitUrl);
                }

                String alertMessage = getIntent().getStringExtra("message");
                if (!TextUtils.isEmpty(alertMessage)) {
                    activityIntent.putExtra("EXTRA_ALERT_MESSAGE", alertMessage);
                }

                String displayCreditOffer = getIntent().getStringExtra("displayCreditOffers");
                if (!TextUtils.isEmpty(displayCreditOffer)) {
                    // Only the text true, in any letter case, sets the flag; any other value is
                    // ignored.
                    if ("true".equalsIgnoreCase(displayCreditOffer))
                        activityIntent.putExtra("EXTRA_DISPLAY_CREDIT_OFFERS", true);
                }

                String displaySubscriptionOffer = getIntent().getStringExtra("displaySubscriptionOffers");
                if (!TextUtils.isEmpty(displaySubscriptionOffer)) {
                    if ("true".equalsIgnoreCase(displaySubscriptionOffer))
                        activityIntent.putExtra("EXTRA_DISPLAY_SUBSCRIPTION_OFFERS", true);
                }

                String deeplink = getIntent().getStringExtra("deeplink");
                if (!TextUtils.isEmpty(deeplink)) {
                    activityIntent.putExtra("EXTRA_DEEPLINK_URL", deeplink);
                }
            }

            startActivity(activityIntent);
        } else {
            startActivity(new Intent(SplashActivity.this,
                    Tutorial.class));
        }

        // Finishing keeps the splash screen out of the back stack.
        finish();
    }
}
