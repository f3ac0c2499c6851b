/*
 * Follows the nested scroll of any vertically scrolling child of the coordinator, moving the bar
 * by the same pixels the content is about to scroll.
 */
package com.synera.cards.client.view;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Slides the card home's bottom bar out of sight while the page scrolls down and back in while it
 * scrolls up.
 */
public class HomeScrollingBehavior extends CoordinatorLayout.Behavior<View> {

    public HomeScrollingBehavior() {
        super();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical nested scrolls are followed; horizontal ones are declined.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child,
                                  @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        // dy is positive when scrolling down, and the translation is clamped to 0 through the
        // bar's height. A 56-pixel bar at 40 scrolled by 30 stops at 56, fully hidden; a scroll of
        // -60 brings it back to 0. Nothing is put in consumed, so the content scrolls as well.
        float translation = child.getTranslationY() + dy;
        child.setTranslationY(Math.max(0f, Math.min(child.getHeight(), translation)));
    }
}
