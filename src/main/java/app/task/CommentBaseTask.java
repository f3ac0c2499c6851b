/*
 * Abstract base for comment-posting tasks; it adds nothing to BundleApiTask, so a subclass
 * supplies doInBackground and the result Bundle.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

/**
 * A task that posts a comment or message the user wrote ({card_id, msg, image}) and reports the
 * outcome to the screen: the chat screens' post task.
 */
public abstract class CommentBaseTask extends BundleApiTask<Bundle> {

    public CommentBaseTask(Context context, BundleApiTask.TaskCallback callback) {
        super(context, callback);
    }
}
