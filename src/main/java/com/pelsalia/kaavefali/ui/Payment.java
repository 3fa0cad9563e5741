/*
 * Runs the credit purchase screen: it shows the user's current credit count, asks the app's API
 * helper to create a server-side transaction, and listens for three local broadcasts. When the
 * creation broadcast succeeds, it builds a PaymentRequest and starts the payment through
 * makePayment. When the payment-finished broadcast reports success, checkFRTMTransaction begins
 * polling the server every two seconds. Polling repeats while the check broadcast asks for a
 * retry, and it ends on success, on a final failure, or when the user leaves from the wait dialog.
 * The fields ref, smsCheckInProgress and smsCheckCount carry state between the receivers and the
 * poll.
 */
package com.pelsalia.kaavefali.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsalia.kaavefali.KaaveFaliApplication;
import com.pelsalia.kaavefali.R;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;

public class Payment extends PaymentActivity {

    TextView creditsCount;
    ProgressBar paymentProgress;

    /**
     * True while a check request is out and no check broadcast has arrived yet; the poll skips
     * sending while it is set.
     */
    Boolean smsCheckInProgress = false;
    /**
     * Number of check requests sent; setting it to -1 makes every later scheduled poll do nothing.
     */
    Integer smsCheckCount = 0;
    /**
     * Created with the activity, so delayed poll runnables run on the thread that constructs it.
     */
    final Handler smsCheckHandler =  new Handler();
    AlertDialog smsWaitDialog = null;

    /**
     * Transaction reference from the creation broadcast, later used as the product name and as the
     * id passed to each check.
     */
    String ref;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        creditsCount = (TextView) findViewById(R.id.creditsCount);
        paymentProgress = (ProgressBar) findViewById(R.id.paymentProgress);

        KaaveFaliApplication app = (KaaveFaliApplication)getApplicationContext();
        // The count is read from the application's cached user profile.
        creditsCount.setText("" + app.getUserProfile().getCredits());

        MpUtils.enablePaymentBroadcast(this, "com.pelsalia.kaavefali.PAYMENT_BROADCAST_PERMISSION");

        // All three receivers are registered before createFRTMTransaction is called, so a quick
        // creation reply cannot arrive with no receiver in place.
        IntentFilter frtmCreationFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.FRTM_TRANSACTION_CREATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFrtmTransactionCreated, frtmCreationFilter);

        IntentFilter frtmCheckFilter = new IntentFilter("com.kaavefali.localcast.APIClientService.FRTM_TRANSACTION_CHECKED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onFrtmTransactionChecked, frtmCheckFilter);

        IntentFilter frtmPaymentFilter = new IntentFilter("com.kaavefali.localcast.fortumo.PAYMENT_PROCESS_FINISHED");
        LocalBroadcastManager.getInstance(this).registerReceiver(onPaymentFinished, frtmPaymentFilter);

        // The result comes back asynchronously through onFrtmTransactionCreated, which hides the
        // progress bar shown on the next line.
        app.getAPIClientServiceHelper().createFRTMTransaction(this);
        paymentProgress.setVisibility(View.VISIBLE);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistered in onStop, so broadcasts sent after the activity stops are not delivered
        // here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onPaymentFinished);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFrtmTransactionCreated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onFrtmTransactionChecked);
    }



    private BroadcastReceiver onPaymentFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {

            // A missing extra counts as failure.
            boolean success = i.getBooleanExtra("success", false);

            // The bar stays visible on failure too, until the delayed navigation below.
            paymentProgress.setVisibility(View.VISIBLE);
            if(success) {
                checkFRTMTransaction();
            }
            else {
                Toast.makeText(Payment.this, R.string.toast_credit_purchase_failed, Toast.LENGTH_LONG).show();
            }

            // Whatever the outcome, the screen navigates up after three seconds; this does not
            // wait for the poll started above.
            Handler wait = new Handler();
            wait.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NavUtils.navigateUpFromSameTask(Payment.this);
                }
            }, 3000);

        }
    };

    private BroadcastReceiver onFrtmTransactionCreated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {

            paymentProgress.setVisibility(View.GONE);
            boolean success = i.getBooleanExtra("success", false);

            if(success) {

                // Only a successful creation sets ref, so no check can run without a reference
                // from the server.
                ref = i.getStringExtra("ref");
                String serviceId = "YOUR_FORTUMO_TEST_SERVICE_ID";
                String secret = "YOUR_FORTUMO_TEST_APP_SECRET";
                // The production flag chooses which service credentials are passed to the builder.
                if(KaaveFaliApplication.IS_PRODUCTION) {
                    serviceId = "YOUR_FORTUMO_SERVICE_ID";
                    secret = "YOUR_FORTUMO_APP_SECRET";
                }

                PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
                builder.setService(serviceId, secret);

                builder.setDisplayString(getString(R.string.fortumo_payment_currency));
                builder.setProductName(ref);
                builder.setType(0);
                builder.setIcon(R.drawable.credits);
                PaymentRequest pr = builder.build();

                // Hands the request to the payment activity base class; its outcome is expected
                // back through the payment-finished broadcast.
                makePayment(pr);

            } else {
                // Creation failed, so no payment starts and the screen closes after three seconds.
                Toast.makeText(ctxt, R.string.toast_fortumo_init_failed, Toast.LENGTH_LONG).show();
                Handler wait = new Handler();
                wait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavUtils.navigateUpFromSameTask(Payment.this);
                    }
                }, 3000);
            }

        }
    };

    private BroadcastReceiver onFrtmTransactionChecked = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent i) {

            // Cleared first so that a retry scheduled below is allowed to send its request.
            smsCheckInProgress = false;
            boolean success = i.getBooleanExtra("success", false);
            // Retry tells a not-yet-confirmed payment apart from a final failure.
            boolean retry = i.getBooleanExtra("retry", false);

            if(success) {
                KaaveFaliApplication app = (KaaveFaliApplication)getApplicationContext();
                // The profile count is read again so the screen shows the updated balance.
                creditsCount.setText("" + app.getUserProfile().getCredits());
                if(smsWaitDialog != null && smsWaitDialog.isShowing()) {
                    smsWaitDialog.dismiss();
                }
                Toast.makeText(getBaseContext(), R.string.toast_fortumo_payment_successful, Toast.LENGTH_SHORT).show();
                Handler wait = new Handler();
                wait.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NavUtils.navigateUpFromSameTask(Payment.this);
                    }
                }, 3000);
            } else {
                if(retry) {
                    // Each retry schedules one more delayed check, which makes the two-second
                    // polling loop.
                    checkFRTMTransaction();
                } else {
                    paymentProgress.setVisibility(View.GONE);
                    if(smsWaitDialog != null && smsWaitDialog.isShowing()) {
                        smsWaitDialog.dismiss();
                    }
                    Toast.makeText(ctxt, R.string.toast_fortumo_payment_failed, Toast.LENGTH_LONG).show();
                    Handler wait = new Handler();
                    wait.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            NavUtils.navigateUpFromSameTask(Payment.this);
                        }
                    }, 3000);
                }
            }

        }
    };

    public void checkFRTMTransaction() {
        // Each check is sent two seconds after it is scheduled, so polls are at least two seconds
        // apart.
        final int DELAY_TIME = 2000;
        smsCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips when a request is still outstanding or the user chose to stop waiting; a
                // skipped run schedules nothing more.
                if(smsCheckInProgress == false && smsCheckCount >= 0) {
                    KaaveFaliApplication app = (KaaveFaliApplication)getApplicationContext();
                    app.getAPIClientServiceHelper().checkFRTMTransaction(ref, app);
                    smsCheckInProgress = true;
                    // Counting after sending gives these messages: at 3 the first delay toast, at
                    // 10 the second, and at 20, 30 and so on the wait dialog, because 10 is caught
                    // by the earlier branch.
                    smsCheckCount++;
                    if(smsCheckCount == 3) {
                        Toast.makeText(getBaseContext(), R.string.toast_fortumo_payment_delay, Toast.LENGTH_LONG).show();
                    } else if (smsCheckCount == 10) {
                        Toast.makeText(getBaseContext(), R.string.toast_fortumo_payment_delay_more, Toast.LENGTH_LONG).show();
                    } else if(smsCheckCount % 10 == 0) {
                        // The dialog is built once and reused for every later multiple of ten.
                        if(smsWaitDialog == null) {
                            smsWaitDialog = new AlertDialog
                                    .Builder(Payment.this)
                                    .create();
                            smsWaitDialog.setTitle(getString(R.string.fortumo_payment_skip_waiting_title));
                            smsWaitDialog.setMessage(getString(R.string.fortumo_payment_skip_waiting_message));
                            smsWaitDialog.setCancelable(false);
                            smsWaitDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                                    getString(R.string.dialog_button_okay),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int buttonId) {
                                            // Stops polling before leaving, so runnables still
                                            // queued do not send checks.
                                            smsCheckCount = -1;
                                            NavUtils.navigateUpFromSameTask(Payment.this);
                                        }
                                    });
                            smsWaitDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                    getString(R.string.dialog_button_dont_accept),
                                    new DialogInterface.OnClickListener() {
                                        // Declining only closes the dialog and polling carries on.
                                        public void onClick(DialogInterface dialog, int buttonId) {
                                        }
                                    });
                            smsWaitDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        }
                        // Avoids calling show on a dialog that is already on screen.
                        if(!smsWaitDialog.isShowing()) {
                            smsWaitDialog.show();
                        }
                    }
                }
            }
        }, DELAY_TIME);
    }
}
