/*
 * Base for card tabs that show stored rows in a list and fetch more from the server. Subclasses
 * set the layouts, the add button and the task name before the view is built, then supply rows
 * through setCursor. They start their own task after calling requestUpdate. ref carries the paging
 * position: onRefresh resets it to 0, and markAllRead sets it to -1, which turns the adapter's
 * hasMore off.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.cards.adapters.FeedCursorAdapter;
import app.task.BundleApiTask;
import app.task.CommentBaseTask;
import callback.CardHost;

import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.coral.R;

/**
 * A card tab that lists rows of the local card store (feeds, coupons, messages) with a
 * FeedCursorAdapter in a MyRecyclerView under a swipe refresh, and fetches new rows from the
 * server with BundleApiTasks whose results go to the host activity.
 *
 * The content layout must hold R.id.swipe_container (SwipeRefreshLayout) and R.id.card_list
 * (MyRecyclerView).
 */
public abstract class BaseCardFragment extends TaskFragment implements SwipeRefreshLayout.OnRefreshListener {

    protected Activity activity;
    protected Context context;
    protected String cardId;
    protected float density;
    /** The host: receives the results of the tasks (the tasks' callback). */
    protected BundleApiTask.TaskCallback taskCallback;
    /** The host as the card's holder (name and icon of the card). */
    protected CardHost card;
    /** How far the fetched rows reach ("to" of the last reply); 0 = from the newest, -1 = nothing more. */
    public long ref = 0;
    protected String taskName;

    protected FeedCursorAdapter adapter;
    protected MyRecyclerView recyclerView;
    protected SwipeRefreshLayout swipeLayout;

    private Cursor cursor;
    private int contentLayout = R.layout.fragment_mfeed;
    private int itemLayout = R.layout.item_feeds;
    private boolean showAddButton = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity;
        this.density = activity.getResources().getDisplayMetrics().density;
        // The host activity must implement TaskCallback, or this cast throws and attaching fails.
        // CardHost is optional, and card stays null without it.
        this.taskCallback = (BundleApiTask.TaskCallback) activity;
        if (activity instanceof CardHost) {
            this.card = (CardHost) activity;
        }
        // Without a card_id argument, cardId keeps whatever it held before.
        if (getArguments() != null && getArguments().getString("card_id") != null) {
            this.cardId = getArguments().getString("card_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, the item layout and the add-button flag are read here, so their setters only
        // take effect when called before the view is created.
        View view = inflater.inflate(contentLayout, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // A layout without the swipe container still works; setRefreshing then does nothing.
        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener(this);
            swipeLayout.setColorSchemeResources(R.color.accent);
        }
        recyclerView = (MyRecyclerView) view.findViewById(R.id.card_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FeedCursorAdapter(getActivity(), cursor, itemLayout);
        View addButton = view.findViewById(R.id.filter);
        if (addButton != null) {
            addButton.setVisibility(showAddButton ? View.VISIBLE : View.GONE);
        }
        // onFeedEmpty runs only here, at view creation. A cursor set later, even an empty one,
        // does not trigger it.
        if (cursor == null || cursor.getCount() == 0) {
            onFeedEmpty();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onCleared();
    }

    /** The rows to show; taken by the adapter when the view is created, swapped in later. */
    protected void setCursor(Cursor c) {
        // Before the view exists, the cursor is only stored and is handed to the new adapter in
        // onCreateView. Afterwards it goes straight to the adapter.
        this.cursor = c;
        if (adapter != null) {
            adapter.changeCursor(c);
        }
    }

    protected void setContentLayout(int layout) {
        this.contentLayout = layout;
    }

    /** The row layout of rows whose type has no layout of its own. */
    protected void setItemLayout(int layout) {
        this.itemLayout = layout;
    }

    protected void setShowAddButton(boolean show) {
        this.showAddButton = show;
    }

    /** The name under which the host knows this tab's tasks. */
    protected void setTaskName(String name) {
        this.taskName = name;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(refreshing);
        }
    }

    /** Reads the rows again from the card store and shows them. */
    public void reloadCursor() {
    }

    /** Fetches rows from the server (from ref on); subclasses start their task after this. */
    protected void requestUpdate() {
        setRefreshing(true);
        if (adapter != null) {
            // hasMore follows ref. After markAllRead sets -1, a request leaves it off, while
            // onRefresh, which resets ref to 0 first, turns it back on.
            adapter.setHasMore(ref != -1);
        }
    }

    /** The server has no rows beyond those fetched: no further page is asked for. */
    public void markAllRead() {
        ref = -1;
        if (adapter != null) {
            adapter.setHasMore(false);
        }
    }

    public void onLoadRequested() {
        // Unlike onRefresh, ref is kept here, so the request continues from where the fetched rows
        // end.
        requestUpdate();
    }

    @Override
    public void onRefresh() {
        ref = 0;
        requestUpdate();
    }

    protected void sendComment(Bundle data, CommentBaseTask task) {
        // Comments go through the same startTask path as any other task of this fragment.
        startTask(data, task);
    }

    /** Scrolls to the row that lies the given number of rows above the last one. */
    protected void scrollToBottom(int fromEnd) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // With 10 items, fromEnd 0 gives position 9 and fromEnd 2 gives 7. A fromEnd of 10 or
            // more gives a negative position and no scroll.
            int position = recyclerView.getAdapter().getItemCount() - 1 - fromEnd;
            if (position >= 0) {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /** Called when the view is created with no rows to show. */
    protected void onFeedEmpty() {
    }

    /** Called when the view is gone. */
    protected void onCleared() {
    }
}
