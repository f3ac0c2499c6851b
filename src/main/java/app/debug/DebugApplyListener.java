package app.debug;

import android.view.View;

import app.cards.screens.ShopProductListFragment;

/**
 * The RETRY action of the search results' network-error snackbar: runs the search again.
 */
public class DebugApplyListener implements View.OnClickListener {

    private final ShopProductListFragment fragment;

    public DebugApplyListener(ShopProductListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onRetryClick(view);
    }
}
