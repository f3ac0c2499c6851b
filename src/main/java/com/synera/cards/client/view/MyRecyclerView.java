/*
 * Row taps are wired when rows attach to the window. Each row view other than the header gets one
 * shared click listener, which turns the tap into an onItemClick with the position counted from
 * the first row below the header. The loading view is tied to the adapter through a data observer,
 * so every change in row count shows or hides it. A header is added by wrapping the given adapter
 * in a ConcatAdapter behind a one-row HeaderAdapter, so the header must be given first and the
 * adapter after it.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports taps on its rows like a ListView (AdapterView.OnItemClickListener,
 * with the tapped row view, its adapter position and id) and shows a loading view in its place
 * while its adapter has no rows. A header view, when given, is shown as the first row.
 */
public class MyRecyclerView extends RecyclerView {

    private AdapterView.OnItemClickListener itemClickListener;
    private View.OnClickListener headerClickListener;
    private View headerView;
    private View loadingView;

    /**
     * Registered on the adapter passed to setAdapter, so inserts, removals and full changes of its
     * rows all re-check the loading view.
     */
    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateLoadingView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateLoadingView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateLoadingView();
        }
    };

    /** Each row shown reports its taps as a row click, when a row listener is set (else the adapter's own stay). */
    private final View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View child) {
            performRowClick(child);
        }
    };

    public MyRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Only rows that attach after a row listener is set get rowClick, so that listener
                // must be set before rows are shown; the header keeps its own listener.
                if (itemClickListener != null && view != headerView) {
                    view.setOnClickListener(rowClick);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });
    }

    private void performRowClick(View child) {
        int position = getChildAdapterPosition(child);
        // NO_POSITION comes back for a row whose position is not known, such as one being removed;
        // such taps are dropped.
        if (position == NO_POSITION || itemClickListener == null) {
            return;
        }
        long id = getAdapter() != null ? getAdapter().getItemId(position) : NO_ID;
        // The AdapterView argument is null, as there is none. With a header at position 0, a tap
        // on adapter position 3 is reported as 2.
        itemClickListener.onItemClick(null, child, position - headerCount(), id);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /** Taps on the list's header. */
    public void setOnHeaderClickListener(View.OnClickListener listener) {
        this.headerClickListener = listener;
    }

    /** The view shown as the first row, above the adapter's rows; given before the adapter. */
    public void addHeaderView(View view) {
        this.headerView = view;
    }

    private int headerCount() {
        // Counts the header by the adapter's class, since setAdapter only makes a ConcatAdapter
        // when a header was given.
        return getAdapter() instanceof ConcatAdapter ? 1 : 0;
    }

    /** A view shown in the list's place while its adapter has no rows. */
    public void setLoadingView(View view) {
        this.loadingView = view;
        updateLoadingView();
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        // With no header, or no adapter, the given adapter is set as it is.
        super.setAdapter(headerView == null || adapter == null ? adapter : new ConcatAdapter(new HeaderAdapter(), adapter));
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateLoadingView();
    }

    private void updateLoadingView() {
        if (loadingView == null) {
            return;
        }
        // With a header the adapter always holds that one row, so empty means no rows beyond it.
        boolean empty = getAdapter() == null || getAdapter().getItemCount() == headerCount();
        // The loading view is placed once, right after this list in its parent, and only while it
        // is still unattached. Under a SwipeRefreshLayout it is not added anywhere, and only its
        // visibility changes.
        if (empty && loadingView.getParent() == null && getParent() instanceof ViewGroup
                && !(getParent() instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout)) {
            ViewGroup parent = (ViewGroup) getParent();
            parent.addView(loadingView, parent.indexOfChild(this) + 1);
        }
        // GONE rather than INVISIBLE, so the loading view takes no space once rows are shown.
        loadingView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /** The header's row: taps on it go to the header listener. */
    private class HeaderAdapter extends Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            return 1;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty subclass; the single header view is the
            // row's view.
            return new ViewHolder(headerView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Set on every bind, so a header listener given after the adapter still takes effect
            // on the next bind.
            headerView.setOnClickListener(headerClickListener);
        }
    }
}
