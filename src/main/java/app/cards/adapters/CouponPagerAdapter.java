/*
 * Builds the two coupon pages of one card. Both are CouponListFragment for the same card id, and
 * the boolean chooses valid coupons (page 0) or all coupons (page 1). Each newly built page is
 * also kept in a public field so that the owner can reach it directly.
 */
package app.cards.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.cards.screens.CouponListFragment;

import com.synera.cards.client.CardHomeActivity;

/**
 * Two pages for one card: page 0 lists valid coupons and page 1 all of them, used and expired too.
 */
public class CouponPagerAdapter extends FragmentPagerAdapter {

    int pageCount;
    String cardId = null;

    public CouponListFragment validFragment;
    public CouponListFragment invalidFragment;

    public CouponPagerAdapter(FragmentManager fm, CardHomeActivity activity, String cardId) {
        super(fm);
        this.cardId = cardId;
        // Fixed at two, matching the two positions getItem handles.
        pageCount = 2;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                // The field is replaced each time FragmentPagerAdapter asks for a new page, which
                // happens only when no fragment for that position is stored.
                validFragment = CouponListFragment.newInstance(cardId, true);
                fragment = validFragment;
                break;
            case 1:
                invalidFragment = CouponListFragment.newInstance(cardId, false);
                fragment = invalidFragment;
                break;
        }

        return fragment;
    }
}
