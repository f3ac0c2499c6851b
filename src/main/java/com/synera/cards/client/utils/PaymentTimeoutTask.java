/*
 * Fires once after the purchase wait. If the purchase is still active, it closes the progress
 * dialog, shows a waiting alert and unregisters the receiver.
 */
package com.synera.cards.client.utils;

import app.api.AppUtils;

import com.synera.cards.coral.R;

class PaymentTimeoutTask implements Runnable {
    final PaymentProcess process;
    PaymentTimeoutTask(PaymentProcess process){
        this.process = process;
    }
    @Override
    public void run() {
        // Any earlier success, failure or dismissal clears active, so a late timeout does nothing.
        if (process.active) {
            process.dismisProgress();
            AppUtils.showAlert(process.activity.getString(R.string.alert_waiting_payment), process.activity);
            process.stopListening();
        }

    }
}
