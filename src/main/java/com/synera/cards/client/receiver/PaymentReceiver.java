/*
 * Turns an incoming SMS, or a bare alarm, into one in-app broadcast that carries the text. An SMS
 * sent in several parts arrives as several PDUs, and their bodies are joined in order into a
 * single message.
 */
package com.synera.cards.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.synera.cards.coral.R;

/**
 * Waits for the payment of a card bought by SMS. A screen waiting for the payment registers it for
 * incoming SMS: the payment provider's reply is handed on, as the progress-dismiss broadcast with
 * the message text in "msg", to the screen, which checks it against the message it expects. When
 * it fires without an SMS (the payment's time-out alarm), the wait ends with an empty message.
 */
public class PaymentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays empty when the intent carries no PDUs, as the time-out alarm does.
        String text = "";
        Bundle extras = intent.getExtras();
        Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
        if (pdus != null) {
            StringBuilder body = new StringBuilder();
            for (Object pdu : pdus) {
                // The "format" extra tells createFromPdu whether the PDU is 3GPP or 3GPP2; a PDU
                // it cannot read gives null and is left out.
                SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu, extras.getString("format"));
                if (message == null) {
                    continue;
                }
                body.append(message.getMessageBody());
            }
            text = body.toString();
        }
        Intent result = new Intent(context.getString(R.string.action_progress_dismiss));
        // Only receivers whose filter has this category get the broadcast, and setPackage keeps it
        // inside this app.
        result.addCategory(context.getString(R.string.account_authority));
        result.setPackage(context.getPackageName());
        result.putExtra("msg", text);
        context.sendBroadcast(result);
    }
}
