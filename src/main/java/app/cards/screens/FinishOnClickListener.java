/*
 * Dialog button handler for the checkout success dialog that reaches the fragment's
 * CheckoutActivity through the result observer, sets RESULT_OK with an empty intent, and finishes
 * it.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class FinishOnClickListener implements DialogInterface.OnClickListener {
    final CheckoutFragment.ResultObserver holder;

    FinishOnClickListener(CheckoutFragment.ResultObserver holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent data = new Intent();
        holder.fragment.activity.setResult(Activity.RESULT_OK,data);
        holder.fragment.activity.finish();
    }
}
