package com.pelsalia.kaavefali;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import mp.MpUtils;

/**
 * Hands Fortumo's payment status on to the payment screen, as the local PAYMENT_PROCESS_FINISHED
 * broadcast it listens for: success only when the payment was billed.
 */
public class FortumoPaymentStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent finished = new Intent("com.kaavefali.localcast.fortumo.PAYMENT_PROCESS_FINISHED");
        finished.putExtra("success", intent.getIntExtra("billing_status", -1) == MpUtils.MESSAGE_STATUS_BILLED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finished);
    }
}
