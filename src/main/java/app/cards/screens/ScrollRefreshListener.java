package app.cards.screens;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Forwards pull-to-refresh and nested-scroll events to ShopHomeFragment's static helpers. The
 * variant argument is accepted but not stored.
 */
public final class ScrollRefreshListener implements NestedScrollView.OnScrollChangeListener, SwipeRefreshLayout.OnRefreshListener {
    public final ShopHomeFragment owner;

    public ScrollRefreshListener(ShopHomeFragment owner, int variant) {
        this.owner = owner;
    }

    @Override
    public void onRefresh() {
        ShopHomeFragment.reloadData(owner);
    }

    @Override
    public void onScrollChange(
            NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        ShopHomeFragment.updateNestedScrolling(owner, v, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
