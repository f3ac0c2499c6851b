package app.cards.screens;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cards.adapters.ShopCategoryAdapter;

/**
 * Routes a swipe-refresh or adapter callback to one of two fragments, chosen by type. target must
 * be the fragment class that type expects.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, ShopCategoryAdapter.RefreshCallback {
    public final int type;
    public final Object target;

    public RefreshListener(ShopSearchResultFragment  obj, int type) {
        this.type = type;
        this.target = obj;
    }

    public RefreshListener(ShopSearchResultFragment2 obj) {
        this.type  = 2;
        this.target  = obj;
    }
    @Override
    public final void onRefresh() {
    	
		// Type 0 reinitialises ShopSearchResultFragment. Any other type refreshes orders on
		// ShopSearchResultFragment2.
		switch(this.type) {
		case 0 : 
            ((ShopSearchResultFragment) this.target).initViewModel();
            break;
		default:
			((ShopSearchResultFragment2) this.target).refreshOrders();
            break;
		}
        return;
    }
}
