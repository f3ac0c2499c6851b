/*
 * Supplies the pages of a card's home pager. Each position is mapped through
 * CardHomeActivity.getTabType to a tab id, and that id picks the fragment, which is built with the
 * card id as its argument. The page count starts at zero and is set by the owner through
 * setPageCount, which also tells the pager to refresh. Because getItemId returns the tab id rather
 * than the position, FragmentPagerAdapter stores and finds each page's fragment by tab.
 */
package app.cards.adapters;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.cards.screens.FeedFragment;
import app.cards.screens.InfoTabFragment;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.fragments.InformationFragment;

import screens.CommentTabFragment;

/**
 * The pages of a card's home, one per tab of the card (CardHomeActivity.getTabType): home (0),
 * feed (1), notes (2) and information (9). The pages are FragmentPagerAdapter's, so the card home
 * finds a page under its "android:switcher" tag; a page's item id is its tab id. A list screen,
 * which shows one fragment of its own and no pager, holds it with no pages.
 */
public class CardTabPagerAdapter extends FragmentPagerAdapter {

    private final CardHomeActivity activity;
    private final String cardId;
    /**
     * Zero until setPageCount is called, so a new adapter shows no pages.
     */
    private int pageCount;

    /** The holder of a list screen's single fragment: no pages. */
    public CardTabPagerAdapter(FragmentManager fm) {
        // getItem reads the activity, so a holder built here has to stay at zero pages.
        this(fm, null, null);
    }

    public CardTabPagerAdapter(FragmentManager fm, CardHomeActivity activity, String cardId) {
        super(fm);
        this.activity = activity;
        this.cardId = cardId;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        // The attached pager re-reads getCount after this call; ViewPager reports an error when
        // the count changes without a notify.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /** The tab id of the page (its position when there is no card home or no such page). */
    @Override
    public long getItemId(int position) {
        // For example, with three pages whose tab types are 0, 1 and 9, position 2 gives id 9.
        // Position 5, or any position when there is no activity, gives 5.
        return activity != null && position >= 0 && position < getCount() ? activity.getTabType(position) : position;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when no fragment is stored under the page's id. Tab
        // ids 1, 2 and 9 get their own screens; any other id, home (0) included, gets
        // InfoTabFragment.
        switch (activity.getTabType(position)) {
            case 1: {
                FeedFragment feed = new FeedFragment();
                Bundle args = new Bundle();
                // The feed and notes screens read the card id from the "card_id" argument, and a
                // null cardId is passed on as it is.
                args.putString("card_id", cardId);
                feed.setArguments(args);
                return feed;
            }
            case 2: {
                CommentTabFragment notes = new CommentTabFragment();
                Bundle args = new Bundle();
                args.putString("card_id", cardId);
                notes.setArguments(args);
                return notes;
            }
            case 9:
                return InformationFragment.newInstance(cardId, false);
            default:
                return InfoTabFragment.newInstance(cardId);
        }
    }
}
