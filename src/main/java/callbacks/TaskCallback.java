/*
 * A screen exposes the key, name and arguments of the task it runs, and receives that task's
 * messages by task id.
 */
package callbacks;

import android.os.Bundle;

/** A screen that names the task it runs and is told the task's messages. */
public interface TaskCallback {
    /** The task's key (named so apart from Activity.getTaskId(), the activity's task). */
    String getTaskKey();

    String getTaskName();

    Bundle getTaskArguments();

    void onTaskMessage(String taskId, String message);
}
