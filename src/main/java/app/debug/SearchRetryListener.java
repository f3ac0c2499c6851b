package app.debug;

import android.view.View;

import app.cards.screens.ShopSearchResultFragment2;

/**
 * The RETRY action of the search results' network-error snackbar: runs the search again.
 */
public class SearchRetryListener implements View.OnClickListener {

    private final ShopSearchResultFragment2 fragment;

    public SearchRetryListener(ShopSearchResultFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        fragment.onRetryClick(view);
    }
}
