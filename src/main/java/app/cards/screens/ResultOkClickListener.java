/*
 * Dialog button listener that closes the checkout activity with RESULT_OK and an empty result
 * Intent; it relies on the fragment's checkoutActivity, which onAttach sets.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class ResultOkClickListener implements DialogInterface.OnClickListener {
    private final ReviewCheckoutFragment owner;

    ResultOkClickListener(ReviewCheckoutFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        owner.checkoutActivity.setResult(Activity.RESULT_OK, intent);
        owner.checkoutActivity.finish();
    }
}
