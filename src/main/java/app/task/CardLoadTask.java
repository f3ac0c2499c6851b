/*
 * Runs loadCard off the main thread and writes the reply into CardProvider. The online entry goes
 * into cards_online, and the card entry goes into cards, updating a stored row or inserting a new
 * one. The online entry also fills an OnlineCard, reusing one passed in. Its selfSubscribe,
 * together with whether a card entry came back, decides the flags handed to the listener. The
 * static toValues and storeCard are also used by CardSyncRequest.
 */
package app.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.providers.CardProvider;

import java.util.Map;

import app.api.SessionStore;
import app.api.Urls;

/**
 * Loads one card from the server (call "loadCard") into the local card store: its cards_online
 * row, and its card row when the user holds it. The context, when it is a CardActionListener, is
 * told the outcome under the action name it started the task with.
 */
public class CardLoadTask extends AsyncTask<Integer, Void, Response> {

    /** What the screen that loads a card is told. */
    public interface CardActionListener {
        /**
         * The card was loaded. openWeb: the user holds the card and the caller asked for its web
         * page; usable: the user holds the card or may subscribe to it alone.
         */
        void onCardAction(String cardId, boolean openWeb, boolean usable, String task, OnlineCard card);

        /** The card could not be loaded; result holds the server's message. */
        void onCardLoadFailed(String cardId, String action, ResultResponse result);

        void createProgress();

        void dismisProgress();
    }

    private final Context context;
    private final String cardId;
    private final boolean isWeb;
    private final String action;
    private final CardActionListener listener;
    /**
     * Filled in doInBackground from the online entry; it stays as passed, possibly null, when the
     * reply has none.
     */
    private OnlineCard card;
    /**
     * Set in doInBackground when the reply carries a card object, and read in onPostExecute.
     */
    private boolean held;

    public CardLoadTask(Context context, String cardId, boolean isWeb, String action) {
        this(context, cardId, isWeb, action, null);
    }

    public CardLoadTask(Context context, String cardId, boolean isWeb, String action, OnlineCard card) {
        this.context = context;
        this.cardId = cardId;
        this.isWeb = isWeb;
        this.action = action;
        this.card = card;
        // Only a context implementing CardActionListener gets progress and results; with any other
        // context the card is still stored, but nobody is told.
        this.listener = context instanceof CardActionListener ? (CardActionListener) context : null;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.createProgress();
        }
    }

    @Override
    protected Response doInBackground(Integer... params) {
        Response response = new SessionStore(context, Urls.CLIENT_JSON_URL).loadCard(cardId);
        // Nothing is stored unless the call succeeded and data is a JSON object; the response is
        // returned either way for onPostExecute.
        if (response.status && response.data instanceof JsonObject) {
            JsonObject data = (JsonObject) response.data;
            ContentResolver resolver = context.getContentResolver();
            if (data.has("online") && data.get("online").isJsonObject()) {
                JsonObject online = data.getAsJsonObject("online");
                resolver.insert(CardProvider.cardsOnlineUri, toValues(online));
                // A card passed in is changed in place, so the caller's object sees the new
                // fields.
                card = toOnlineCard(online, card);
            }
            held = data.has("card") && data.get("card").isJsonObject();
            if (held) {
                storeCard(resolver, data.getAsJsonObject("card"));
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response response) {
        if (listener == null) {
            return;
        }
        listener.dismisProgress();
        if (response.status) {
            boolean selfSubscribe = card != null && card.selfSubscribe;
            // Example: isWeb true, no card entry and self_subscribe 1 give openWeb false and
            // usable true; with a card entry both are true.
            listener.onCardAction(cardId, isWeb && held, held || selfSubscribe, action, card);
        } else {
            // The failure carries code 0 and the server's msg.
            listener.onCardLoadFailed(cardId, action, new ResultResponse(0, response.msg));
        }
    }

    /**
     * Stores the card row: the fields of a stored row are updated (its pin and other local fields
     * kept), a new row is inserted.
     */
    public static void storeCard(ContentResolver resolver, JsonObject card) {
        ContentValues values = toValues(card);
        // Zero rows updated means the card is not stored yet, so only then is it inserted.
        if (resolver.update(CardProvider.cardsUri, values, "card_id LIKE ?", new String[]{values.getAsString("card_id")}) < 1) {
            resolver.insert(CardProvider.cardsUri, values);
        }
    }

    /** The row's fields as ContentValues (booleans as 1/0, objects and arrays as JSON text). */
    public static ContentValues toValues(JsonObject row) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> field : row.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonNull()) {
                values.putNull(field.getKey());
            } else if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                values.put(field.getKey(), value.getAsBoolean() ? 1 : 0);
            } else if (value.isJsonPrimitive()) {
                values.put(field.getKey(), value.getAsString());
            } else {
                values.put(field.getKey(), value.toString());
            }
        }
        return values;
    }

    private static OnlineCard toOnlineCard(JsonObject online, OnlineCard known) {
        // Every field below is overwritten, with null or 0 when its key is missing from the reply.
        OnlineCard card = known != null ? known : new OnlineCard();
        card.id = text(online, "_id");
        card.name = text(online, "name");
        card.description = text(online, "description");
        card.price = (int) number(online, "price");
        card.isSubscribed = number(online, "subscribed") == 1;
        // number() turns the text "true" into 0 through the caught NumberFormatException, so the
        // text check covers a JSON or string true, while 1 and "1" pass the number check.
        card.selfSubscribe = number(online, "self_subscribe") == 1 || "true".equals(text(online, "self_subscribe"));
        card.expireStatus = number(online, "expired");
        return card;
    }

    private static String text(JsonObject o, String key) {
        // A missing key or JSON null gives null; other values go through getAsString, so numbers
        // arrive as their text.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long number(JsonObject o, String key) {
        String text = text(o, key);
        try {
            // The text is parsed as a double and then truncated, so "3.9" gives 3; missing or
            // non-numeric text gives 0.
            return text == null ? 0 : (long) Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
