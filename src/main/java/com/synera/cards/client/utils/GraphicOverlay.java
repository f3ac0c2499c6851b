/*
 * Transparent view that draws each Graphic in its set on every redraw, iterating under a lock so
 * the set is not walked while another holder of the same lock changes it.
 */
package com.synera.cards.client.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    /**
     * A HashSet holds each graphic at most once and gives no draw order, so overlapping graphics
     * may stack in any order.
     */
    private Set<T> graphics = new HashSet<>();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public abstract static class Graphic {

        public abstract void draw(Canvas canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
