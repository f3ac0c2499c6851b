/*
 * Syncs the user's held cards. It fetches getCards and stores each entry's online row and card row
 * through CardLoadTask's helpers, collecting the card_id of every card row. It then deletes local
 * cards with an "OL" id prefix that are not in that set. status and msg are always returned; count
 * is returned only on success.
 */
package app.task;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings the local card store in step with the cards the user holds on the server (call
 * "getCards"): each held card's rows are stored, and online cards the user no longer holds are
 * removed. The result Bundle has task "getcards", status, msg and count.
 */
public class CardSyncRequest extends BundleApiTask<Bundle> {

    public CardSyncRequest(android.content.Context context, TaskCallback callback) {
        super(context, callback);
    }

    /** Public for the account sync (CardSyncAdapter), which runs it on its own thread. */
    @Override
    public Bundle doInBackground(Bundle... params) {
        Response response = api.getCards();
        Bundle result = new Bundle();
        result.putString("task", "getcards");
        result.putBoolean("status", response.status);
        result.putString("msg", response.msg);
        if (response.status && response.data instanceof JsonArray) {
            ContentResolver resolver = context.getContentResolver();
            // Holds the card_id values from this reply; any local OL card outside this set is
            // removed below.
            Set<String> held = new HashSet<>();
            for (JsonElement element : (JsonArray) response.data) {
                JsonObject entry = element.getAsJsonObject();
                if (entry.has("online") && entry.get("online").isJsonObject()) {
                    resolver.insert(CardProvider.cardsOnlineUri, CardLoadTask.toValues(entry.getAsJsonObject("online")));
                }
                if (entry.has("card") && entry.get("card").isJsonObject()) {
                    JsonObject card = entry.getAsJsonObject("card");
                    CardLoadTask.storeCard(resolver, card);
                    held.add(card.get("card_id").getAsString());
                }
            }
            // LIKE 'OL%' selects only online cards, so cards with other ids are never removed
            // here. Example: with OL1 and OL2 stored locally and a reply holding only OL1, OL2 is
            // deleted. An empty successful reply deletes every OL card.
            Cursor cursor = resolver.query(CardProvider.cardsUri, new String[]{"card_id"}, "card_id LIKE ?", new String[]{"OL%"}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (!held.contains(id)) {
                        resolver.delete(CardProvider.cardsUri, "card_id LIKE ?", new String[]{id});
                    }
                }
                cursor.close();
            }
            // The number of card rows in the reply, with repeats of one card_id counted once.
            result.putInt("count", held.size());
        }
        return result;
    }
}
