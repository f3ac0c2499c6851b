/*
 * Turns a tapped popup menu item into a shop category and reloads orders. Item id 0 becomes
 * category -1 and any other id i becomes i-1, so id 3 sends "2"; nothing happens while the
 * fragment has no view model.
 */
package app.cards.screens;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

class ShopCategoryMenuListener implements PopupMenu.OnMenuItemClickListener {
    final OrderFragment.CategoryMenuHolder holder;

    ShopCategoryMenuListener(OrderFragment.CategoryMenuHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int i = item.getItemId(),
                j = i == 0 ? -1 : i - 1;
        if (holder.fragment.viewModel != null) {
            holder.fragment.viewModel.setShopCategory(
                    holder.fragment.lifecycleOwner, String.valueOf(j));
            holder.fragment.observeOrders();
        }
        return true;
    }
}
