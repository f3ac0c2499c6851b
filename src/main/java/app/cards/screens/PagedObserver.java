/*
 * Routes a PagedList update to one of three ShopHomeFragment handlers chosen by type: 0 for hot
 * orders, 1 for recommended orders, and any other value for all orders, casting without a check.
 */
package app.cards.screens;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

public final class PagedObserver implements Observer {
    public final int type;
    public final ShopHomeFragment owner;

    public PagedObserver(ShopHomeFragment owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onChanged(Object model) {
        switch (type) {
            case 0: owner.onHotOrdersChanged((PagedList) model); break;
            case 1: owner.onRecommendOrdersChanged((PagedList) model); break;
            default: owner.onAllOrdersChanged((PagedList) model); break;
        }
    }
}
