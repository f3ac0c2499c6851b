/*
 * Fetches a card's point summary on a loader thread and keeps the last result, so a restarted
 * loader hands it back without asking the server again. loadInBackground builds a PointSummary
 * from the server's JSON; deliverResult caches it and passes it on only while the loader is
 * started; onReset drops the cache, so the next start loads afresh.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;
import java.util.List;

import app.api.SessionStore;
import app.api.Urls;
import models.PointHistoryItem;
import models.PointSummary;

/**
 * Loads a card's point balance and history from the server, all entries or only the received
 * ("G") or used ("U") ones; with a filter the point figure is that filter's total.
 */
public class PointHistoryLoader extends AsyncTaskLoader<PointSummary> {

    private final String cardId;
    private final String filter;
    private PointSummary result;

    public PointHistoryLoader(Context context, String cardId, String filter) {
        super(context);
        this.cardId = cardId;
        this.filter = filter;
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
    public PointSummary loadInBackground() {
        Response response = new SessionStore(getContext(), Urls.CLIENT_JSON_URL).getPointHistory(cardId, filter);
        PointSummary summary = new PointSummary();
        // Success needs both a true status and an object as data; anything else leaves point and
        // expirePoint at 0 and items null.
        summary.success = response.status && response.data instanceof JsonObject;
        if (summary.success) {
            JsonObject data = (JsonObject) response.data;
            // Missing keys read as 0 rather than failing.
            summary.point = data.has("point") ? data.get("point").getAsInt() : 0;
            summary.expirePoint = data.has("expire_point") ? data.get("expire_point").getAsInt() : 0;
            List<PointHistoryItem> items = new ArrayList<>();
            // On success items is never null: a missing or non-array "items" gives an empty list.
            if (data.has("items") && data.get("items").isJsonArray()) {
                JsonArray rows = data.getAsJsonArray("items");
                Gson gson = new Gson();
                for (JsonElement row : rows) {
                    // Gson fills each row into PointHistoryItem by matching JSON keys to its field
                    // names.
                    items.add(gson.fromJson(row, PointHistoryItem.class));
                }
            }
            summary.items = items;
        }
        return summary;
    }

    @Override
    public void deliverResult(PointSummary data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
