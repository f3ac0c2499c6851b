/*
 * Starts shown whole. setCollapsible(true) cuts the text to four lines with an end ellipsis. A tap
 * on a cut text opens it for good, because a tap on a whole text does nothing.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text that may be cut short to a few lines; a tap shows it whole. The "load more" mark (a
 * trailing ellipsis line) is shown while the text is cut.
 */
public class LoadmoreTextView extends AppCompatTextView {

    private static final int COLLAPSED_LINES = 4;
    /**
     * True while the text is cut; only the click reads it.
     */
    private boolean collapsed = false;

    public LoadmoreTextView(Context context) {
        this(context, null);
    }

    public LoadmoreTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (collapsed) {
                    setCollapsible(false);
                }
            }
        });
    }

    /** Cuts the text to a few lines (true) or shows it whole (false). */
    public void setCollapsible(boolean collapsible) {
        this.collapsed = collapsible;
        setMaxLines(collapsible ? COLLAPSED_LINES : Integer.MAX_VALUE);
        // For the whole text, INVISIBLE is passed on to setLoadmoreVisibility, which removes the
        // ellipsis.
        setLoadmoreVisibility(collapsible ? View.VISIBLE : View.INVISIBLE);
    }

    /** Shows (VISIBLE) or hides the "load more" mark. */
    public void setLoadmoreVisibility(int visibility) {
        // Only VISIBLE puts an ellipsis at the end; any other value, such as INVISIBLE or GONE,
        // removes it.
        setEllipsize(visibility == View.VISIBLE ? android.text.TextUtils.TruncateAt.END : null);
    }
}
