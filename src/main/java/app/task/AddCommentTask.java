/*
 * Posts a comment with an attachment reference on a background thread and reports the outcome as a
 * Bundle tagged "addcomments", holding a boolean status and the message string returned by the
 * API.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.api.AppUtils;

public class AddCommentTask extends CommentBaseTask {
    public AddCommentTask(Context context, BundleApiTask.TaskCallback responseCallback) {
        super(context, responseCallback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        Log.d("mymy mGetFeedTask ", "running");

        String cardId = params[0].getString("card_id");
        String msg = params[0].getString("msg");
        String attachment = params[0].getString("image");
        // posting the comment
        String res = this.api.addComment(cardId, msg, attachment);
        Bundle bundle = new Bundle();
        // Only the exact reply "Success" counts as posted, and only then is the attachment passed
        // to AppUtils.releaseImage; on any other reply the attachment is left alone.
        if (res.contentEquals("Success")) {
            bundle.putBoolean("status", true);
            AppUtils.releaseImage(attachment);
        } else {
            bundle.putBoolean("status", false);
        }
        bundle.putString("task", "addcomments");
        bundle.putString("msg", res);
        return bundle;
    }
}
