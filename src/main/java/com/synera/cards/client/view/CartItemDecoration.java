/*
 * The gap is 8 dp turned into pixels on each call; on a screen of density 3 that is 24 pixels
 * below a row.
 */
package com.synera.cards.client.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spacing between the rows of a cart list: every row but the last gets a gap below it.
 */
public class CartItemDecoration extends RecyclerView.ItemDecoration {

    /** The screen whose cart list is spaced. */
    public interface CartItemListener {
    }

    private final CartItemListener listener;

    public CartItemDecoration(CartItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // May be NO_POSITION (-1) for a row being removed; -1 is below the last index, so such a
        // row gets the gap as well.
        int position = parent.getChildAdapterPosition(view);
        int gap = Math.round(8 * view.getResources().getDisplayMetrics().density);
        // With 5 rows, positions 0 to 3 get the gap and position 4 gets none, so the list ends
        // flush.
        outRect.set(0, 0, 0, position < state.getItemCount() - 1 ? gap : 0);
    }
}
