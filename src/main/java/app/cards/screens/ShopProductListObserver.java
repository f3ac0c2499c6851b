/*
 * Routes a LiveData update to one of three fragment handlers, so the same Observer class can be
 * registered on each source with a different kind.
 */
package app.cards.screens;

import androidx.lifecycle.Observer;
import androidx.paging.PagedList;

import com.synera.cards.client.models.NetworkState;

/**
 * One observer class serving three LiveData sources, chosen by kind: 0 handles refreshed orders, 1
 * handles submitted orders, and anything else handles network state. The kind must match the value
 * type, or the cast throws.
 */
public final class ShopProductListObserver implements Observer {
    public final int kind;
    public final ShopProductListFragment fragment;

    public ShopProductListObserver(ShopProductListFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object t) {
        // The kind is fixed at construction, so an instance always calls the same handler; the
        // value is cast unchecked, and a null value reaches the handler as null.
        switch (this.kind) {
            case 0:
                this.fragment.onRefreshedOrders((PagedList) t);
                return;
            case 1:
                this.fragment.onOrdersSubmitted((PagedList) t);
                return;
            default:
                this.fragment.onNetworkStateChanged((NetworkState) t);


                return;
        }
    }
}
