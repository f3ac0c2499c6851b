/*
 * Posts the three message fields through a HelpdeskClient subclass. The JSON reply is reduced to
 * status and msg under task "postsmsg".
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

import app.api.HelpdeskClient;
import app.api.Urls;

/**
 * Posts the user's help-desk message (card_id, msg and an optional image file) to the card's help
 * desk. The result (task "postsmsg") carries status and the server's msg.
 */
public class PostMessageTask extends CommentBaseTask {

    public PostMessageTask(Context context, BundleApiTask.TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // The values are passed by position alongside MESSAGE_KEYS, so this order must stay
        // card_id, msg, image. A missing image goes in as null.
        String[] values = {params[0].getString("card_id"), params[0].getString("msg"), params[0].getString("image")};
        HelpdeskClient.ApiResponse response = new MessagePoster(context).post(values);
        Bundle bundle = new Bundle();
        bundle.putString("task", "postsmsg");
        // As in the message load, status is true only when the request succeeded and the JSON says
        // so. json is read only in that case.
        boolean status = response.success && response.json.optBoolean("status", false);
        bundle.putBoolean("status", status);
        // msg stays null when the reply carried no JSON.
        bundle.putString("msg", response.json != null ? response.json.optString("msg") : null);
        return bundle;
    }

    /** The help-desk client's post call, made as multipart to "api/helpdesk/postmsg". */
    static class MessagePoster extends HelpdeskClient {
        MessagePoster(Context context) {
            super(context, Urls.BASE_URL);
        }

        ApiResponse post(String[] values) {
            return request("api/helpdesk/postmsg", MESSAGE_KEYS, values);
        }
    }
}
