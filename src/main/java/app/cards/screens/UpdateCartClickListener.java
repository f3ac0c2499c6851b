/*
 * Snackbar RETRY handler that asks the checkout fragment's view model, reached through the error
 * observer, to update the cart.
 */
package app.cards.screens;

import android.view.View;

class UpdateCartClickListener implements View.OnClickListener {

    final CheckoutFragment.ErrorObserver holder;

    UpdateCartClickListener(CheckoutFragment.ErrorObserver holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.fragment.viewModel.updateCart();
    }
}
