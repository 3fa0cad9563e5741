/*
 * Runs the in-app store screen, which shows either the credit-pack fragment or the freebies
 * fragment in the activity's content area, chosen by launch extras. While the activity is resumed,
 * local broadcasts from the API client service and the ad mediator are turned into updates on the
 * credits fragment, toast messages or navigation. Activity results go first to FacebookHelper,
 * then by request code to the Google or Huawei helper, and otherwise to the credits fragment's
 * billing path. The freebiesSection and purchase flags are shared across callbacks and decide
 * which analytics event onStop sends and where results are routed.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelsalia.kaavefali.FacebookHelper;
import com.pelsalia.kaavefali.GoogleHelper;
import com.pelsalia.kaavefali.HuaweiHelper;
import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.StoreSplashMessage;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.utils.LogUtils;
import com.squareup.phrase.Phrase;
import com.tapjoy.Tapjoy;

/**
 * Hosts either the credits store or the freebies store fragment.
 */
public class Store extends KaaveFaliActivity implements StoreFreebiesFragment.StoreFreebiesFragmentDelegate, StoreCreditsFragment.StoreCreditsFragmentDelegate
{
    private final static String TAG = LogUtils.makeLogTag("Store");

    /**
     * Built eagerly so receivers and delegate callbacks always have an instance to call, even
     * before a transaction adds it. After a recreation, onCreate swaps in the restored instance.
     */
    private StoreCreditsFragment storeCreditsFragment = new StoreCreditsFragment();
    private StoreFreebiesFragment storeFreebiesFragment = new StoreFreebiesFragment();

    /**
     * Set from the launch extras. When true, pressing Up returns to AddSubmission instead of the
     * manifest parent.
     */
    private boolean submitting = false;
    private boolean freebiesSection = false;
    private boolean popupFreeCredits = false;
    /**
     * Public and not written in this class. onStop reads it to choose between the credits
     * "purchased" and "not purchased" leave events.
     */
    public boolean creditsPurchased = false;
    /**
     * Set only by onFreebiePackPurchased, whether or not that broadcast reports success.
     */
    private boolean freebiesPurchased = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.kstore_title));

        // Lock to portrait where configured; otherwise landscape is handed over to Submissions
        if (this.getResources().getBoolean(R.bool.should_lock_to_portrait))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        {
            // In landscape with no portrait lock, the screen is handed to Submissions with this
            // class's simple name and the saved state as extras. The early return skips all
            // fragment setup for an activity that is already finishing.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                Intent submissionsIntent = new Intent(getApplicationContext(), Submissions.class);
                submissionsIntent.putExtra("EXTRA_CONFIG_CHANGE_ACTIVITY", this.getClass().getSimpleName());
                submissionsIntent.putExtra("EXTRA_CONFIG_CHANGE_STATE", savedInstanceState);
                submissionsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(submissionsIntent);
                finish();
                return;
            }
        }
        if (getSupportActionBar() != null)
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            submitting = extras.getBoolean("EXTRA_SUBMITTING", false);
            freebiesSection = extras.getBoolean("EXTRA_SECTION_FREEBIES", false);
            popupFreeCredits = extras.getBoolean("EXTRA_FREE_CREDITS", false);
        }

        // An empty container means a fresh start, so one fragment is added according to
        // freebiesSection. If a fragment is already present, the system restored it.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
        {
            if (freebiesSection)
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(android.R.id.content, storeFreebiesFragment);
                ft.commit();
            }
            else
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(android.R.id.content, storeCreditsFragment);
                ft.commit();
            }

        }
        else
        {
            // The restored fragment replaces the matching field, so later calls such as setupList
            // reach the visible fragment. Without this, they would go to the unattached instance
            // built at field initialisation. The other field keeps its fresh, unattached instance.
            Fragment restoredFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (restoredFragment instanceof StoreCreditsFragment)
                storeCreditsFragment = (StoreCreditsFragment) restoredFragment;
            else if (restoredFragment instanceof StoreFreebiesFragment)
                storeFreebiesFragment = (StoreFreebiesFragment) restoredFragment;
        }

        StoreSplashMessage.displayMessageIfPossible(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Uses the same key as the launch extra. onCreate reads that key only from the intent
        // extras.
        outState.putBoolean("EXTRA_SECTION_FREEBIES", freebiesSection);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Each receiver registered here has a matching unregister in onPause. Broadcasts therefore
        // reach the activity only while it is in the foreground. Any receiver added here must also
        // be removed there.
        IntentFilter intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PACKS_RETRIEVAL_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPacksRetrieved, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.USER_LOGIN_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onLoggedIn, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_REGISTERED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPhoneRegistered, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PHONE_NUMBER_CONFIRMED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPhoneConfirmed, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.FREEBIE_PACK_PURCHASED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFreebiePackPurchased, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_READY");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdRetrievalCompleted, intentFilter);

        intentFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdClosed, intentFilter);

        KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplicationContext();

        // Opens the free-credits options on every resume while the credits section is showing and
        // the launch asked for it, not only on the first resume.
        if (!freebiesSection && popupFreeCredits)
        {
            if (storeCreditsFragment != null)
                storeCreditsFragment.displayFreeCreditsOptions();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPacksRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onLoggedIn);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPhoneRegistered);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPhoneConfirmed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFreebiePackPurchased);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdRetrievalCompleted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Sends exactly one of four leave events per stop, chosen by section and purchase flag.
        // For example, stopping in the freebies section after a freebie broadcast sends
        // Store_Freebies_Leave_Purchased.
        if (freebiesSection)
        {
            if (freebiesPurchased)
                Tapjoy.trackEvent("Store", "Store_Freebies_Leave_Purchased", 1L);
            else
                Tapjoy.trackEvent("Store", "Store_Freebies_Leave_NotPurchased", 1L);
        }
        else
        {
            if (creditsPurchased)
                Tapjoy.trackEvent("Store", "Store_Credits_Leave_Purchased", 1L);
            else
                Tapjoy.trackEvent("Store", "Store_Credits_Leave_NotPurchased", 1L);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // FacebookHelper is tried first. Request code 8001 goes to GoogleHelper and 8002 to
        // HuaweiHelper. Any other code reaches the credits path only when the credits section is
        // showing. In the freebies section it is not forwarded further.
        if (FacebookHelper.getInstance().onActivityResult(this, requestCode, resultCode, data) != true)
        {
            if (requestCode == 8001)
            {
                GoogleHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
            }
            else if (requestCode == 8002)
            {
                HuaweiHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
            }
            else if (!freebiesSection && (storeCreditsFragment.mHelper == null || storeCreditsFragment.mHelper.handleActivityResult(requestCode, resultCode, data) != true) && storeCreditsFragment.handleActivityResult(requestCode, resultCode, data))
            {

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        switch (itemId)
        {
            case android.R.id.home:
                // Returning true consumes the Up press, so the superclass never sees
                // android.R.id.home.
                if (submitting)
                {
                    Intent submitIntent = new Intent(this, AddSubmission.class);
                    NavUtils.navigateUpTo(this, submitIntent);
                }
                else
                    NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void switchToLogin()
    {
        // Goes up to Submissions with a flag asking it to show the login screen, rather than
        // opening login from inside the store.
        Intent submissionsIntent = new Intent(this, Submissions.class);
        submissionsIntent.putExtra(Submissions.ACTION_KEY_DISPLAY_LOGIN, true);
        NavUtils.navigateUpTo(this, submissionsIntent);
    }

    @Override
    public void switchToCreditsStore()
    {
        // Adds when the container is empty, otherwise replaces whatever is there. Clearing
        // freebiesSection afterwards makes onStop and onActivityResult treat the screen as the
        // credits store.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null)
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(android.R.id.content, storeCreditsFragment);
            ft.commit();
        }
        else
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, storeCreditsFragment);
            ft.commit();
        }
        freebiesSection = false;
    }

    private BroadcastReceiver onLoggedIn = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The progress indicator is hidden whatever the outcome. On failure nothing else
            // changes.
            setSupportProgressBarIndeterminateVisibility(false);

            if (intent.getBooleanExtra("success", false))
            {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplicationContext();
                // Clears the login bonus before rebuilding the list from the application's cached
                // credit packs, so the list is built with a zero login bonus.
                myApplication.setBonusCreditsForLogin(0);

                storeCreditsFragment.setupList(myApplication.getCreditPacks());
            }
        }
    };

    private BroadcastReceiver onPacksRetrieved = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getBooleanExtra("success", false))
            {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) getApplicationContext();

                storeCreditsFragment.setupList(myApplication.getCreditPacks());
            }
            else
            {
                // If packs cannot be retrieved, the store has nothing to show. The user is told
                // and sent up to the parent activity.
                Toast.makeText(Store.this, getString(R.string.kstore_packs_retrieval_failed), Toast.LENGTH_LONG).show();
                NavUtils.navigateUpFromSameTask(Store.this);
            }
        }
    };

    private BroadcastReceiver onAdRetrievalCompleted = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A missing or mistyped placement extra makes the cast or the switch throw. The
                // catch logs that through KaaveCrash instead of crashing. Only the CREDITS_STORE
                // placement hides the fragment's progress; other placements are ignored.
                AdMediator.AdPlacement adPlacement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (adPlacement)
                {
                    case CREDITS_STORE:
                        storeCreditsFragment.hideProgress();
                        break;
                }
            }
            catch (Exception ex)
            {
                KaaveCrash.getInstance().log(ex);
            }
        }
    };

    private BroadcastReceiver onAdClosed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // Handled the same way as a ready ad, so the credits fragment's progress is hidden
                // whether the ad became ready or was closed.
                AdMediator.AdPlacement adPlacement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (adPlacement)
                {
                    case CREDITS_STORE:
                        storeCreditsFragment.hideProgress();
                        break;
                }
            }
            catch (Exception ex)
            {
                KaaveCrash.getInstance().log(ex);
            }
        }
    };

    private BroadcastReceiver onPhoneRegistered = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setSupportProgressBarIndeterminateVisibility(false);

            boolean success = intent.getBooleanExtra("success", false);
            if (success)
            {
                // A successful registration moves the credits fragment on to PIN entry for the
                // confirmation step.
                storeCreditsFragment.displayPINEntry();
            }
            else
            {
                String userMessage = null;
                // A non-empty server message is preferred. A missing, null or empty one falls back
                // to the local registration-failed text.
                if (intent.hasExtra("userMessage") && intent.getStringExtra("userMessage") != null && intent.getStringExtra("userMessage").length() > 0)
                    userMessage = intent.getStringExtra("userMessage");

                if (userMessage == null)
                    userMessage = getString(R.string.store_phone_registration_failed);

                Toast.makeText(Store.this, userMessage, Toast.LENGTH_LONG).show();
            }
        }
    };

    private BroadcastReceiver onPhoneConfirmed = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setSupportProgressBarIndeterminateVisibility(false);

            boolean success = intent.getBooleanExtra("success", false);
            // The user profile's credit count fills the message. For example, a server message
            // "You have [CREDITS]" with 25 credits becomes "You have 25".
            KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

            String userMessage = null;
            if (intent.hasExtra("userMessage") && intent.getStringExtra("userMessage") != null && intent.getStringExtra("userMessage").length() > 0)
                userMessage = intent.getStringExtra("userMessage").replace("[CREDITS]", myApplication.getUserProfile().getCredits().toString());

            // The unbraced else pairs with if (success), so this whole block runs only when no
            // server message came. On success it clears the phone bonus and rebuilds the pack
            // list. A success that carries a server message shows that message without running the
            // bonus reset or the list rebuild.
            if (userMessage == null)
                if (success)
                {
                    Phrase messagePhrase = Phrase.from(Store.this, R.string.store_phone_confirmation_success);
                    messagePhrase.put("credits", myApplication.getUserProfile().getCredits().toString());
                    userMessage = messagePhrase.format().toString();

                    myApplication.setBonusCreditsForPhone(0);
                    storeCreditsFragment.setupList(myApplication.getCreditPacks());
                }
                else
                {
                    Phrase messagePhrase = Phrase.from(Store.this, R.string.store_phone_confirmation_failed);
                    userMessage = messagePhrase.format().toString();
                }
            // Every path above leaves userMessage non-null, so a toast is always shown.
            Toast.makeText(Store.this, userMessage, Toast.LENGTH_LONG).show();
        }
    };

    private BroadcastReceiver onFreebiePackPurchased = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The analytics event and freebiesPurchased are set before the success extra is
            // checked, so a failed purchase broadcast also counts as purchased in onStop.
            Tapjoy.trackEvent("Store", "Freebie_Pack_Purchased", 1L);

            freebiesPurchased = true;

            setSupportProgressBarIndeterminateVisibility(false);

            String userMessage = null;
            if (intent.getBooleanExtra("success", false))
            {
                KaaveFaliApplication myApplication = (KaaveFaliApplication) KaaveFaliApplication.getAppContext();

                Phrase messagePhrase = Phrase.from(Store.this, R.string.store_freebie_pack_purchase_success);
                // On success the message shows the profile's updated freebies count, read from the
                // application after the service has handled the purchase.
                messagePhrase.put("freebies", myApplication.getUserProfile().getFreebies().toString());
                userMessage = messagePhrase.format().toString();
            }
            else
            {
                Phrase messagePhrase = Phrase.from(Store.this, R.string.store_freebie_pack_purchase_failed);
                userMessage = messagePhrase.format().toString();
            }

            if (userMessage != null)
                Toast.makeText(Store.this, userMessage, Toast.LENGTH_LONG).show();
        }
    };
}
