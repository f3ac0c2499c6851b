package app.cards.screens;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

import com.synera.cards.client.models.NetworkState;

/**
 * One observer class serving three LiveData sources, chosen by kind: 0 handles refreshed orders, 1
 * handles submitted orders, and anything else handles network state. The kind must match the value
 * type, or the cast throws.
 */
public final class PagedObserver2 implements Observer {
    public final int kind;
    public final ShopSearchResultFragment2 repository;

    public PagedObserver2(ShopSearchResultFragment2 shopSearchResultFragment, int i) {
        this.kind = i;
        this.repository = shopSearchResultFragment;
    }

    @Override
    public final void onChanged(Object t) {
        switch (this.kind) {
            case 0:
                this.repository.onRefreshedOrders((PagedList) t);
                return;
            case 1:
                this.repository.onOrdersSubmitted((PagedList) t);
                return;
            default:
                this.repository.onNetworkStateChanged((NetworkState) t);


                return;
        }
    }
}
