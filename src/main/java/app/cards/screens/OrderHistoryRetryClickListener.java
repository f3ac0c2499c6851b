/*
 * A click listener that holds an OrderHistoryFragment.OrderErrorObserver and, on every click,
 * reaches through it to that fragment's view model to load the order history again.
 */
package app.cards.screens;

import android.view.View;

class OrderHistoryRetryClickListener implements View.OnClickListener {

    final OrderHistoryFragment.OrderErrorObserver observer;

    OrderHistoryRetryClickListener(OrderHistoryFragment.OrderErrorObserver errorObserver) {
        observer = errorObserver;
    }

    @Override
    public void onClick(View view) {
        // Retry reloads through the fragment held by the observer, using its current context.
        OrderHistoryFragment fragment = observer.fragment;
        fragment.viewModel.reloadOrderHistory(fragment.getContext());
    }
}
