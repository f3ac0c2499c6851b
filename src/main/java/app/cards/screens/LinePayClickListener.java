/*
 * Positive-button listener for the payment-method dialog: it keeps the fragment and the chosen
 * price and, on click, starts that purchase through payWithLine.
 */
package app.cards.screens;

import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

class LinePayClickListener implements DialogInterface.OnClickListener {
    private final CreditsFragment owner;
    private final CreditsPrice price;

    LinePayClickListener(CreditsFragment owner, CreditsPrice price) {
        this.owner = owner;
        this.price = price;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.payWithLine(price);
    }
}
