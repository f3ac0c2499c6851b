/*
 * Fetches a page of posts with getFeeds and upserts each one by feed_id. Posts for ids starting
 * with OL go into the feeds table, and all others into the comment feeds table, copying only that
 * table's column list. It tracks the oldest created time seen, so the caller can page backwards.
 * toValues is also used by CouponLoadTask.
 */
package app.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;

import java.util.Map;

/**
 * Fetches a page of a card's feed posts (input: card_id, from, to, apps) and keeps them in the card
 * store: an online ("OL") card's posts in its feeds, another card's in its notes (comment feeds).
 * The result (task "getfeeds") holds status, apps, "to" (the oldest post fetched, where the next
 * page starts) and length (the number of posts fetched).
 */
public class FeedLoadTask extends BundleApiTask<Bundle> {

    /** The feed columns a fetched post may fill (the user's own like state, mliked, stays). */
    static final String[] FEED_COLUMNS = {"feed_id", "card_id", "detail", "expired", "created", "image",
            "source_id", "link", "pin", "image_url", "status", "type", "readed", "liked", "commented",
            "like_count", "comment_count"};
    /**
     * Columns for comment feeds: the feed list without the like and comment fields.
     */
    static final String[] NOTE_COLUMNS = {"feed_id", "card_id", "detail", "expired", "created", "image",
            "source_id", "link", "pin", "image_url", "status", "type", "readed"};

    public FeedLoadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        String cardId = params[0].getString("card_id");
        long from = params[0].getLong("from");
        long to = params[0].getLong("to");
        int apps = params[0].getInt("apps");

        Response response = api.getFeeds(cardId, from, to, apps);
        Bundle bundle = new Bundle();
        bundle.putString("task", "getfeeds");
        bundle.putBoolean("status", response.status);
        bundle.putString("msg", response.msg);
        bundle.putInt("apps", apps);
        long oldest = to;
        int length = 0;
        if (response.status && response.data instanceof JsonArray) {
            // A null card_id also falls to the comment feeds table.
            boolean online = cardId != null && cardId.startsWith("OL");
            Uri uri = online ? CardProvider.feedsUri : CardProvider.commentFeedsUri;
            String[] columns = online ? FEED_COLUMNS : NOTE_COLUMNS;
            ContentResolver resolver = context.getContentResolver();
            for (JsonElement element : (JsonArray) response.data) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = toValues(row, columns);
                String feedId = values.getAsString("feed_id");
                // Each post is updated by feed_id and inserted only when nothing matched.
                // Refetching a page therefore adds no second row, and columns outside the list
                // keep their stored values.
                if (resolver.update(uri, values, "feed_id like ?", new String[]{feedId}) < 1) {
                    resolver.insert(uri, values);
                }
                if (row.has("created")) {
                    long created = row.get("created").getAsLong();
                    // oldest starts at the request's to. Example: to 0 with created 900, 700 and
                    // 800 gives 700, the next page's to.
                    if (oldest == 0 || created < oldest) {
                        oldest = created;
                    }
                }
                length++;
            }
        }
        // An empty or failed page returns the request's to unchanged, with length 0.
        bundle.putLong("to", oldest);
        bundle.putInt("length", length);
        return bundle;
    }

    /** The row's fields that are columns of the table. */
    static ContentValues toValues(JsonObject row, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            JsonElement value = row.get(column);
            // A key missing from the row is skipped, so an update leaves that column as stored,
            // while a JSON null clears it.
            if (value == null) {
                continue;
            }
            if (value.isJsonNull()) {
                values.putNull(column);
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                // Booleans become 1 or 0; everything else is stored as getAsString text.
                values.put(column, value.getAsBoolean() ? 1 : 0);
            } else {
                values.put(column, value.getAsString());
            }
        }
        return values;
    }
}
