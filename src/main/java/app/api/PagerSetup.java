/*
 * setup changes only the pager: it keeps the left, top and right padding, replaces the bottom with
 * the bar's height and sets the gap between pages.
 */
package app.api;

import android.app.Activity;
import android.util.TypedValue;

import androidx.viewpager.widget.ViewPager;

/**
 * Sets up the card home's pager under the bottom bar that overlays it: the pages leave room at
 * their foot for the bar (56dp) and keep a small margin between them while swiping.
 */
public class PagerSetup {

    private final Activity activity;
    private final ViewPager pager;

    public PagerSetup(Activity activity, ViewPager pager) {
        this.activity = activity;
        this.pager = pager;
    }

    public void setup() {
        // Converts dp to pixels by the display density and truncates, e.g. 56dp at density 2.625
        // gives 147 px.
        int bar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                activity.getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                activity.getResources().getDisplayMetrics());
        pager.setPadding(pager.getPaddingLeft(), pager.getPaddingTop(), pager.getPaddingRight(), bar);
        // With clipping off, pages still draw in the bottom padding under the bar, while the
        // padding keeps their resting area above it.
        pager.setClipToPadding(false);
        pager.setPageMargin(margin);
    }
}
