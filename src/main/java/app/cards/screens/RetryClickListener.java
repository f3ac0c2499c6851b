package app.cards.screens;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final OrderFragment.RefreshTarget target;

    RetryClickListener(OrderFragment.RefreshTarget orderFragment) {
        this.target = orderFragment;
    }

    @Override
    public void onClick(View v) {
        target.orderFragment.onRefresh();
    }
}
