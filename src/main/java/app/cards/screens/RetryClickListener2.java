package app.cards.screens;

import android.view.View;

class RetryClickListener2 implements View.OnClickListener {
    private final StoreFragment owner;

    RetryClickListener2(StoreFragment owner) {
        this.owner = owner;
    }

    /**
     * Shows the reconnect state and reloads from the current offset.
     */
    @Override
    public void onClick(View view) {
        owner.showReconnect();
        owner.loading = false;
        owner.loadMore(owner.offset, null);
    }
}
