/*
 * Routes a click to one of three search openers on a ShopHomeFragment, chosen by the action code
 * fixed at construction.
 */
package app.cards.screens;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final ShopHomeFragment fragment;

    public ActionClickListener(ShopHomeFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                this.fragment.openHotSearch(view);
                return;
            case 1:
                this.fragment.openRecommendSearch(view);
                return;
            // Any code other than 0 or 1, negatives included, falls through to the all-search
            // opener.
            default:
                this.fragment.openAllSearch(view);
                return;
        }
    }
}
