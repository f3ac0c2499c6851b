/*
 * Posts a like or unlike with likeFeed. When the server answers with an object, it writes that
 * object's like_count and liked into the feeds row matched by feed_id and clears mliked. The
 * result Bundle is built the same way whether or not the call succeeded.
 */
package app.task;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;

/**
 * Sends the user's like (or unlike) of a feed post (input: card_id, feed_id, like). When the server
 * takes it, the post keeps the server's like count and state. The result (task "feedLike") holds
 * status and msg.
 */
public class LikeSyncTask extends BundleApiTask<Bundle> {

    public LikeSyncTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        String cardId = params[0].getString("card_id");
        String feedId = params[0].getString("feed_id");
        boolean like = params[0].getBoolean("like");

        Response response = api.likeFeed(cardId, feedId, like);
        // A failure or non-object data leaves the local row untouched; the reply's object must
        // carry like_count and liked.
        if (response.status && response.data instanceof JsonObject) {
            JsonObject data = (JsonObject) response.data;
            ContentValues values = new ContentValues();
            values.put("like_count", data.get("like_count").getAsInt());
            values.put("liked", data.get("liked").getAsBoolean() ? 1 : 0);
            // The server now holds the user's choice, so the local override is dropped.
            values.put("mliked", 0);
            // Only the feeds table is updated, the one FeedLoadTask fills for OL cards; comment
            // feed rows are not touched.
            context.getContentResolver().update(CardProvider.feedsUri, values, "feed_id like ?", new String[]{feedId});
        }
        Bundle bundle = new Bundle();
        bundle.putString("task", "feedLike");
        bundle.putBoolean("status", response.status);
        bundle.putString("msg", response.msg);
        return bundle;
    }
}
