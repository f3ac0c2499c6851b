/*
 * Shows a card's notes from the local content provider and lets the user post new ones through the
 * base chat fragment. The layouts and the cursor are handed to the base class before its view is
 * built. Later fetches and posts report to taskCallback, and refreshView queries the provider
 * again so the list shows what the tasks stored.
 */
package screens;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import app.api.AppUtils;
import app.cards.screens.BaseChatFragment;
import app.task.AddCommentTask;
import app.task.FeedLoadTask;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

/**
 * The notes tab (tab 2) of a card: the card's notes (comment feeds), newest first, with an input
 * to post a note (text and an optional image). The posts and fetches are tasks whose results the
 * host handles ("addcomments", "getfeeds" with apps 1). A fetch brings all the notes (the host keeps
 * no page time for them), so the list has no loading row.
 */
public class CommentTabFragment extends BaseChatFragment {

    public static int TAB_ID = 2;

    /**
     * Only notes of this card whose status is not 'D', newest first; cardId is matched with LIKE
     * rather than equality.
     */
    private Cursor queryNotes() {
        return context.getContentResolver().query(CardProvider.commentFeedsUri,
                new String[]{"feed_id", "detail", "created", "image_url", "type"},
                "card_id like ? and status <> 'D'",
                new String[]{cardId},
                "created desc");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTaskName("TASK_COMMENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentLayout(R.layout.fragment_mcomment);
        setItemLayout(R.layout.item_feeds_comment);
        // The cursor and both layouts are set before super.onCreateView; recyclerView, sendButton
        // and addImageButton are used only after it returns.
        setCursor(queryNotes());
        View view = super.onCreateView(inflater, container, savedInstanceState);
        recyclerView.setAdapter(adapter);
        setPostTask(new AddCommentTask(context, taskCallback));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each send builds a new AddCommentTask, so no post reuses the task made for an
                // earlier one.
                setPostTask(new AddCommentTask(context, taskCallback));
                submitPost();
            }
        });
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        // When getNetworkType gives -1 no fetch is started, and the stored notes still show.
        if (AppUtils.getNetworkType(getActivity()) != -1) {
            requestUpdate();
        }
        return view;
    }

    @Override
    public void reloadCursor() {
        adapter.changeCursor(queryNotes());
    }

    @Override
    protected void requestUpdate() {
        super.requestUpdate();
        // With ref at -1 no fetch starts and the refresh indicator is turned off at once;
        // otherwise notes from time 0 up to ref are asked for.
        if (ref != -1) {
            Bundle data = new Bundle();
            data.putString("card_id", cardId);
            data.putLong("from", 0);
            data.putLong("to", ref);
            data.putInt("apps", 1);
            startTask(data, new FeedLoadTask(activity, taskCallback));
        } else {
            setRefreshing(false);
        }
    }

    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Does nothing when the service or commentText is null.
        if (manager != null && commentText != null) {
            manager.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        }
    }

    /** After a post or a fetch: the notes are read again and the post's progress ends. */
    public void refreshView() {
        dismissProgressDialog();
        reloadCursor();
    }

    /**
     * Nothing to clear here; the notes live in the provider, not in this fragment.
     */
    @Override
    protected void onCleared() {
    }
}
