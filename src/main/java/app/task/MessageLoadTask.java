/*
 * Fetches one page of a card's help-desk messages through the HelpdeskClient subclass and writes
 * it to local storage. The outcome goes back in a Bundle tagged "msg". MessageLoader only forwards
 * HelpdeskClient's request and saveMessages calls. load always runs first; save runs only when the
 * server answered with status true and a data array.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.api.HelpdeskClient;
import app.api.Urls;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads a page of a card's help-desk messages ({card_id, to}: older than "to", 0 = the newest)
 * into the local message table; with "to" 0 the card's kept messages are replaced. The result
 * (task "msg") carries status, the server's msg and "timestamp", the oldest message loaded (-1 when
 * the page was empty).
 */
public class MessageLoadTask extends BundleApiTask<Bundle> {

    public MessageLoadTask(Context context, BundleApiTask.TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // params[0] must be present, because card_id and to are read without a fallback. A missing
        // to reads as 0, which asks for the newest page and replaces the stored messages.
        String cardId = params[0].getString("card_id");
        long to = params[0].getLong("to");
        MessageLoader loader = new MessageLoader(context);
        HelpdeskClient.ApiResponse response = loader.load(cardId, to);
        Bundle bundle = new Bundle();
        bundle.putString("task", "msg");
        bundle.putString("card_id", cardId);
        // Success needs both the transport flag and the JSON status. Because of the short-circuit,
        // response.json is read here only when the request succeeded.
        boolean status = response.success && response.json.optBoolean("status", false);
        long oldest = -1;
        JSONArray messages = status ? response.json.optJSONArray("data") : null;
        if (messages != null) {
            try {
                // to == 0 is the refresh flag, so loading the newest page clears the card's kept
                // messages first. A malformed message makes the whole result a failure, and oldest
                // keeps -1 because the assignment never happens.
                oldest = loader.save(messages, cardId, to == 0);
            } catch (JSONException e) {
                status = false;
            }
        }
        bundle.putBoolean("status", status);
        // When there is no JSON body, msg is stored as null instead of calling optString.
        bundle.putString("msg", response.json != null ? response.json.optString("msg") : null);
        bundle.putLong("timestamp", oldest);
        return bundle;
    }

    /** The help-desk client's message call ("api/helpdesk/getmsg") and its message store. */
    static class MessageLoader extends HelpdeskClient {
        MessageLoader(Context context) {
            super(context, Urls.BASE_URL);
        }

        ApiResponse load(String cardId, long to) {
            return request("api/helpdesk/getmsg", CARD_QUERY_KEYS, new String[]{cardId, String.valueOf(to)});
        }

        long save(JSONArray messages, String cardId, boolean refresh) throws JSONException {
            return saveMessages(messages, cardId, refresh);
        }
    }
}
