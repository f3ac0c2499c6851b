/*
 * Turning auto-measure on lets the RecyclerView lay out its rows while measuring and size itself
 * to them, instead of filling or taking an unbounded height.
 */
package com.synera.cards.client.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * A grid that measures itself to its rows, so that it can sit inside a NestedScrollView (whose
 * children are measured with an unbounded height).
 */
public class NestedGridLayoutManager extends GridLayoutManager {

    public NestedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setAutoMeasureEnabled(true);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        // Always true, whatever setAutoMeasureEnabled is later given.
        return true;
    }
}
