/*
 * Runs both gestures in onTouchEvent. A long press marks the drag row, and each later move hands
 * that row over every row the finger reaches. Otherwise, a sideways move past the touch slop turns
 * into a swipe that slides the touched row. After each reported move or removal the list rebinds
 * its rows from the Listener, which must already hold the changed data. Rows are made by the
 * factory only when no view can be reused, and a reused view finds its row again through its tag.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * A list whose rows can be reordered (long press, then drag over another row) and removed (swipe
 * sideways over a third of the width). Its rows are SwipeItems made by a SwipeItemFactory; the
 * owner keeps the data and is told of moves and removals through the Listener.
 */
public class DragAndSwipeListView extends ListView {

    /** Makes the row for a view type of the list. */
    public interface SwipeItemFactory {
        SwipeItem createItem(DragAndSwipeListView parent, int viewType);
    }

    /** One row of the list: its view, bound to a position when shown. */
    public interface SwipeItem {
        View getView();

        void bind(int position);
    }

    /** The owner of the rows' data. */
    public interface Listener {
        int getItemCount();

        void onItemMoved(int from, int to);

        void onItemSwiped(int position);
    }

    private SwipeItemFactory factory;
    private Listener listener;
    private final int touchSlop;
    /**
     * The row being dragged, or INVALID_POSITION when no drag is under way; while it is set, every
     * move and lift goes to the drag.
     */
    private int dragPosition = INVALID_POSITION;
    /**
     * The row under the finger at ACTION_DOWN, kept for the whole gesture, together with its
     * on-screen child below.
     */
    private int swipePosition = INVALID_POSITION;
    private View swipeView;
    private float downX;
    private float downY;
    /**
     * True once the move is judged a swipe; it stays true until the finger lifts or the gesture is
     * cancelled.
     */
    private boolean swiping;

    public DragAndSwipeListView(Context context) {
        this(context, null);
    }

    public DragAndSwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                // Half alpha marks the dragged row; getView keeps it on whichever view later shows
                // that position.
                view.setAlpha(0.5f);
                // true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    /** Shows the listener's rows, each made by the factory. */
    public void setup(SwipeItemFactory factory, Listener listener) {
        this.factory = factory;
        this.listener = listener;
        // A new adapter is made each time, and it reads its row count from the listener.
        setAdapter(new SwipeAdapter());
    }

    /** Shows the rows again after the data changed. */
    public void refresh() {
        if (getAdapter() != null) {
            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swiping = false;
                swipePosition = pointToPosition((int) downX, (int) downY);
                // Children are indexed from the first visible row, so position 12 with row 10 at
                // the top is child 2.
                swipeView = swipePosition == INVALID_POSITION ? null : getChildAt(swipePosition - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    int target = pointToPosition((int) event.getX(), (int) event.getY());
                    // After a move, dragPosition follows the row to its new place; hovering over
                    // that same row asks nothing more, and off any row (INVALID_POSITION) nothing
                    // moves.
                    if (target != INVALID_POSITION && target != dragPosition) {
                        listener.onItemMoved(dragPosition, target);
                        dragPosition = target;
                        refresh();
                    }
                    return true;
                }
                float dx = event.getX() - downX;
                // The swipe starts only when horizontal travel passes the touch slop and exceeds
                // vertical travel, so a mostly vertical move still scrolls the list.
                if (!swiping && swipeView != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    swiping = true;
                    cancelPress(event);
                }
                if (swiping) {
                    // The row follows the finger, dx pixels from where it was pressed; the event
                    // is consumed so the list does not scroll.
                    swipeView.setTranslationX(dx);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragPosition != INVALID_POSITION) {
                    dragPosition = INVALID_POSITION;
                    refresh();
                    // The refresh rebinds the rows with no drag position, which restores full
                    // alpha; consuming the lift keeps it from becoming a click.
                    return true;
                }
                if (swiping) {
                    swiping = false;
                    // The row snaps back either way; when it is removed, the refresh rebinds the
                    // rows.
                    swipeView.setTranslationX(0);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(event.getX() - downX) > getWidth() / 3f) {
                        listener.onItemSwiped(swipePosition);
                        refresh();
                    }
                    swipeView = null;
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /** Keeps the list from taking a swipe for a tap or a long press. */
    private void cancelPress(MotionEvent event) {
        // A copy of the current event, turned into ACTION_CANCEL, goes to the ListView's own
        // handling, which drops its pending tap, long press and pressed state; the copy is
        // recycled afterwards.
        MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private class SwipeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // With no listener yet the list shows no rows.
            return listener == null ? 0 : listener.getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SwipeItem item;
            if (convertView == null) {
                item = factory.createItem(DragAndSwipeListView.this, getItemViewType(position));
                // The tag ties the view to its SwipeItem, so a recycled view finds its item again.
                item.getView().setTag(item);
            } else {
                item = (SwipeItem) convertView.getTag();
            }
            // A recycled view may still carry a swipe offset or the drag alpha from the row it
            // showed before, so both are reset before binding.
            item.getView().setTranslationX(0);
            item.getView().setAlpha(position == dragPosition ? 0.5f : 1f);
            item.bind(position);
            return item.getView();
        }
    }
}
