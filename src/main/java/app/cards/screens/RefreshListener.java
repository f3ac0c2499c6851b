/*
 * Routes a pull-to-refresh gesture, or a refresh request from ShopCategoryAdapter, to the fragment
 * held in target. A ShopCategoryFragment is paired with a caller-chosen type, and the product-list
 * constructor fixes type 2.
 */
package app.cards.screens;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cards.adapters.ShopCategoryAdapter;

public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, ShopCategoryAdapter.RefreshCallback {
    /**
     * Set once at construction; it must agree with the class of target for the cast in onRefresh
     * to succeed.
     */
    public final int type;
    public final Object target;

    public RefreshListener(ShopCategoryFragment  fragment, int type) {
        this.type = type;
        this.target = fragment;
    }

    public RefreshListener(ShopProductListFragment fragment) {
        this.type  = 2;
        this.target  = fragment;
    }
    @Override
    public final void onRefresh() {
    	
		// Type 0 reinitialises ShopCategoryFragment. Any other type refreshes orders on
		// ShopProductListFragment.
		switch(this.type) {
		case 0 : 
            ((ShopCategoryFragment) this.target).initViewModel();
            break;
		default:
			((ShopProductListFragment) this.target).refreshOrders();
            break;
		}
        return;
    }
}
