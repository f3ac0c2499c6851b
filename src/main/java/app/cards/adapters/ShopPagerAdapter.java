/*
 * Builds the shop's four tab pages for a FragmentPagerAdapter, which calls getItem for a position
 * only when it has no fragment there yet. getCount fixes the positions at 0 to 3.
 */
package app.cards.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.cards.screens.OrderHistoryFragment;
import app.cards.screens.ShopHomeFragment;
import app.cards.screens.ShopCategoryFragment;
import app.cards.screens.ShopProductListFragment;

/**
 * The four pages of a card's shop, in the order of the shop's tab bar: home (hot, recommended and
 * all products), for you (the products recommended to the user), categories and my orders.
 */
public class ShopPagerAdapter extends FragmentPagerAdapter {

    private final String cardId;
    private final String cardName;

    public ShopPagerAdapter(FragmentManager fm, String cardId, String cardName) {
        super(fm);
        this.cardId = cardId;
        this.cardName = cardName;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ShopHomeFragment.newInstance(cardName, cardId);
            case 1:
                ShopProductListFragment forYou = ShopProductListFragment.newInstance(cardName, cardId);
                // The "for you" page is a product list told, before it is shown, to load the
                // "#recommended" listing with a null second argument.
                forYou.loadOrders("#recommended", null);
                return forYou;
            case 2:
                ShopCategoryFragment categories = new ShopCategoryFragment();
                Bundle args = new Bundle();
                // The category page reads the card id from its arguments under the key
                // "ARG_CARDID".
                args.putString("ARG_CARDID", cardId);
                categories.setArguments(args);
                return categories;
            default:
                // Position 3, and any other, is the order history, which gets no card id.
                return new OrderHistoryFragment();
        }
    }
}
