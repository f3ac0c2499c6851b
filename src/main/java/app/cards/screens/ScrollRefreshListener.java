package app.cards.screens;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Forwards pull-to-refresh and nested-scroll events to ShopHomeFragment's helpers. The
 * variant argument is accepted but not stored.
 */
public final class ScrollRefreshListener implements NestedScrollView.OnScrollChangeListener, SwipeRefreshLayout.OnRefreshListener {
    public final ShopHomeFragment owner;

    public ScrollRefreshListener(ShopHomeFragment owner, int variant) {
        this.owner = owner;
    }

    @Override
    public void onRefresh() {
        owner.reloadData();
    }

    @Override
    public void onScrollChange(
            NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        owner.updateNestedScrolling(v, scrollX, scrollY, oldScrollX, oldScrollY);
    }
}
