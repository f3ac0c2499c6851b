/*
 * Negative-button listener for the payment-method dialog; its click only checks that the fragment
 * it was built with is non-null.
 */
package app.cards.screens;

import android.content.DialogInterface;

import com.synera.cards.client.models.CreditsPrice;

import java.util.Objects;

class CreditCardClickListener implements DialogInterface.OnClickListener {
    private final CreditsFragment owner;

    CreditCardClickListener(CreditsFragment owner, CreditsPrice price) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Objects.requireNonNull(owner);
    }
}
