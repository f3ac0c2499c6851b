/*
 * Click listener that forwards the click, with its view, to ShopProductListFragment.onRetryClick;
 * the fragment is its only state.
 */
package app.debug;

import android.view.View;

import app.cards.screens.ShopProductListFragment;

/**
 * The RETRY action of the search results' network-error snackbar: runs the search again.
 */
public class SearchRetryListener implements View.OnClickListener {

    private final ShopProductListFragment fragment;

    public SearchRetryListener(ShopProductListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onRetryClick(view);
    }
}
