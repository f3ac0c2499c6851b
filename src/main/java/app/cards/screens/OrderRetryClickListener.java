/*
 * On each click, refreshes the OrderFragment held by the given ErrorObserver by calling its
 * onRefresh.
 */
package app.cards.screens;

import android.view.View;

class OrderRetryClickListener implements View.OnClickListener {
    final OrderFragment.ErrorObserver observer;

    OrderRetryClickListener(OrderFragment.ErrorObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onClick(View v) {
        observer.fragment.onRefresh();
    }
}
