package app.cards.screens;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final ShopHomeFragment helper;

    public ActionClickListener(ShopHomeFragment helper, int action) {
        this.action = action;
        this.helper = helper;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                ShopHomeFragment.openHotSearch(this.helper, view);
                return;
            case 1:
                ShopHomeFragment.openRecommendSearch(this.helper, view);
                return;
            default:
                ShopHomeFragment.openAllSearch(this.helper, view);
                return;
        }
    }
}
