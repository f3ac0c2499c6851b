/*
 * Base class for backend tasks: a subclass implements doInBackground against api, and this class
 * relays the AsyncTask lifecycle to a replaceable TaskCallback. When the task ends, whether
 * finished or cancelled, it asks the TaskHost to start the next task. The callback can be swapped
 * or cleared while the task runs, so every relay checks it for null. The host is read only at the
 * end, so it must be set through setHost before then for the queue to continue.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.api.SessionStore;
import app.api.Urls;

/**
 * A backend call run off the main thread: takes Bundles of arguments, reports Bundles of progress
 * and hands its result to the screen's TaskCallback. Run by a TaskHost (TaskFragment), it tells the
 * host when it is done so that the next queued task starts. The calls go through {@link #api}.
 */
public abstract class BundleApiTask<R> extends AsyncTask<Bundle, Bundle, R> {

    /** What a screen gets from a task it started. */
    public interface TaskCallback<T> {
        void onPreExecute();

        void onProgressUpdate(Bundle progress);

        void onCancelled();

        void onPostExecute(T result);

        /** The host's queue of tasks ran out. */
        void onAllFinished();

        /** The screen was attached again while the task still runs. */
        void onAttatchAgain();
    }

    /** A screen that gets the results of the tasks it starts (a TaskCallback). */
    public interface TaskListener<T> extends TaskCallback<T> {
    }

    /** Runs tasks one at a time; a finished or cancelled task asks it for the next one. */
    public interface TaskHost {
        void runNextTask();
    }

    protected final Context context;
    protected TaskCallback<R> callback;
    protected TaskHost host;
    /** The backend client the task's calls go through. */
    protected final SessionStore api;

    @SuppressWarnings("unchecked")
    public BundleApiTask(Context context, TaskCallback callback) {
        this.context = context;
        this.callback = callback;
        // Each task builds its own SessionStore for the client JSON endpoint when it is
        // constructed.
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
    }

    public void setHost(TaskHost host) {
        this.host = host;
    }

    /** Points the task at a (new) screen; a screen attached while the task runs is told so. */
    @SuppressWarnings("unchecked")
    public void setCallback(TaskCallback callback) {
        this.callback = callback;
        // getStatus() is RUNNING from execute until the finishing callback has run, so a screen
        // reattached during the work is told that it rejoined.
        if (callback != null && getStatus() == Status.RUNNING) {
            callback.onAttatchAgain();
        }
    }

    /** Detaches the screen: results arriving now reach no one. */
    public void clearCallback() {
        this.callback = null;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(Bundle... progress) {
        // Only the first Bundle of a publishProgress call is passed on.
        if (callback != null && progress.length > 0) {
            callback.onProgressUpdate(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(R result) {
        if (callback != null) {
            callback.onPostExecute(result);
        }
        // The host is told after the callback, whether or not a screen is attached, so a detached
        // screen never stalls the queue.
        if (host != null) {
            host.runNextTask();
        }
    }

    @Override
    protected void onCancelled() {
        if (callback != null) {
            callback.onCancelled();
        }
        // Cancelled tasks advance the queue too, since onPostExecute does not run for them.
        if (host != null) {
            host.runNextTask();
        }
    }
}
