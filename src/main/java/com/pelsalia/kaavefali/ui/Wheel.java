/*
 * Hosts the wheel fragment full-screen and relays local broadcasts from the ad mediator and the
 * API client service to it. The ad-closed and ad-completed receivers drive the rewarded raffle:
 * once the ad ends, the fragment redraws and spins. The raffle-created and raffle-finalized
 * receivers hand server results (id, nonce, prize, url, duration) to the fragment. Ad receivers
 * live from onResume until onDestroy or dismissWheel, while pack and raffle receivers live only
 * between onResume and onPause. A failed raffle call shows a warning dialog whose confirm button
 * leaves the screen through up navigation.
 */
package com.pelsalia.kaavefali.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.pelsalia.kaavefali.KaaveCrash;
import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;
import com.pelsalia.kaavefali.ads.AdMediator;
import com.pelsalia.kaavefali.utils.LogUtils;

/**
 * Implements the fragment's delegate so the fragment can ask this activity to open the credits
 * store.
 */
public class Wheel extends KaaveFaliActivity implements WheelFragment.WheelFragmentDelegate {

    private static final String TAG = LogUtils.makeLogTag("Wheel");

    /**
     * Created eagerly; onCreate swaps in the restored fragment when the activity is recreated, so
     * the receivers below address the fragment that is attached.
     */
    private WheelFragment wheelFragment = new WheelFragment();

    private BroadcastReceiver onAdClosed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The placement extra tells which ad finished; if it is absent the switch throws
                // on null, and the catch below logs that instead of letting the receiver crash.
                AdMediator.AdPlacement adPlacement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (adPlacement) {
                    // Only the rewarded raffle placement is handled; other placements pass through
                    // the switch with no effect.
                    case RAFFLE_REWARDED:

                        if (wheelFragment != null) {
                            // The wheel is shown and its views refreshed before spinWheelForRaffle
                            // starts the raffle spin.
                            wheelFragment.displayWheel();
                            wheelFragment.updateViews();
                            wheelFragment.spinWheelForRaffle();
                        }

                        break;
                }
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
    };

    private BroadcastReceiver onAdCompleted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                AdMediator.AdPlacement adPlacement = (AdMediator.AdPlacement) intent.getSerializableExtra("placement");
                switch (adPlacement) {
                    case RAFFLE_REWARDED:

                        if (wheelFragment != null) {
                            // Tells the fragment that the rewarded raffle ad finished playing; the
                            // spin itself waits for the separate ad-closed broadcast.
                            wheelFragment.adDisplayedForRaffle();
                        }

                        break;
                }
            } catch (Exception e) {
                KaaveCrash.getInstance().log(e);
            }
        }
    };

    private BroadcastReceiver onPacksRetrieved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (wheelFragment != null) {
                // Rebuilds the wheel whenever the packs request reports completion, since no
                // success extra is read here.
                wheelFragment.setupWheel();
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(KaaveFaliApplication.getAppContextWrapper().getString(R.string.wheel));

        // On first creation the content container is empty, so the eagerly built fragment is
        // added; after a configuration change the framework restores the old fragment, and reusing
        // it avoids stacking a second copy.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, wheelFragment);
            transaction.commit();
        } else {
            wheelFragment = (WheelFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unregistering first keeps the ad receivers from being registered twice, because onPause
        // leaves them in place and onResume can run many times.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdCompleted);
        IntentFilter adClosedFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_CLOSED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdClosed, adClosedFilter);

        IntentFilter adCompletedFilter = new IntentFilter("com.kaavefali.localcast.AdMediator.AD_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onAdCompleted, adCompletedFilter);

        // The pack and raffle receivers are paired with onPause, so their broadcasts reach this
        // screen only while it is in the foreground.
        IntentFilter packsRetrievalFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.PACKS_RETRIEVAL_COMPLETED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPacksRetrieved, packsRetrievalFilter);

        IntentFilter raffleCreatedFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.RAFFLE_CREATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onRaffleCreated, raffleCreatedFilter);

        IntentFilter raffleFinalizedFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.RAFFLE_FINALIZED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onRaffleFinalized, raffleFinalizedFilter);

    }

    @Override
    public void onPause() {
        super.onPause();

        // Only the pack and raffle receivers are removed here; the ad receivers stay registered so
        // ad events sent while another activity covers this one still arrive.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPacksRetrieved);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRaffleCreated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRaffleFinalized);

    }

    @Override
    public void onDestroy() {
        // Final removal of the ad receivers, which outlive onPause.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdCompleted);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The toolbar Up button returns to the Submissions activity.
            case android.R.id.home:

                Intent intent = new Intent(this, Submissions.class);
                NavUtils.navigateUpTo(this, intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Back presses are consumed without calling super, so the back key does not close this screen;
     * it is left through Up or an error dialog.
     */
    @Override
    public void onBackPressed() {

    }

    private void dismissWheel() {

        // Only onAdClosed is removed here; onAdCompleted stays registered until onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onAdClosed);
        NavUtils.navigateUpFromSameTask(this);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void switchToCreditsStore() {
        Intent intent = new Intent(this, Store.class);
        startActivity(intent);
    }

    private BroadcastReceiver onRaffleCreated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean success = intent.getBooleanExtra("success", false);
            if (success) {
                String raffleId = intent.getStringExtra("raffleId");
                String raffleNonce = intent.getStringExtra("raffleNonce");
                String rafflePrizeStr = intent.getStringExtra("rafflePrize");
                KaaveFaliApplication.RafflePrize raffleType = null;
                // The prize name is matched against the RafflePrize constant names ignoring case;
                // if nothing matches or the extra is missing, raffleType stays null and null is
                // passed on.
                for (KaaveFaliApplication.RafflePrize r : KaaveFaliApplication.RafflePrize.values()) {
                    if (r.name().equalsIgnoreCase(rafflePrizeStr)) {
                        raffleType = r;
                        break;
                    }
                }

                // Hands the id, nonce and resolved prize to the fragment; the id and nonce are
                // null if their extras are missing.
                wheelFragment.raffleDetailsRetrieved(raffleId, raffleNonce, raffleType);
            } else {
                // Present error message
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(Wheel.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.unknown_error))
                        .setConfirmText(getString(R.string.close))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // Leaves the wheel after the dialog closes, so a failed raffle
                                // creation ends the visit to this screen.
                                dismissWheel();
                            }
                        });

                sweetAlertDialog.show();
            }
        }
    };

    private BroadcastReceiver onRaffleFinalized = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            boolean success = intent.getBooleanExtra("success", false);
            if (success) {

                // The url and duration are forwarded as strings, and getStringExtra yields null
                // for a missing key.
                String raffleURL = intent.getStringExtra("url");
                String raffleTime = intent.getStringExtra("duration");

                wheelFragment.raffleFinalized(raffleURL, raffleTime);
            } else {

                // Present error message
                SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(Wheel.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText(getString(R.string.error))
                        .setContentText(getString(R.string.unknown_error))
                        .setConfirmText(getString(R.string.close))
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                // As with raffle creation, a failed finalization closes the dialog
                                // and navigates up from the wheel.
                                dismissWheel();
                            }
                        });

                sweetAlertDialog.show();
            }
        }
    };

}
