/*
 * Reloads the branch list from the fragment's current offset on click, showing progress and
 * clearing its loading flag first.
 */
package app.cards.screens;

import android.view.View;

class ResetClickListener implements View.OnClickListener {
    final BranchListFragment fragment;

    ResetClickListener(BranchListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.showListProgress();
        fragment.loading = false;
        fragment.loadBranches(fragment.offset, null);
    }
}
