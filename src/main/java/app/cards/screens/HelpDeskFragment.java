package app.cards.screens;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.api.AppUtils;
import app.cards.adapters.FeedCursorAdapter;
import app.task.PostMessageTask;
import app.task.MessageLoadTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

/**
 * A fragment containing the layout and logic for the Help Desk.
 * <p>
 * This fragment organizes and populates the message adapter.
 */
public class HelpDeskFragment extends BaseChatFragment {

    // Text to put into the message input when the view is created
    private String initialMessage = null;
    // Whether the latest page of messages is being loaded
    private boolean initialLoad = true;
    // Determines whether a fetch query is required on resume
    private boolean pendingLoad = false;
    // Ensures only one fetch query is on going at a time
    private boolean loading = false;
    // Message adapter
    PostMessageTask messageAdapter;

    /**
     * One fragment instance is kept and reused while requests are for the same card id.
     */
    private static HelpDeskFragment cached;

    public static void clearCache() {
        cached = null;
    }

    public static HelpDeskFragment getOrCreate(String cardId, String initString) {
        // A different card id builds a new fragment. The same card id instead sets the new initial
        // text (also in the arguments, which onCreate reads when the fragment is added again),
        // marks a fetch as pending and clears the loading flag so that fetch can start.
        if (cached == null || !cardId.contentEquals(cached.cardId)) {
            cached = new HelpDeskFragment();
            Bundle params = new Bundle();
            params.putString("card_id", cardId);
            params.putString("initstring", initString);
            cached.setArguments(params);
        } else {
            cached.initialMessage = initString;
            cached.getArguments().putString("initstring", initString);
            cached.pendingLoad = true;
            cached.loading = false;
        }
        return cached;
    }

    @Override
    public void reloadCursor() {
        // Retrieves the help desk messages as a cursor
        Cursor c = context
                .getContentResolver()
                .query(
                        CardProvider.msgsUri,
                        new String[]
                                {
                                        "msg_id",
                                        "msg",
                                        "timestamp",
                                        "image",
                                        "usertype"
                                },
                        "card_id like ? and status <> 'D'",
                        new String[]{this.cardId},
                        "timestamp asc");
        Log.d("mymy CardHome mHelpDesk refresh", c.getCount() + ";");

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Position and count are read before the cursor is swapped, since they describe the old
        // list.
        int previousLastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        int previousCount = recyclerView.getAdapter().getItemCount();

        adapter.changeCursor(c);
        adapter.notifyDataSetChanged();
        // Clearing loading here lets the next requestUpdate start a task.
        loading = false;

        // Keep the position when older messages were loaded and the user is not within the last 2 messages
        if (!initialLoad && previousCount - previousLastVisiblePosition >= 2) {
            if (previousCount > previousLastVisiblePosition)
                scrollToBottom(previousCount - previousLastVisiblePosition);
            return;
        }
        scrollToBottom(0);
    }

    @Override
    protected void requestUpdate() {
        Log.d("mymy update task", ref + ";");
        // The adapter's footer asks for older pages only while ref is not -1.
        super.requestUpdate();
        // Only one task runs at a time; a ref of -1 or a running load just stops the refresh
        // indicator.
        if (ref != -1 && !loading) {
            // A nonzero ref is a page of older messages, so reloadCursor no longer treats it as
            // the first load.
            if (ref != 0) {
                initialLoad = false;
            }

            loading = true;
            Bundle params = new Bundle();
            params.putString("card_id", this.cardId);
            params.putLong("to", ref);
            startTask(params,
                    new MessageLoadTask(this.context, taskCallback));
        } else {
            setRefreshing(false);
        }
    }

    public void resumePendingLoad() {
        // The pending flag is consumed so the fetch runs once per getOrCreate reuse.
        if (pendingLoad) {
            pendingLoad = false;
            requestUpdate();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_HELPDESK");
        setRetainInstance(false);

        // The initial text comes from arguments only on a fresh creation, not when restoring saved
        // state.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                initialMessage = args.getString("initstring");
            }
        }
    }

    // Called to create the content view for HelpDeskFragment
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        Cursor c = context
                .getContentResolver()
                .query(
                        CardProvider.msgsUri,
                        new String[]
                                {
                                        "msg_id",
                                        "msg",
                                        "timestamp",
                                        "image",
                                        "usertype"
                                },
                        "card_id like ? and status <> 'D'",
                        new String[]{this.cardId},
                        "timestamp asc");

        setCursor(c);

        setContentLayout(R.layout.fragment_mhelpdesk);

        messageAdapter = new PostMessageTask(context, taskCallback);

        setPostTask(messageAdapter);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        sendButton.setOnClickListener(new SendClickListener(this));
        addImageButton.setOnClickListener(new AttachClickListener(this));

        // The initial text is sent once and then cleared so a recreated view does not send it
        // again. A new adapter is set as the post task before sending.
        if (initialMessage != null) {
            commentText.setText(initialMessage);
            initialMessage = null;
            messageAdapter = new PostMessageTask(context, taskCallback);

            setPostTask(messageAdapter);
            submitPost();
        }

        adapter.setCommentAvailable(true);
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Messages are ordered by timestamp ascending, and stacking from the end keeps the newest
        // at the bottom.
        layoutManager.setStackFromEnd(true);
        // Older messages are asked for from the top, where the oldest message is.
        adapter.setFooterFirst(true);

        adapter.setCallbacks(new FeedCursorAdapter.CardListCallbacks() {
            @Override
            public void onLoadRequested() {
                requestUpdate();
            }

            @Override
            public View bindView(int position, String type, View view) {
                return view;
            }
        });
        // recyclerView forward from BaseCardFragment, binding with adapter
        recyclerView.setAdapter(adapter);
        adapter.setIcon(card.getCardIcon(), R.drawable.app_comment_active);
        // The format takes three string arguments in the order image URL, token, uuid.
        adapter.setImageUrlFormat("%s?token=%s&uuid=%s");
        // User types and item layouts are matched by index: "M" uses item_helpdesk_m and "C" uses
        // item_helpdesk_c.
        adapter.setUserTypes(new String[]{"M", "C"});
        adapter.setItemLayouts(new Integer[]
                {
                        R.layout.item_helpdesk_m,
                        R.layout.item_helpdesk_c
                });

        if (AppUtils.getNetworkType(getActivity()) != -1)
            requestUpdate();

        return view;
    }
    /** After a post or a fetch: the messages are read again and the post's progress ends. */
    public void refreshView() {
        dismissProgressDialog();
        reloadCursor();
    }

    /** Stores the number of the card's help-desk messages not read yet (0: all read). */
    public void setMessageCount(int count) {
        ContentValues values = new ContentValues();
        values.put("unread_app_helpdesk", count);
        context.getContentResolver().update(CardProvider.cardsUri, values, "card_id like ?", new String[]{cardId});
    }

    @Override
    protected void onCleared() {

    }
    @Override
    public void onRefresh() {
        // Set up synchronization status
        ref = 0;
        adapter.setHasMore(true);
        // A manual refresh starts a task even while another is loading, and marks the load as
        // initial so the result scrolls to the bottom.
        initialLoad = true;
        loading = true;
        Bundle params = new Bundle();
        params.putString("card_id", this.cardId);
        params.putLong("to", 0);
        startTask(params,
                new MessageLoadTask(this.context, taskCallback));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
