/*
 * Retry handler for a StoreFragment list: it restarts paging from the fragment's current offset
 * after showing the progress footer.
 */
package app.cards.screens;

import android.view.View;

class StoreRetryClickListener implements View.OnClickListener {
    private final StoreFragment owner;

    StoreRetryClickListener(StoreFragment owner) {
        this.owner = owner;
    }

    /**
     * Shows the list progress footer and reloads from the current offset.
     */
    @Override
    public void onClick(View view) {
        owner.showListProgress();
        owner.loading = false;
        owner.loadMore(owner.offset, null);
    }
}
