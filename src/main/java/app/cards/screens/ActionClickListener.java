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
                this.helper.openHotSearch(view);
                return;
            case 1:
                this.helper.openRecommendSearch(view);
                return;
            default:
                this.helper.openAllSearch(view);
                return;
        }
    }
}
