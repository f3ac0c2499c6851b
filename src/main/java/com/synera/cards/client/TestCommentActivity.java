package com.synera.cards.client;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

/**
 * The comments on one feed post ("pid") of a card ("cardid", "cardname"), and a box to add one:
 * text, an image picked through the image picker (request 3473), or both. The comments are fetched
 * into the local table comment_feed (CardProvider.postCommentUri) and shown from there. With
 * "showkeyarg" the keyboard opens on the comment box at once (the push message about a post asks
 * for that). Sending runs loader 2 with {pid, msg} on this activity; the attachment is read from
 * the activity.
 */
public class TestCommentActivity extends BaseAppActivity implements LoaderManager.LoaderCallbacks<Bundle> {

    private static final int LOADER_COMMENTS = 1;

    EditText commentInput;
    View sendButton;
    /** The path of the picked image to send with the next comment, or null. */
    String attachment;
    String postId;
    /** The first send starts loader 2, later sends restart it with their own bundle. */
    boolean firstSend = true;
    /** The activity whose loader manager runs the send; it is also the send's callbacks. */
    TestCommentActivity loaderHost = this;

    private String cardId;
    private ListView commentList;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ImageView attachmentView;
    private SimpleCursorAdapter commentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_comment);
        Intent intent = getIntent();
        postId = intent.getStringExtra("pid");
        cardId = intent.getStringExtra("cardid");
        String cardName = intent.getStringExtra("cardname");

        Toolbar toolbar = findViewById(R.id.comment_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(cardName == null || cardName.isEmpty() ? getString(R.string.comment_title) : cardName);

        commentList = findViewById(R.id.comment_list);
        emptyText = findViewById(R.id.comment_empty);
        progressBar = findViewById(R.id.comment_progress);
        attachmentView = findViewById(R.id.comment_attachment);
        commentInput = findViewById(R.id.comment_input);
        sendButton = findViewById(R.id.comment_send);

        commentAdapter = new SimpleCursorAdapter(this, R.layout.item_post_comment, null,
                new String[]{"name", "comment", "created", "image"},
                new int[]{R.id.comment_name, R.id.comment_text, R.id.comment_date, R.id.comment_image}, 0);
        commentAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (view.getId() == R.id.comment_date) {
                    ((TextView) view).setText(AppUtils.formatDateTime(cursor.getLong(columnIndex),
                            getResources().getConfiguration().locale));
                    return true;
                }
                if (view.getId() == R.id.comment_image) {
                    String image = cursor.getString(columnIndex);
                    if (image == null || image.isEmpty()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        Glide.with(TestCommentActivity.this).load(Urls.BASE_URL + image).into((ImageView) view);
                    }
                    return true;
                }
                return false;
            }
        });
        commentList.setAdapter(commentAdapter);

        sendButton.setEnabled(false);
        commentInput.addTextChangedListener(new TestCommentTextWatcher(this));
        sendButton.setOnClickListener(new TestCommentSendListener(this));
        findViewById(R.id.comment_attach).setOnClickListener(new TestCommentImagePickListener(this));

        if (intent.getBooleanExtra("showkeyarg", false)) {
            commentInput.postDelayed(new TestCommentFocusTask(this), 300);
        }

        progressBar.setVisibility(View.VISIBLE);
        getSupportLoaderManager().initLoader(LOADER_COMMENTS, null, new CommentsCallbacks());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3473 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri picked = data.getData();
            attachment = picked.getPath();
            attachmentView.setImageURI(picked);
            attachmentView.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        progressBar.setVisibility(View.VISIBLE);
        sendButton.setEnabled(false);
        return new SendCommentLoader(this, cardId, args.getString("pid"), args.getString("msg"), attachment);
    }

    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle result) {
        progressBar.setVisibility(View.GONE);
        if (result.getBoolean("status")) {
            attachment = null;
            attachmentView.setImageDrawable(null);
            attachmentView.setVisibility(View.GONE);
            // Emptying the box runs the text watcher, which disables the send button again.
            commentInput.setText("");
            getSupportLoaderManager().restartLoader(LOADER_COMMENTS, null, new CommentsCallbacks());
        } else {
            sendButton.setEnabled(true);
            AppUtils.showMessage(result.getString("msg"), this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }

    /** Posts one comment; the result Bundle holds "status" and "msg". */
    static class SendCommentLoader extends AsyncTaskLoader<Bundle> {
        private final String cardId;
        private final String postId;
        private final String msg;
        private final String imagePath;
        private Bundle result;

        SendCommentLoader(Context context, String cardId, String postId, String msg, String imagePath) {
            super(context);
            this.cardId = cardId;
            this.postId = postId;
            this.msg = msg;
            this.imagePath = imagePath;
        }

        @Override
        protected void onStartLoading() {
            if (result != null) {
                deliverResult(result);
            } else {
                forceLoad();
            }
        }

        @Override
        public Bundle loadInBackground() {
            return new SessionStore(getContext(), Urls.CLIENT_JSON_URL).addPostComment(cardId, postId, msg, imagePath);
        }

        @Override
        public void deliverResult(Bundle data) {
            result = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
        }
    }

    class CommentsCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CommentsLoader(TestCommentActivity.this, cardId, postId);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            progressBar.setVisibility(View.GONE);
            commentAdapter.swapCursor(data);
            emptyText.setVisibility(data == null || data.getCount() == 0 ? View.VISIBLE : View.GONE);
            if (data != null && data.getCount() > 0) {
                commentList.setSelection(data.getCount() - 1);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            commentAdapter.swapCursor(null);
        }
    }

    /**
     * Fetches the post's comments into comment_feed (replacing the rows of the post) and returns
     * the stored ones, oldest first. Offline, the comments stored before are returned.
     */
    static class CommentsLoader extends AsyncTaskLoader<Cursor> {
        private final String cardId;
        private final String postId;
        private Cursor cursor;

        CommentsLoader(Context context, String cardId, String postId) {
            super(context);
            this.cardId = cardId;
            this.postId = postId;
        }

        @Override
        protected void onStartLoading() {
            if (cursor != null) {
                deliverResult(cursor);
            } else {
                forceLoad();
            }
        }

        @Override
        public Cursor loadInBackground() {
            ContentResolver resolver = getContext().getContentResolver();
            Response response = new SessionStore(getContext(), Urls.CLIENT_JSON_URL).getPostComments(cardId, postId);
            if (response.status && response.data instanceof JsonArray) {
                resolver.delete(CardProvider.postCommentUri, "feed_id LIKE ?", new String[]{postId});
                for (JsonElement element : (JsonArray) response.data) {
                    JsonObject comment = element.getAsJsonObject();
                    ContentValues values = new ContentValues();
                    values.put("_id", comment.get("id").getAsLong());
                    values.put("created", comment.get("created").getAsLong());
                    values.put("comment", comment.get("comment").getAsString());
                    values.put("name", comment.get("name").getAsString());
                    values.put("image", comment.get("image").getAsString());
                    values.put("uid", comment.get("uid").getAsString());
                    values.put("feed_id", postId);
                    resolver.insert(CardProvider.postCommentUri, values);
                }
            }
            Cursor result = resolver.query(CardProvider.postCommentUri,
                    new String[]{"_id", "name", "comment", "created", "image"},
                    "feed_id LIKE ? AND mdelete = 0", new String[]{postId}, "created asc, _id asc");
            if (result != null) {
                // Fills the cursor window here, off the main thread.
                result.getCount();
            }
            return result;
        }

        @Override
        public void deliverResult(Cursor data) {
            Cursor old = cursor;
            cursor = data;
            if (isStarted()) {
                super.deliverResult(data);
            }
            if (old != null && old != data && !old.isClosed()) {
                old.close();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
    }
}
