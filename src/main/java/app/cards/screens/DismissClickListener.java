/*
 * Click listener that dismisses the couponDialog of the PointHistoryFragment it holds when
 * clicked.
 */
package app.cards.screens;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PointHistoryFragment holder;

    DismissClickListener(PointHistoryFragment holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.couponDialog.dismiss();
    }
}
